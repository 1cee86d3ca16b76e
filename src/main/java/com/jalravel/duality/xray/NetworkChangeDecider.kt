package com.jalravel.duality.xray

/**
 * Pure-logic core of the netswitch network-change detector.  It decides *whether* a given
 * default-network event is worth a restart, and rate-caps churn — with no Android
 * dependencies.
 *
 * A "PathSignature" is the comparable identity of the device's effective default route:
 * which transport it rides on (ethernet vs wifi vs cellular, or other), whether it is
 * validated, metered or not, and its interface.  Only a change in the signature counts as
 * meaningful; repeated identical updates are ignored.
 *
 * Used by [NetworkChangeMonitor].
 */
class NetworkChangeDecider(
    /** Clock used to time debounces & rate caps. */
    private val clock: () -> Long,
    private val config: Config = Config(),
) {

    /**
     * With these defaults at most three restarts fire within any 20 s window, and a fourth attempt
     * suppresses restarts for 30 s.
     */
    data class Config(
        val debounceMs: Long = 1_000L,
        val rateCapMaxRestarts: Int = 3,
        val rateCapWindowMs: Long = 20_000L,
        val rateCapCooldownMs: Long = 30_000L,
    )

    /** Decision returned from [onPathUpdate].  A meaningful change carries the earliest fire time. */
    data class Debounce(
        val meaningful: Boolean,
        /** Millis to run [onDebounceElapsed], or null when not meaningful. */
        val fireAtMillis: Long?,
    ) {
        companion object {
            val ignore = Debounce(meaningful = false, fireAtMillis = null)
        }
    }

    /** Identity of the default route used to decide whether a path update is meaningful. */
    data class PathSignature(
        /** "satisfied" vs "unsatisfied" (no default network). */
        val status: String,
        /** Transport rank: wired < wifi < cellular < other — lower = more "primary". */
        val transportRank: Int,
        /** Human-readable transport tag (diagnostics only). */
        val transports: String,
        /** NET_CAPABILITY_VALIDATED. */
        val validated: Boolean,
        /** Metered (lacks NET_CAPABILITY_NOT_METERED). */
        val metered: Boolean,
        /** Interface name of the path; a change here also counts as a meaningful change. */
        val interfaceName: String,
    ) {
        companion object {
            const val RANK_WIRED = 0
            const val RANK_WIFI = 1
            const val RANK_CELLULAR = 2
            const val RANK_OTHER = 3
            const val RANK_NONE = 9
            val unsatisfied = PathSignature(
                status = "unsatisfied",
                transportRank = RANK_NONE,
                transports = "",
                validated = false,
                metered = false,
                interfaceName = "?",
            )
        }
    }

    private var currentSignature: PathSignature? = null
    private var didReceiveInitial = false

    /** Clock millis of each debounced restart that actually fired — for the rate cap. */
    private val restartTimestamps = ArrayDeque<Long>()
    /** Millis until which auto-restarts are suppressed because the rate cap tripped. */
    private var cooldownUntil = 0L

    /** The most recently observed path signature (null before the first path event). */
    val lastSignature: PathSignature?
        get() = currentSignature

    /** Record the latest default-network path; [Debounce.meaningful] when it changed in a way worth a restart. */
    fun onPathUpdate(signature: PathSignature): Debounce {
        // Compare before overwriting so the check is against the previous signature; data-class
        // equality covers every field, including transports and interfaceName.
        val unchanged = currentSignature == signature
        currentSignature = signature
        // The first update after construction or reset only sets the baseline, however it differs
        // from an earlier session.
        if (!didReceiveInitial) {
            didReceiveInitial = true
            // The first path only establishes the baseline.
            return Debounce.ignore
        }
        // An identical signature schedules nothing, so a restart already pending keeps its
        // original fire time.
        if (unchanged) return Debounce.ignore
        val now = clock()
        return Debounce(meaningful = true, fireAtMillis = now + config.debounceMs)
    }

    /**
     * Run by the debounce timer.  Enforces the rate cap; returns true if a restart
     * should be issued for this event (and records the restart toward the cap), false to skip.
     */
    fun onDebounceElapsed(): Boolean {
        val now = clock()
        // Calls during cooldown are refused without touching the recorded timestamps.
        if (now < cooldownUntil) return false

        // Drop timestamps that have aged out of the rolling window.
        val cutoff = now - config.rateCapWindowMs
        // Strict less-than keeps a timestamp exactly at the cutoff: with now = 25000 and a 20000
        // ms window the cutoff is 5000, so a restart at 5000 still counts.
        while (restartTimestamps.isNotEmpty() && restartTimestamps.first() < cutoff) {
            restartTimestamps.removeFirst()
        }
        // A refused attempt is not recorded; it only starts the cooldown, measured from now.
        if (restartTimestamps.size >= config.rateCapMaxRestarts) {
            cooldownUntil = now + config.rateCapCooldownMs
            return false
        }
        // Only restarts that are allowed count toward the cap.
        restartTimestamps.addLast(now)
        return true
    }

    /** Reset for a fresh monitor session. */
    fun reset() {
        // Clearing the flag and the signature together makes the next update the baseline again.
        didReceiveInitial = false
        currentSignature = null
        restartTimestamps.clear()
        cooldownUntil = 0L
    }
}
