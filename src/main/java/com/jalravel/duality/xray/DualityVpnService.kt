package com.jalravel.duality.xray

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import libXray.DialerController
import libXray.LibXray

import org.json.JSONObject

/**
 * VPN service that coordinates a set of managers.
 *
 * Architecture:
 * - DualityVpnService (Facade): Coordinates between managers, handles Android lifecycle
 * - NotificationHandler: Manages notification creation and updates
 * - VpnInterfaceManager: Handles VPN interface creation and management
 * - XrayConfigBuilder: Parses and transforms configurations
 * - ServiceLifecycleManager: Manages service state and coroutine scopes
 */
class DualityVpnService : VpnService() {
    // Manager instances (initialized in onCreate)
    private lateinit var notificationHandler: NotificationHandler
    private lateinit var vpnInterfaceManager: VpnInterfaceManager
    private lateinit var xrayConfigBuilder: XrayConfigBuilder
    private lateinit var lifecycleManager: ServiceLifecycleManager

    // State
    private var activeConfigJson: JSONObject? = null
    private var activeXrayConfig: JSONObject? = null
    /**
     * This value is shown in the notification until a config has been parsed.
     */
    private var serverHostname: String = "Unknown Server"
    private var lastValidConfig: String? = null
    /**
     * Writes happen only while holding xrayMutex, inside startXrayRuntime and stopXrayRuntime.
     */
    private var isXrayRunning = false

    /**
     * Closes a fd returned by [VpnInterfaceManager.detachInterfaceFd] when the native runtime
     * did not take it over, so it is not leaked. No-op for negative fds.
     */
    private fun closeDetachedFd(fd: Int) {
        if (fd < 0) return
        try {
            // adoptFd takes ownership of the raw fd, so close() releases the descriptor itself.
            // This must run only for fds that the native runtime did not take.
            android.os.ParcelFileDescriptor.adoptFd(fd).close()
            Log.i(TAG, "Closed detached VPN fd $fd (native handoff failed)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to close detached VPN fd $fd", e)
        }
    }

    // ── Seamless network roaming ────────────────────────────────────────────
    // Watches for underlying-network changes and tears the Xray/Tun2Socks stack
    // and the tun down and back up on the new network. Single-flight guarded so
    // a flurry of rapid changes collapses into one restart.
    private var networkChangeMonitor: NetworkChangeMonitor? = null

    @Volatile
    private var isRestarting = false // single-flight: changes during restart are dropped

    /**
     * Called by the network-change monitor. Launches a restart on the connection scope,
     * guarded so only one restart runs at a time.
     */
    private fun onNetworkChangeRestart(newNetwork: Network?) {
        // Changes that arrive during a restart are dropped, not queued. The stack comes up on the
        // network passed by the first change, and any later network is ignored until the flag
        // clears in restartStack's finally.
        if (isRestarting) {
            Log.d(TAG, "netpath: ignoring change — restart already in progress")
            return
        }
        isRestarting = true
        lifecycleManager.getConnectionScope().launch {
            restartStack(newNetwork)
        }
    }

    /**
     * Full stack restart on the new network: stops the Xray runtime, recreates the tun from the
     * stored config, binds it to the new underlying network and starts the runtime again.
     */
    private suspend fun restartStack(newNetwork: Network?) {
        val xrayConfig = activeXrayConfig
        val config = activeConfigJson
        // All three values are set only after a successful connect and are cleared again on
        // disconnect. A change arriving before connect completes, or after a failed restart has
        // stopped the runtime, therefore aborts here until the next connect.
        if (xrayConfig == null || config == null || !isXrayRunning) {
            Log.w("netswitch", "netpath: restart aborted — no active config / not running")
            // The early return skips the outer finally, so the single-flight flag must be reset by
            // hand here. Otherwise every later network change would be ignored.
            isRestarting = false
            return
        }

        // t0 measures how long the stop and the full restart take, in milliseconds, for the log
        // lines.
        val t0 = System.currentTimeMillis() // settle timer (Δt)
        try {
            // "connecting" keeps the UI from showing "connected" while the tun is down.
            lifecycleManager.updateStatus("connecting") // keep UI out of "connected"

            // 1. Stop the proxy runtime, then close the old tun.
            stopXrayRuntime()
            vpnInterfaceManager.closeInterface()
            Log.i("netswitch", "netpath: stack stopped (Δt ${System.currentTimeMillis() - t0} ms)")

            // 2. Recreate the tun from the stored config.
            val newFd = vpnInterfaceManager.createInterface(config)
            if (newFd == null) {
                Log.e("netswitch", "netpath: restart FAILED — could not recreate VPN interface")
                lifecycleManager.updateStatus("error")
                return
            }

            // 3. Bind the new tun to the new underlying network.
            if (newNetwork != null) {
                try {
                    // A failure here is logged and the restart carries on with the network the
                    // system picks.
                    setUnderlyingNetworks(arrayOf(newNetwork))
                    Log.i("netswitch", "netpath: underlying network set to $newNetwork")
                } catch (e: Exception) {
                    Log.w("netswitch", "netpath: setUnderlyingNetworks failed", e)
                }
            }

            // 4. Detach the tun fd and hand it to the Xray runtime.
            val detachedFd = vpnInterfaceManager.detachInterfaceFd()
            // A negative value means the detach failed. The tun created above was not handed to
            // the runtime here.
            if (detachedFd < 0) {
                Log.e("netswitch", "netpath: restart FAILED — could not detach VPN interface fd")
                lifecycleManager.updateStatus("error")
                return
            }
            var fdHandedOff = false
            try {
                val started = startXrayRuntime(xrayConfig, detachedFd)
                if (started) {
                    fdHandedOff = true
                    lifecycleManager.updateStatus("connected")
                    Log.i("netswitch", "netpath: stack restarted (total Δt ${System.currentTimeMillis() - t0} ms)")
                } else {
                    lifecycleManager.updateStatus("error")
                    Log.e("netswitch", "netpath: restart FAILED — Xray did not start")
                }
            } finally {
                // The runtime did not take the fd over, so close it here to avoid leaking it.
                if (!fdHandedOff) {
                    // The fdHandedOff flag is set only once startXrayRuntime returns true. Any
                    // other exit from this block, including a thrown exception, lands here and
                    // closes the detached fd, so the fd is never left without an owner.
                    closeDetachedFd(detachedFd)
                }
            }
        } catch (e: Exception) {
            Log.e("netswitch", "netpath: restart FAILED — ${e.message}", e)
            lifecycleManager.updateStatus("error")
        } finally {
            // This runs on every path out of the try, including the early returns after "error". A
            // failed restart therefore never blocks later ones.
            isRestarting = false
        }
    }

    /**
     * Starts the network-change monitor, creating it on first use. Called once connected.
     */
    private fun startNetworkChangeMonitor() {
        // One monitor is kept across connects. stop() leaves it in place for reuse, and only
        // release() drops it.
        if (networkChangeMonitor == null) {
            networkChangeMonitor =
                NetworkChangeMonitor(applicationContext) { newNetwork ->
                    onNetworkChangeRestart(newNetwork)
                }
        }
        networkChangeMonitor?.start()
    }

    /**
     * Stops the network-change monitor.
     */
    private fun stopNetworkChangeMonitor() {
        networkChangeMonitor?.stop()
    }

    /**
     * Releases the network-change monitor and drops the reference to it.
     */
    private fun releaseNetworkChangeMonitor() {
        networkChangeMonitor?.release()
        networkChangeMonitor = null
    }

    /**
     * Initializes all manager components
     * Called once during service creation
     */
    private fun initializeManagers() {
        Log.d(TAG, "📦 Initializing managers...")
        try {
            // Initialize notification handler
            Log.d(TAG, "  1️⃣ Creating NotificationHandler...")
            // Creation order matters. The lifecycle callback uses notificationHandler, and
            // startForegroundService reads from both notificationHandler and lifecycleManager, so
            // it must come last.
            notificationHandler = NotificationHandler(this)
            Log.d(TAG, "  ✅ NotificationHandler created")

            // Initialize VPN interface manager
            Log.d(TAG, "  2️⃣ Creating VpnInterfaceManager...")
            vpnInterfaceManager = VpnInterfaceManager(this)
            Log.d(TAG, "  ✅ VpnInterfaceManager created")

            // Initialize config builder
            Log.d(TAG, "  3️⃣ Creating XrayConfigBuilder...")
            xrayConfigBuilder = XrayConfigBuilder()
            Log.d(TAG, "  ✅ XrayConfigBuilder created")

            // Initialize lifecycle manager with status change callback
            Log.d(TAG, "  4️⃣ Creating ServiceLifecycleManager...")
            lifecycleManager =
                ServiceLifecycleManager(this) { status ->
                    updateServiceNotification(status)
                }
            Log.d(TAG, "  ✅ ServiceLifecycleManager created")

            // Initialize lifecycle state
            Log.d(TAG, "  5️⃣ Initializing lifecycle manager...")
            lifecycleManager.initialize()
            Log.d(TAG, "  ✅ Lifecycle manager initialized")

            // Start foreground service with notification
            Log.d(TAG, "  6️⃣ Starting foreground service...")
            startForegroundService()
            Log.d(TAG, "  ✅ Foreground service started")

            Log.i(TAG, "✅ All managers initialized successfully")
        } catch (e: Exception) {
            Log.e(
                TAG,
                "❌ FAILED during manager initialization: ${e.javaClass.simpleName}: ${e.message}",
                e,
            )
            // The exception is rethrown so that onCreate's handler stops the service.
            throw e
        }
    }

    /**
     * Starts the service as a foreground service with initial notification
     */
    private fun startForegroundService() {
        try {
            Log.d(TAG, "Creating notification for foreground service...")
            val initialNotification =
                notificationHandler.createNotification(
                    connected = lifecycleManager.getCurrentStatus() == "connected",
                    status = serverHostname,
                )

            Log.d(TAG, "Calling startForeground() with notification ID: ${NotificationHandler.NOTIFICATION_ID}")
            startForeground(NotificationHandler.NOTIFICATION_ID, initialNotification)
            Log.i(TAG, "✅ Foreground service started successfully")
        } catch (e: SecurityException) {
            Log.e(
                TAG,
                "❌ SecurityException starting foreground service - Missing POST_NOTIFICATIONS permission?",
                e,
            )
            throw e
        } catch (e: Exception) {
            Log.e(
                TAG,
                "❌ Failed to start foreground service: ${e.javaClass.simpleName}: ${e.message}",
                e,
            )
            throw e
        }
    }

    /**
     * Updates the service notification when status changes
     * This is the callback passed to ServiceLifecycleManager
     */
    private fun updateServiceNotification(status: String) {
        val isConnected = status == "connected"
        notificationHandler.updateNotification(isConnected, serverHostname)

        // Mark connection start time for accurate duration tracking
        if (isConnected) {
            // This is called on every "connected" status, so the duration restarts each time that
            // status is reported.
            notificationHandler.markConnectionStart()
        } else if (status == "disconnected") {
            notificationHandler.clearConnectionStart()
        }
    }

    /**
     * Starts VPN connection with the provided configuration
     * Delegates to appropriate managers for each step
     */
    private fun startVpnConnection(config: String) {
        lifecycleManager.getConnectionScope().launch {
            try {
                // Validate config
                if (!xrayConfigBuilder.validateConfig(config)) {
                    lifecycleManager.updateStatus("error")
                    return@launch
                }

                lifecycleManager.updateStatus("connecting")

                // Parse config using builder
                val configJson = JSONObject(config)
                val xrayConfig = xrayConfigBuilder.extractXrayConfig(configJson)
                serverHostname = xrayConfigBuilder.extractServerHostname(configJson)

                // Create VPN interface using manager
                val vpnFd = vpnInterfaceManager.createInterface(configJson)
                if (vpnFd == null) {
                    Log.e(TAG, "Failed to create VPN interface")
                    lifecycleManager.updateStatus("error")
                    return@launch
                }

                // Detach the interface fd so it can be handed to the Xray runtime.
                val detachedFd = vpnInterfaceManager.detachInterfaceFd()
                if (detachedFd < 0) {
                    Log.e(TAG, "Failed to detach VPN interface fd")
                    lifecycleManager.updateStatus("error")
                    return@launch
                }

                var fdHandedOff = false
                try {
                    // Start Xray runtime
                    val xrayStarted = startXrayRuntime(xrayConfig, detachedFd)
                    if (!xrayStarted) {
                        lifecycleManager.updateStatus("error")
                        Log.e(TAG, "Failed to start Xray runtime")
                        return@launch
                    }
                    fdHandedOff = true

                    // Success - save state and update status
                    lastValidConfig = config
                    activeConfigJson = configJson
                    activeXrayConfig = xrayConfig
                    lifecycleManager.updateStatus("connected")
                    Log.i(TAG, "VPN connection established successfully")

                    // Seamless roaming: watch underlying networks and restart the stack on change.
                    startNetworkChangeMonitor()
                } finally {
                    // The runtime did not take the fd over, so close it here to avoid leaking it.
                    if (!fdHandedOff) {
                        // Reached on every path where startXrayRuntime did not return true,
                        // including an early return@launch or an exception. After a successful
                        // start the runtime owns the fd, and it must not be closed here.
                        closeDetachedFd(detachedFd)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error during VPN connection", e)
                // The interface is closed on any exception during connect, so a half-built tun
                // does not stay up.
                vpnInterfaceManager.closeInterface()
                lifecycleManager.updateStatus("error")
            }
        }
    }

    /**
     * Starts the Xray proxy runtime
     */
    private suspend fun startXrayRuntime(
        xrayConfig: JSONObject,
        tunFd: Int,
    ): Boolean {
        return xrayMutex.withLock {
            try {
                if (isXrayRunning) {
                    Log.w(TAG, "Xray runtime already running")
                    return@withLock false
                }

                Log.i(TAG, "Registering socket protection...")

                // Register dialer controller for socket protection.
                // A registration failure is logged and the start continues.
                val controller =
                    object : DialerController {
                        override fun protectFd(fd: Long): Boolean {
                            return try {
                                // VpnService.protect keeps this socket outside the tun. Xray's own
                                // outbound connections then use the underlying network instead of
                                // looping back into the VPN. The native side passes the fd as a
                                // Long, and it is narrowed to Int for the Android API.
                                val success = protect(fd.toInt())
                                Log.d(TAG, "Socket protection for fd $fd: $success")
                                success
                            } catch (e: Exception) {
                                Log.e(TAG, "Error protecting socket fd $fd: $e")
                                false
                            }
                        }
                    }
                try {
                    // If registration fails, the start continues without socket protection for
                    // native dials.
                    LibXray.registerDialerController(controller)
                    Log.i(TAG, "Socket protection registered successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register dialer controller: ${e.message}")
                }

                // Prepare configuration files
                val configDir = getDir("xray", MODE_PRIVATE)
                val configFile = configDir.resolveXrayConfig()
                val configContent = xrayConfig.toString()
                configFile.writeXrayConfig(configContent)

                val geoFilesDir = getDir("geofiles", MODE_PRIVATE)
                val effectiveGeoDir = geoFilesDir.absolutePath
                val configPath = configFile.absolutePath

                Log.e(TAG, "Starting Xray core with config file: $configPath")
                Log.e(TAG, "Geo files directory: $effectiveGeoDir")
                Log.e(TAG, "Config file exists: ${configFile.exists()}")
                Log.e(TAG, "Config file size: ${configFile.length()} bytes")

                // Start Xray core (50 MiB memory limit)
                Log.e(TAG, "Calling XrayNative.runXray...")
                val startTime = System.currentTimeMillis()
                val result =
                    XrayNative.runXray(
                        effectiveGeoDir,
                        configPath,
                        XrayConfig.DEFAULT_MAX_MEMORY,
                    )
                val elapsed = System.currentTimeMillis() - startTime
                Log.e(TAG, "XrayNative.runXray completed in ${elapsed}ms, error: '$result'")

                if (result == null) {
                    Log.i(TAG, "Xray core started successfully")

                    // Now start Tun2Socks to forward TUN traffic to SOCKS5 proxy
                    val socksAddress = "socks5://127.0.0.1:${XrayConfig.DEFAULT_SOCKS_PORT}"
                    val mtu = XrayConfig.DEFAULT_MTU
                    val resourcesPath = "fd://$tunFd"

                    Log.i(TAG, "Starting Tun2Socks with proxy: $socksAddress")
                    val tun2SocksResult =
                        XrayNative.startTun2Socks(mtu, socksAddress, resourcesPath, tunFd.toLong())

                    if (tun2SocksResult != null) {
                        Log.e(TAG, "Failed to start Tun2Socks: $tun2SocksResult")
                        // The core is up but the flag stays false, so stop it here; stopXrayRuntime
                        // would skip it and it would keep its port.
                        XrayNative.stopXray()
                        isXrayRunning = false
                    } else {
                        isXrayRunning = true
                    }

                    if (isXrayRunning) {
                        Log.i(TAG, "Xray runtime started successfully (Core + Tun2Socks)")
                    } else {
                        Log.e(TAG, "Failed to start Xray runtime")
                    }

                    // This is true only when both the core and Tun2Socks report a null error.
                    isXrayRunning
                } else {
                    Log.e(TAG, "Failed to start Xray core: $result")
                    isXrayRunning = false
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting Xray runtime", e)
                false
            }
        }
    }

    /**
     * Stops VPN connection and cleans up resources
     */
    private fun stopVpnConnection() {
        lifecycleManager.getConnectionScope().launch {
            try {
                lifecycleManager.updateStatus("disconnecting")

                // Tear down the network-change monitor before the stack so no restart fires mid-stop.
                stopNetworkChangeMonitor()

                // Stop Xray runtime
                stopXrayRuntime()

                // Close VPN interface
                vpnInterfaceManager.closeInterface()

                // Clear state
                activeConfigJson = null
                activeXrayConfig = null

                lifecycleManager.updateStatus("disconnected")
                Log.i(TAG, "VPN connection stopped successfully")

                // Stop foreground service
                ServiceCompat.stopForeground(this@DualityVpnService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            } catch (e: Exception) {
                Log.e(TAG, "Error during VPN disconnection", e)
                lifecycleManager.updateStatus("error")
            }
        }
    }

    /**
     * Stops the Xray proxy runtime
     */
    private suspend fun stopXrayRuntime() {
        xrayMutex.withLock {
            try {
                if (isXrayRunning) {
                    // Stop Tun2Socks first
                    Log.i(TAG, "Stopping Tun2Socks...")
                    // Tun2Socks is stopped before the core, so the tun stops feeding traffic into
                    // the SOCKS endpoint before that endpoint goes away. If either call throws,
                    // isXrayRunning stays true.
                    XrayNative.stopTun2Socks()

                    // Then stop Xray core
                    Log.i(TAG, "Stopping Xray core...")
                    XrayNative.stopXray()

                    isXrayRunning = false
                    Log.i(TAG, "Xray runtime stopped")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping Xray runtime", e)
            }
        }
    }

    // ==================== Binder & Lifecycle ====================

    /**
     * LocalBinder for clients that bind to the service
     */
    inner class LocalBinder : Binder() {
        fun getService(): DualityVpnService = this@DualityVpnService
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "🚀 DualityVpnService.onCreate() called")

        try {
            currentInstance = this
            Log.d(TAG, "📝 currentInstance set")

            initializeManagers()
            Log.i(TAG, "✅ VPN service created successfully")
        } catch (e: Exception) {
            Log.e(
                TAG,
                "❌ CRITICAL: Failed to create VPN service - ${e.javaClass.simpleName}: ${e.message}",
                e,
            )
            e.printStackTrace()
            // If setup fails partway, some lateinit managers may still be unset. The service stops
            // itself instead of running half-initialised.
            stopSelf()
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "VPN service destroying")

        // Cleared first so that companion lookups stop reporting this instance while teardown
        // runs.
        currentInstance = null

        // Drop the network-change monitor first so no restart is queued during teardown.
        releaseNetworkChangeMonitor()

        // Cleanup resources
        lifecycleManager.getConnectionScope().launch {
            try {
                stopXrayRuntime()
                vpnInterfaceManager.closeInterface()
                lifecycleManager.destroy()
                Log.i(TAG, "VPN service destroyed successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error during service destruction", e)
            }
        }

        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked by user or system")
        // Status goes to "disconnected" right away. stopVpnConnection then moves it through
        // "disconnecting" and back to "disconnected".
        lifecycleManager.updateStatus("disconnected")
        stopVpnConnection()
        super.onRevoke()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        Log.i(TAG, "DualityVpnService onStartCommand - ${intent?.action}")

        // Always start foreground with basic notification first
        val startingNotification = notificationHandler.createNotification(false, serverHostname)
        // Android requires startForeground soon after startForegroundService, so it is called
        // before any action is handled. The ID matches startForegroundService(), so both calls
        // update a single notification.
        startForeground(NotificationHandler.NOTIFICATION_ID, startingNotification)

        when (intent?.action) {
            ACTION_CONNECT -> {
                val config = intent.getStringExtra(EXTRA_CONFIG)
                // A null or empty config only logs a warning. The service stays in the foreground
                // with the idle notification.
                if (!config.isNullOrEmpty()) {
                    Log.i(TAG, "Connect action received")
                    startVpnConnection(config)
                } else {
                    Log.w(TAG, "Connect action received but no config provided")
                }
            }

            ACTION_DISCONNECT -> {
                Log.i(TAG, "Disconnect action received")
                stopVpnConnection()
            }

            "DISCONNECT" -> {
                Log.i(TAG, "Legacy disconnect action from notification")
                stopVpnConnection()
            }

            else -> {
                Log.d(TAG, "Service started without specific action")
            }
        }

        // START_STICKY lets the system restart the service with a null intent. That case falls
        // into the else branch, and no connection is started.
        return START_STICKY
    }

    companion object {
        private const val TAG = "DualityVpnService"
        const val ACTION_CONNECT = "com.jalravel.duality.xray.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.jalravel.duality.xray.ACTION_DISCONNECT"
        const val EXTRA_CONFIG = "VPN_CONFIG"

        /** The network-change callback in its compiled form (see [VpnServiceFunction]). */
        @JvmStatic
        fun handleNetwork(service: DualityVpnService, network: Network?): Any =
            service.onNetworkChangeRestart(network)

        /** The status callback in its compiled form (see [VpnServiceFunction]). */
        @JvmStatic
        fun handleStatus(service: DualityVpnService, status: String): Any =
            service.updateServiceNotification(status)

        // Serializes starting and stopping of the Xray runtime
        private val xrayMutex = Mutex()

        // Service instance tracking
        @Volatile
        private var currentInstance: DualityVpnService? = null

        /**
         * Checks if the VPN service is currently running in the foreground
         */
        fun isServiceRunning(context: Context): Boolean {
            return try {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val services = manager.getRunningServices(Int.MAX_VALUE)

                if (services.isNotEmpty()) {
                    for (service in services) {
                        if (DualityVpnService::class.java.name == service.service.className) {
                            // The process name only has to start with the package name, which also
                            // accepts services in a named sub-process. The service must be in the
                            // foreground to count as running.
                            if (service.process.startsWith(context.packageName) && service.foreground) {
                                return true
                            }
                        }
                    }
                }
                false
            } catch (e: Exception) {
                Log.e(TAG, "Error checking service running state", e)
                // Any failure while querying running services is reported as not running.
                false
            }
        }

        /**
         * Gets the timestamp when the current VPN connection was established
         */
        fun getConnectionStartTime(context: Context): Long {
            return try {
                if (!isServiceRunning(context)) {
                    return 0L
                }

                val instance = currentInstance
                val startTime = instance?.lifecycleManager?.getConnectionStartTime() ?: 0L

                // A start time is returned only when it is positive and the status is "connected".
                // Otherwise the result is 0.
                if (startTime > 0L && currentInstance?.lifecycleManager?.getCurrentStatus() == "connected") {
                    startTime
                } else {
                    0L
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting connection start time", e)
                0L
            }
        }

        /**
         * Gets the current connection status
         */
        fun getCurrentStatus(context: Context): String? {
            return if (isServiceRunning(context)) {
                // If the service is running but no instance or status is available, this reports
                // "connected".
                currentInstance?.lifecycleManager?.getCurrentStatus() ?: "connected"
            } else {
                null
            }
        }

        /**
         * Starts VPN service with configuration
         */
        fun startVpn(
            context: Context,
            config: String,
        ) {
            val intent =
                Intent(context, DualityVpnService::class.java).apply {
                    action = ACTION_CONNECT
                    putExtra(EXTRA_CONFIG, config)
                }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stops VPN service
         */
        fun stopVpn(context: Context) {
            val intent =
                Intent(context, DualityVpnService::class.java).apply {
                    action = ACTION_DISCONNECT
                }
            // This uses startService with ACTION_DISCONNECT. onStartCommand then re-enters the
            // foreground before calling stopVpnConnection.
            context.startService(intent)
        }
    }
}
