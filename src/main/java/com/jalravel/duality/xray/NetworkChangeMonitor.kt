package com.jalravel.duality.xray

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import java.util.HashMap

/**
 * Watches the device's underlying default-network **path** and notifies the caller
 * when it genuinely changes (e.g. cellular → Wi-Fi, Wi-Fi → cellular,
 * or transport flips between wifi / ethernet / cellular).
 *
 * This class compares the **path signature** ([NetworkChangeDecider.PathSignature])
 * of the active network rather than reacting to individual callbacks.
 * A restart fires only when the signature actually changes, after a short
 * [Config.DEBOUNCE_MS] to coalesce a rapid burst of path events, and is gated by a rate cap
 * so an unstable link cannot rapid-fire restarts.
 *
 * Pure decision logic lives in [NetworkChangeDecider]; this class owns the Android glue.
 */
class NetworkChangeMonitor(
    private val context: Context,
    /** Fired once a *genuine* default path change has been debounced; the argument is the
     * now-active network (may be null if there is no active network). */
    private val onMeaningfulNetworkChange: (Network?) -> Unit,
) {
    companion object {
        const val TAG = "netswitch"

        /** Run by [NetworkChangeRunnable] on the monitor's handler thread for onAvailable. */
        @JvmStatic
        fun onNetworkAvailable(monitor: NetworkChangeMonitor, network: Network) {
            monitor.onPathEvent("onAvailable", network)
        }

        /** Run by [NetworkChangeRunnable] on the monitor's handler thread for onLost. */
        @JvmStatic
        fun onNetworkLost(monitor: NetworkChangeMonitor, network: Network) {
            // The lost network is dropped from the cache before evaluation so it is not
            // described from stale entries.
            monitor.caps.remove(network)
            monitor.links.remove(network)
            monitor.onPathEvent("onLost", network)
        }
    }

    // Debounce + rate-cap windows, expressed in terms of the pure [NetworkChangeDecider.Config]
    // so the constants have a single source of truth.
    object Config {
        /**
         * Reads the decider defaults so these values cannot drift from what the decider is built
         * with.
         */
        private val defaults = NetworkChangeDecider.Config()
        /** Coalesce a burst of path events into one evaluation. */
        val DEBOUNCE_MS = defaults.debounceMs
        /** At most this many debounced restarts inside [RATE_CAP_WINDOW_MS]. */
        val RATE_CAP_MAX_RESTARTS = defaults.rateCapMaxRestarts
        val RATE_CAP_WINDOW_MS = defaults.rateCapWindowMs
        /** After the cap trips, auto-restarts are suppressed for this long. */
        val RATE_CAP_COOLDOWN_MS = defaults.rateCapCooldownMs
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Dedicated handler thread for callback work and the debounce timer.
    private val handlerThread = HandlerThread("duality.vpn.netswitch").apply { start() }
    /**
     * Callback work posted to this handler runs in order on one thread.
     */
    private val handler = Handler(handlerThread.looper)

    private var callback: ConnectivityManager.NetworkCallback? = null

    // Pure decision logic — timestamps+restart policy live here, not in this Android glue.
    private val decider = NetworkChangeDecider(clock = { System.currentTimeMillis() })

    // Cached per-network properties, populated from callbacks.
    // Used to build the path signature before falling back to ConnectivityManager queries.
    private val caps = HashMap<Network, NetworkCapabilities>()
    private val links = HashMap<Network, LinkProperties>()

    // Pending debounced restart, so a burst of path events collapses to one.
    private var pendingRestart: Runnable? = null

    /**
     * Run on the monitor handler thread for every path event.  Records the new default-network
     * signature; if it changed in a way worth restarting for, (re)schedules a debounced restart.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onPathEvent(event: String, network: Network) {
        // The default network is looked up here rather than using the callback's network, because
        // the request also matches networks that are not the default.
        val net = connectivityManager.activeNetwork
        val previous = decider.lastSignature
        val signature = pathSignature(net)
        val debounce = decider.onPathUpdate(signature)
        // A null previous signature means this is the first event since start, which the decider
        // only records.
        if (previous == null && !debounce.meaningful && decider.lastSignature == signature) {
            // Initial path: recorded only, no restart.
            Log.i(TAG, "netpath: initial path $signature")
            return
        }
        // Unchanged signatures stop here.
        if (!debounce.meaningful) return
        Log.i(TAG, "netpath: change detected ($event) ${previous ?: "nil"} -> $signature")
        scheduleRestart()
    }

    /** [PathSignature] for [network], built from cached (else freshly fetched) capabilities. */
    private fun pathSignature(network: Network?): NetworkChangeDecider.PathSignature {
        if (network == null) return NetworkChangeDecider.PathSignature.unsatisfied
        // Cached values come first; the query may return null once the network has gone away.
        val c = caps[network] ?: connectivityManager.getNetworkCapabilities(network)
        val lp = links[network] ?: connectivityManager.getLinkProperties(network)
        if (c == null) {
            // Unknown capabilities are reported as unsatisfied, but tagged with the network so the
            // result differs from the no-network signature.
            return NetworkChangeDecider.PathSignature.unsatisfied.copy(interfaceName = "net=$network")
        }
        // The vpn tag is not ranked, but it is part of the signature, so gaining or losing it
        // counts as a change.
        val transports = buildString {
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) append("wired,")
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) append("wifi,")
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) append("cell,")
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) append("vpn,")
        }
        // The order of the checks decides the rank of a network with several transports: ethernet
        // wins over wifi, and wifi over cellular.
        val rank = when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                NetworkChangeDecider.PathSignature.RANK_WIRED
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                NetworkChangeDecider.PathSignature.RANK_WIFI
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                NetworkChangeDecider.PathSignature.RANK_CELLULAR
            else -> NetworkChangeDecider.PathSignature.RANK_OTHER
        }
        val validated = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Metered is derived from the absence of NOT_METERED.
        val metered = !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Link properties or their interface name may be missing.
        val iface = lp?.interfaceName ?: "?"
        // The network handle goes into interfaceName, so a new Network on the same interface still
        // counts as a change.
        return NetworkChangeDecider.PathSignature(
            status = "satisfied",
            transportRank = rank,
            transports = transports,
            validated = validated,
            metered = metered,
            interfaceName = "$iface net=$network",
        )
    }

    /**
     * Debounce: replace any pending restart with a fresh one [Config.DEBOUNCE_MS] out on the
     * handler thread.  Before invoking the listener, ask the [NetworkChangeDecider] — which
     * owns all rate-cap state — whether this restart is allowed; the decider records it
     * toward the cap when it fires.
     */
    private fun scheduleRestart() {
        // Each event pushes the timer back: events at 0, 600 and 900 ms give one restart attempt
        // at 1900 ms.
        pendingRestart?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            pendingRestart = null
            // The rate cap is consulted when the timer fires, not when the restart is scheduled.
            if (!decider.onDebounceElapsed()) {
                Log.w(TAG, "netpath: rate-cap backoff — skipping restart (cooldown/limit)")
            } else {
                Log.i(TAG, "netpath: debounced, restarting")
                // The network is read at fire time and may be null or differ from the one that
                // triggered the change.
                onMeaningfulNetworkChange(connectivityManager.activeNetwork)
            }
        }
        pendingRestart = runnable
        handler.postDelayed(runnable, Config.DEBOUNCE_MS)
    }

    /**
     * Stop the monitor and quit its thread.  Separated from [stop] so the session can be
     * stopped/started again.
     */
    fun release() {
        stop()
        // quitSafely runs messages already due, then drops delayed ones, so a pending restart
        // never fires; this class never restarts the thread.
        handlerThread.quitSafely()
    }

    /** Register the network callback; a no-op if already started. */
    fun start() {
        // A non-null callback is what marks the monitor as started.
        if (callback != null) {
            Log.w(TAG, "netpath: monitor already started")
            return
        }
        // The first event of the new session then only sets a baseline, and earlier restarts no
        // longer count toward the cap.
        decider.reset()

        val request = NetworkRequest.Builder()
            // Internet-capable wifi, cellular or ethernet networks.
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Nothing is cached here; pathSignature then falls back to ConnectivityManager
                // queries.
                handler.post(NetworkChangeRunnable(this@NetworkChangeMonitor, network, 0))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                handler.post {
                    // The cache is updated inside the posted block so it is current on the handler
                    // thread before the signature is built.
                    caps[network] = networkCapabilities
                    onPathEvent("onCapabilitiesChanged", network)
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                handler.post {
                    links[network] = linkProperties
                    onPathEvent("onLinkPropertiesChanged", network)
                }
            }

            override fun onLost(network: Network) {
                handler.post(NetworkChangeRunnable(this@NetworkChangeMonitor, network, 1))
            }
        }
        callback = cb
        connectivityManager.registerNetworkCallback(request, cb)
        Log.i(TAG, "netpath: monitor started")
    }

    /** Unregister the network callback.  Safe to call when not started. */
    fun stop() {
        val cb = callback
        // The callback is cleared before unregistering so start can register again even if
        // unregistering throws.
        callback = null
        if (cb != null) {
            try {
                connectivityManager.unregisterNetworkCallback(cb)
            } catch (e: Exception) {
                Log.w(TAG, "netpath: error unregistering callback", e)
            }
        }
        // The cache and the pending restart belong to the handler thread, so they are dropped
        // there, after any event already queued: a restart that such an event schedules is
        // dropped too.
        handler.post {
            pendingRestart?.let { handler.removeCallbacks(it) }
            pendingRestart = null
            caps.clear()
            links.clear()
        }
        Log.i(TAG, "netpath: monitor stopped")
    }
}
