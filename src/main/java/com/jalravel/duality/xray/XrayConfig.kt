/*
 * Holds the tunnel settings (addresses, DNS servers, included and excluded routes, MTU, local
 * SOCKS port, memory cap and per-app allow and deny package sets) as a read-only value that can
 * only be made through the nested Builder. Callers either chain Builder setters and call build(),
 * or pass a lambda to the companion build(), which runs it on a fresh Builder. The Builder
 * collects into mutable collections, and build() snapshots them with toList and toSet, so later
 * Builder calls do not reach an XrayConfig that already exists.
 */
package com.jalravel.duality.xray

import java.net.InetAddress
import org.json.JSONObject

/**
 * The constructor is private, so every instance comes from Builder.build(), and the collection
 * properties hold the snapshots taken there.
 */
class XrayConfig private constructor(
    val addresses: List<String>,
    val dnsServers: List<InetAddress>,
    val routes: List<InetNetwork>,
    val excludedRoutes: List<InetNetwork>,
    val mtu: Int,
    val socksPort: Int,
    val maxMemory: Long,
    val allowedApps: Set<String>,
    val disallowedApps: Set<String>
) {
    
    companion object {
        const val DEFAULT_MTU = 1500
        const val DEFAULT_SOCKS_PORT = 10808
        /**
         * 50L makes the product a Long: 50 * 1024 * 1024 = 52,428,800.
         */
        const val DEFAULT_MAX_MEMORY = 50L * 1024 * 1024 // 50MB
        const val DEFAULT_IPV4_ADDRESS = "10.0.42.2/30"
        
        /**
         * Because the lambda has Builder as its receiver, callers can write build {
         * addAddress(...); setMtu(...) }. apply runs the block on the new Builder and returns that
         * Builder, so the result reflects whatever the block set.
         */
        fun build(block: Builder.() -> Unit): XrayConfig {
            return Builder().apply(block).build()
        }
    }
    
    /**
     * Each mutator returns this for chaining. One Builder can be built from more than once, and
     * each build() gives a separate snapshot of its state at that moment.
     */
    class Builder {
        private val addresses = mutableListOf<String>()
        private val dnsServers = mutableListOf<InetAddress>()
        private val routes = mutableListOf<InetNetwork>()
        private val excludedRoutes = mutableListOf<InetNetwork>()
        /**
         * The scalars start at the companion defaults, so a Builder that is never touched yields
         * MTU 1500, SOCKS port 10808 and a cap of 52,428,800.
         */
        private var mtu: Int = DEFAULT_MTU
        private var socksPort: Int = DEFAULT_SOCKS_PORT
        private var maxMemory: Long = DEFAULT_MAX_MEMORY
        /**
         * These are sets, so allowing or disallowing the same package twice keeps one entry.
         * Neither method checks the other set, so a package can end up in both.
         */
        private val allowedApps = mutableSetOf<String>()
        private val disallowedApps = mutableSetOf<String>()
        
        /**
         * Addresses are kept as strings in insertion order, duplicates included, and no format
         * check happens here.
         */
        fun addAddress(address: String): Builder {
            addresses.add(address)
            return this
        }
        
        fun addDnsServer(dns: InetAddress): Builder {
            dnsServers.add(dns)
            return this
        }
        
        fun addRoute(route: InetNetwork): Builder {
            routes.add(route)
            return this
        }
        
        fun excludeRoute(route: InetNetwork): Builder {
            excludedRoutes.add(route)
            return this
        }
        
        fun setMtu(mtu: Int): Builder {
            this.mtu = mtu
            return this
        }
        
        fun setSocksPort(socksPort: Int): Builder {
            this.socksPort = socksPort
            return this
        }
        
        fun setMaxMemory(maxMemory: Long): Builder {
            this.maxMemory = maxMemory
            return this
        }
        
        fun allowApp(packageName: String): Builder {
            allowedApps.add(packageName)
            return this
        }
        
        fun disallowApp(packageName: String): Builder {
            disallowedApps.add(packageName)
            return this
        }
        
        /**
         * toList and toSet copy the current contents, which is what keeps built configs
         * independent of later changes to the builder.
         */
        fun build(): XrayConfig {
            return XrayConfig(
                addresses = addresses.toList(),
                dnsServers = dnsServers.toList(),
                routes = routes.toList(),
                excludedRoutes = excludedRoutes.toList(),
                mtu = mtu,
                socksPort = socksPort,
                maxMemory = maxMemory,
                allowedApps = allowedApps.toSet(),
                disallowedApps = disallowedApps.toSet()
            )
        }

        // Currently a no-op
        fun configAppSplitTunneling(config: JSONObject) {
        }

        // Currently a no-op
        fun configSplitTunneling(config: JSONObject) {
        }
    }
}
