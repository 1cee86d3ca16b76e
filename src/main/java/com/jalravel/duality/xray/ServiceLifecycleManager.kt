/*
 * Tracks the VPN service's connection status as a string and ties side effects to it: a partial
 * wake lock, a connection start timestamp, an in-package broadcast and an optional callback.
 * initialize must run first. It builds a main-thread scope and an IO scope, each with a
 * SupervisorJob and a logging exception handler; until then, updateStatus is ignored and the scope
 * getters throw. updateStatus drops repeats by comparing against requestedStatus, then launches on
 * the main scope. There, under the mutex, currentStatus is replaced and handleStatusChange, the
 * broadcast and the callback run in that order. destroy releases the wake lock and cancels both
 * scopes from a main-scope coroutine.
 */
package com.jalravel.duality.xray

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServiceLifecycleManager(
    private val context: Context,
    private val onStatusUpdate: ((String) -> Unit)? = null
) {

    companion object {
        private const val TAG = "ServiceLifecycleManager"
    }

    // Coroutine scopes
    private var mainScope: CoroutineScope? = null
    /**
     * Runs on Dispatchers.IO and is handed out through getConnectionScope; destroy cancels it.
     */
    private var connectionScope: CoroutineScope? = null

    // Wake lock for maintaining connection
    private var wakeLock: PowerManager.WakeLock? = null

    // State management
    private val mutex = Mutex()
    /**
     * handleStatusChange acts on "connected", "connecting", "disconnecting" and "disconnected";
     * any other value is still stored, broadcast and passed to the callback.
     */
    private var currentStatus: String = "disconnected"
    // The last status asked for; currentStatus lags behind it until the change is applied.
    @Volatile
    private var requestedStatus: String = "disconnected"
    /**
     * Epoch milliseconds, or zero when no connection is timed; it is sent as an extra in every
     * broadcast.
     */
    private var connectionStartTime: Long = 0L

    // Service state
    private var isInitialized = false

    /**
     * Acquire wake lock to keep service running
     */
    fun acquireWakeLock() {
        try {
            // Returning here means connecting followed by connected keeps one lock instead of
            // creating a second.
            if (wakeLock != null && wakeLock!!.isHeld) {
                Log.d(TAG, "Wake lock already held")
                return
            }

            val powerManager = context
                .getSystemService(Context.POWER_SERVICE) as PowerManager

            // A partial wake lock keeps the CPU running with the screen off; no timeout is given,
            // so it is held until releaseWakeLock.
            val lock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "DualityVPN:ServiceWakeLock"
            )

            // Because it is not reference-counted, a single release frees the lock however many
            // times acquire was called.
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock

            Log.i(TAG, "Wake lock acquired")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire wake lock", e)
        }
    }

    private fun cleanupCoroutineScopes() {
        try {
            connectionScope!!.cancel()
            mainScope!!.cancel()
            Log.d(TAG, "Coroutine scopes cleaned up")
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up coroutine scopes", e)
        }
    }

    fun clearConnectionStart() {
        connectionStartTime = 0L
        Log.i(TAG, "Connection start time cleared")
    }

    /**
     * Destroy lifecycle manager
     */
    fun destroy() {
        // Before initialize, mainScope is null and there is nothing to tear down.
        if (!isInitialized) return

        // The teardown runs after destroy returns, so isInitialized stays true and updateStatus
        // calls are still accepted until then.
        mainScope!!.launch {
            try {
                releaseWakeLock()
                // This cancels the scope running this coroutine, but the following lines have no
                // suspension point, so they still run.
                cleanupCoroutineScopes()
                isInitialized = false

                Log.i(TAG, "Service lifecycle manager destroyed")

            } catch (e: Exception) {
                Log.e(TAG, "Error during lifecycle manager destruction", e)
            }
        }
    }

    /**
     * Get connection coroutine scope
     */
    fun getConnectionScope(): CoroutineScope {
        // After destroy, the field still holds the cancelled scope, and coroutines launched in it
        // do not start.
        return connectionScope ?: throw IllegalStateException("Lifecycle manager not initialized")
    }

    /**
     * Get connection start time
     */
    fun getConnectionStartTime(): Long {
        return connectionStartTime
    }

    /**
     * Get current service status
     */
    fun getCurrentStatus(): String = currentStatus

    /**
     * Get main coroutine scope
     */
    fun getMainScope(): CoroutineScope {
        return mainScope ?: throw IllegalStateException("Lifecycle manager not initialized")
    }

    /**
     * Handle status changes and perform necessary actions
     */
    private fun handleStatusChange(oldStatus: String, newStatus: String) {
        // Only newStatus decides the action. Connecting takes the lock; connected keeps it and
        // stamps the time; disconnecting clears the time but keeps the lock; disconnected releases
        // the lock and clears the time.
        when (newStatus) {
            "connected" -> {
                acquireWakeLock()
                markConnectionStart()
            }

            "disconnected" -> {
                releaseWakeLock()
                clearConnectionStart()
            }

            "connecting" -> {
                // Keep wake lock during connection process
                acquireWakeLock()
            }

            "disconnecting" -> {
                // Prepare for disconnection
                clearConnectionStart()
            }
        }
    }

    /**
     * Initialize lifecycle manager
     */
    fun initialize() {
        // A second call keeps the existing scopes and status.
        if (isInitialized) {
            Log.w(TAG, "Already initialized")
            return
        }

        try {
            initializeCoroutineScopes()
            currentStatus = "disconnected"
            // Realigning requestedStatus means the next updateStatus("disconnected") is dropped as
            // a repeat.
            requestedStatus = currentStatus

            isInitialized = true

            Log.i(TAG, "Service lifecycle manager initialized")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize lifecycle manager", e)
            // Rethrown so the caller sees the failure; isInitialized stays false.
            throw e
        }
    }

    private fun initializeCoroutineScopes() {
        // With a SupervisorJob, a failing coroutine is only logged here and cancels neither its
        // scope nor its siblings.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            Log.e(TAG, "Coroutine exception", exception)
        }

        // Status updates and destroy run on the main thread, one at a time.
        mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler)
        connectionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

        Log.d(TAG, "Coroutine scopes initialized")
    }

    /**
     * Mark connection start time
     */
    fun markConnectionStart() {
        connectionStartTime = System.currentTimeMillis()
        Log.i(TAG, "Connection start time marked: $connectionStartTime")
    }

    fun releaseWakeLock() {
        // The field is cleared whether or not the lock was held, so the next acquireWakeLock
        // creates a new one.
        wakeLock?.let {
            try {
                if (it.isHeld) {
                    it.release()
                    Log.i(TAG, "Wake lock released")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing wake lock", e)
            }
        }
        wakeLock = null
    }

    private fun sendVpnStateBroadcast(status: String) {
        try {
            // setPackage limits delivery to receivers inside this app's package.
            val intent = android.content.Intent("com.jalravel.duality.VPN_STATE_CHANGED").apply {
                putExtra("status", status)
                // This is sent after handleStatusChange, so a connected broadcast carries the
                // fresh timestamp and a disconnecting or disconnected one carries 0.
                putExtra("connectionStartTime", connectionStartTime)
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
            Log.d(TAG, "VPN state broadcast sent: $status (connectionTime: $connectionStartTime)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send VPN state broadcast", e)
        }
    }

    /**
     * Update service status with lifecycle management
     */
    fun updateStatus(newStatus: String) {
        // An update made before initialize is dropped, not queued.
        if (!isInitialized) {
            Log.w(TAG, "Not initialized, cannot update status")
            return
        }

        // A repeated status is dropped before any coroutine is launched. It is compared with the
        // last status asked for, so that a change back (connected -> connecting -> connected)
        // is kept even while the one before it is still to be applied.
        if (requestedStatus == newStatus) {
            Log.d(TAG, "Status unchanged: $newStatus")
            return
        }
        requestedStatus = newStatus

        // The caller returns at once; getCurrentStatus keeps showing the old value until this
        // coroutine runs.
        mainScope!!.launch {
            mutex.withLock {
                val oldStatus = currentStatus
                currentStatus = newStatus

                // Handle status-specific actions
                handleStatusChange(oldStatus, newStatus)

                // Send broadcast for UI synchronization
                sendVpnStateBroadcast(newStatus)

                // Notify listeners
                onStatusUpdate?.invoke(newStatus)

                Log.i(TAG, "Status updated: $oldStatus -> $newStatus")
            }
        }
    }
}
