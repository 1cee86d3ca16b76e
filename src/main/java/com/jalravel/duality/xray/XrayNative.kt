/*
 * Wraps libXray entry points so that no exception reaches callers. The error-reporting methods
 * return null when the library returns an empty string and pass any other text through unchanged.
 * A caught exception becomes a message prefixed with the method name, so such text is told apart
 * from library output only by that prefix. initXray swallows failures, queryStats returns null,
 * and the getters return fixed fallbacks. The object keeps no state of its own.
 */
package com.jalravel.duality.xray

import libXray.DialerController
import libXray.LibXray
import libXray.Logger
import libXray.Tun2SocksConfig

object XrayNative {

    /**
     * Any exception is swallowed, so callers get no signal when initialisation fails.
     */
    fun initXray(assetsPath: String) {
        try {
            LibXray.initXray(assetsPath)
        } catch (e: Exception) {
            // failures are ignored
        }
    }

    /**
     * An empty result becomes null, which means success; any non-empty text is returned unchanged.
     * The other wrappers that return String? work the same way, except queryStats.
     */
    fun runXray(geoDir: String, configPath: String, maxMemory: Long): String? {
        return try {
            val result = LibXray.runXray(geoDir, configPath, maxMemory)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in runXray: ${e.message}"
        }
    }

    fun stopXray(): String? {
        return try {
            val result = LibXray.stopXray()
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in stopXray: ${e.message}"
        }
    }

    fun testXray(geoDir: String, configPath: String): String? {
        return try {
            val result = LibXray.testXray(geoDir, configPath)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in testXray: ${e.message}"
        }
    }

    fun xrayVersion(): String {
        return try {
            LibXray.xrayVersion()
        } catch (e: Exception) {
            "unknown"
        }
    }

    fun initLogger(logger: Logger): String? {
        return try {
            val result = LibXray.initLogger(logger)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in initLogger: ${e.message}"
        }
    }

    /**
     * Returns false on any exception, so a library failure reads the same as not running.
     */
    fun isRunning(): Boolean {
        return try {
            LibXray.isRunning()
        } catch (e: Exception) {
            false
        }
    }

    fun registerListenerController(controller: DialerController): String? {
        return try {
            val result = LibXray.registerListenerController(controller)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in registerListenerController: ${e.message}"
        }
    }

    fun registerDialerController(controller: DialerController): String? {
        return try {
            val result = LibXray.registerDialerController(controller)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in registerDialerController: ${e.message}"
        }
    }

    /**
     * Packs the arguments into a Tun2SocksConfig, widening mtu to Long and fixing the log level at
     * "warning". fd is passed straight to the library alongside the config, and device is passed
     * as given.
     */
    fun startTun2Socks(mtu: Int, proxy: String, device: String, fd: Long): String? {
        return try {
            val config = Tun2SocksConfig()
            config.mtu = mtu.toLong()
            config.proxy = proxy
            config.device = device
            config.logLevel = "warning"

            val result = LibXray.startTun2Socks(config, fd)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in startTun2Socks: ${e.message}"
        }
    }

    fun stopTun2Socks(): String? {
        return try {
            val result = LibXray.stopTun2Socks()
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            "Exception in stopTun2Socks: ${e.message}"
        }
    }

    /**
     * Unlike the other wrappers, a caught exception yields null here, so null covers both an empty
     * result and a failure.
     */
    fun queryStats(server: String, dir: String): String? {
        return try {
            val result = LibXray.queryStats(server, dir)
            if (result.isEmpty()) null else result
        } catch (e: Exception) {
            null
        }
    }

    /**
     * On failure this returns a fixed comma-separated status that reports both xray and tun2socks
     * as false.
     */
    fun getStatus(): String {
        return try {
            LibXray.getStatus()
        } catch (e: Exception) {
            "xray=false,tun2socks=false"
        }
    }

    /**
     * Returns an empty string on failure, so an empty result can mean either a failure or an empty
     * answer from the library.
     */
    fun customUUID(text: String): String {
        return try {
            LibXray.customUUID(text)
        } catch (e: Exception) {
            ""
        }
    }
}
