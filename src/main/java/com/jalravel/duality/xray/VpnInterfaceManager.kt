package com.jalravel.duality.xray

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns at most one tun descriptor at a time. It is either closed here or handed to native code
 * through detachInterfaceFd.
 */
class VpnInterfaceManager(private val vpnService: VpnService) {

    companion object {
        private const val TAG = "VpnInterfaceManager"

        // Default values
        private const val DEFAULT_VPN_ADDRESS = "10.0.0.2"
        private const val DEFAULT_VPN_ROUTE = "0.0.0.0"
        private const val DEFAULT_DNS_SERVER = "8.8.8.8"
        private const val DEFAULT_SEARCH_DOMAIN = "local"
        private const val DEFAULT_MTU = 1500
    }

    // VPN interface instance
    private var tunInterface: ParcelFileDescriptor? = null

    /**
     * Build and configure VPN interface with provided configuration
     */
    private fun buildVpnInterface(config: JSONObject, builder: VpnService.Builder) {
        try {
            // Extract configuration parameters
            val vpnAddress = config.optString("vpnAddress", DEFAULT_VPN_ADDRESS)
            val vpnRoute = config.optString("vpnRoute", DEFAULT_VPN_ROUTE)
            val dnsServer = config.optString("dnsServer", DEFAULT_DNS_SERVER)
            val searchDomain = config.optString("searchDomain", DEFAULT_SEARCH_DOMAIN)
            // Missing keys fall back to the defaults above. The address always gets prefix 24,
            // whatever it is.
            val mtu = config.optInt("mtu", DEFAULT_MTU)

            // Configure VPN session
            builder.setSession("Duality VPN")

            // Add VPN address
            builder.addAddress(vpnAddress, 24)
            Log.d(TAG, "Added VPN address: $vpnAddress/24")

            // Add VPN routes
            if (vpnRoute == "0.0.0.0") {
                // Default route - route all traffic through VPN
                builder.addRoute("0.0.0.0", 0)
                Log.d(TAG, "Added default route: 0.0.0.0/0")
            } else {
                // Parse custom routes (comma-separated CIDR notation)
                vpnRoute.split(",").forEach { route ->
                    val parts = route.trim().split("/")
                    if (parts.size == 2) {
                        val address = parts[0]
                        val prefix = parts[1].toIntOrNull() ?: 32
                        builder.addRoute(address, prefix)
                        Log.d(TAG, "Added route: $address/$prefix")
                    }
                }
            }

            // Add DNS servers
            dnsServer.split(",").forEach { dns ->
                val trimmedDns = dns.trim()
                // Entries that fail InetAddress parsing are logged and skipped, while the
                // remaining ones are still added.
                if (isValidIpAddress(trimmedDns)) {
                    builder.addDnsServer(trimmedDns)
                    Log.d(TAG, "Added DNS server: $trimmedDns")
                }
            }

            // Add search domain if provided
            if (searchDomain.isNotEmpty()) {
                builder.addSearchDomain(searchDomain)
                Log.d(TAG, "Added search domain: $searchDomain")
            }

            // Set MTU
            if (mtu > 0) {
                builder.setMtu(mtu)
                Log.d(TAG, "Set MTU: $mtu")
            }

            // Configure app exclusions from configuration
            configureExcludedApps(config, builder)

            // Allow apps to bypass the VPN
            builder.allowBypass()

            Log.i(TAG, "VPN interface configuration completed")

        } catch (e: Exception) {
            Log.e(TAG, "Error building VPN interface", e)
            // Rethrown so createInterface logs it and returns null.
            throw e
        }
    }

    /**
     * Configure excluded applications from configuration
     */
    private fun configureExcludedApps(config: JSONObject, builder: VpnService.Builder) {
        try {
            val excludedApps = config.optJSONArray("excludedApps")

            if (excludedApps != null) {
                // Exclude specified apps from VPN
                for (i in 0 until excludedApps.length()) {
                    val packageName = excludedApps.getString(i)
                    try {
                        builder.addDisallowedApplication(packageName)
                        Log.d(TAG, "Excluded app: $packageName")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to exclude app: $packageName", e)
                    }
                }
            }

            // Always exclude our own app
            try {
                // This app is always excluded, so its own traffic goes around the tunnel.
                builder.addDisallowedApplication(vpnService.packageName)
                Log.d(TAG, "Excluded own app: ${vpnService.packageName}")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to exclude own app", e)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error configuring excluded apps", e)
        }
    }

    /**
     * Validate IP address format
     */
    private fun isValidIpAddress(ip: String): Boolean {
        return try {
            // Numeric addresses only: getByName would look a host name up and takes "" as
            // loopback, and the builder then throws for either.
            require(ip.isNotEmpty() && (ip.contains(':') || ip.all { it.isDigit() || it == '.' }))
            InetAddress.getByName(ip)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Invalid IP address: $ip")
            false
        }
    }

    /**
     * Close VPN interface
     */
    fun closeInterface() {
        val iface = tunInterface
        if (iface != null) {
            // Clear before closing to prevent double-close
            tunInterface = null
            try {
                iface.close()
                Log.i(TAG, "VPN interface closed")
            } catch (e: Exception) {
                Log.e(TAG, "Error closing VPN interface", e)
            }
        }
    }

    /**
     * Create VPN interface with given configuration
     */
    fun createInterface(config: JSONObject): ParcelFileDescriptor? {
        return try {
            Log.i(TAG, "Creating VPN interface")

            // Close existing interface if any
            closeInterface()

            // Build new interface
            val builder = vpnService.Builder()
            buildVpnInterface(config, builder)

            // Establish interface
            val iface = builder.establish()

            if (iface != null) {
                tunInterface = iface
                Log.i(TAG, "VPN interface created successfully")
                iface
            } else {
                Log.e(TAG, "Failed to create VPN interface: permission not granted or revoked")
                null
            }

        } catch (e: Exception) {
            // Every failure returns null instead of throwing to the caller.
            Log.e(TAG, "Error creating VPN interface", e)
            null
        }
    }

    /**
     * Detach interface fd from Java object so close() won't be called.
     * The fd ownership is transferred to native code.
     * Returns the fd value, or -1 if no interface is active.
     */
    fun detachInterfaceFd(): Int {
        val iface = tunInterface
        if (iface == null) {
            return -1
        }
        return try {
            // After detachFd the new owner must close the descriptor. Clearing tunInterface keeps
            // closeInterface from touching it.
            val fd = iface.detachFd()
            tunInterface = null
            Log.i(TAG, "VPN interface fd detached (ownership transferred to native): $fd")
            fd
        } catch (e: Exception) {
            Log.e(TAG, "Error detaching VPN interface fd", e)
            // The reference is dropped on failure too, so the manager reports no active interface.
            tunInterface = null
            -1
        }
    }

    /**
     * Get current VPN interface
     */
    fun getInterface(): ParcelFileDescriptor? {
        return tunInterface
    }

    /**
     * Check if VPN interface is active
     */
    fun isInterfaceActive(): Boolean {
        return tunInterface != null
    }
}
