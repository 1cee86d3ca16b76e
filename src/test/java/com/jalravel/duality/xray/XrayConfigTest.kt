/*
 * Checks that XrayConfig.build gathers what its block adds and that a built config does not change
 * with its builder.
 */
package com.jalravel.duality.xray

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class XrayConfigTest {
    private val everything = InetNetwork(InetAddress.getByName("0.0.0.0"), 0)
    private val lan = InetNetwork(InetAddress.getByName("192.168.0.0"), 16)

    @Test
    fun buildCollectsRoutesAndKeepsDefaults() {
        val config = XrayConfig.build {
            addAddress(XrayConfig.DEFAULT_IPV4_ADDRESS)
            addRoute(everything)
            excludeRoute(lan)
            setMtu(1400)
            disallowApp("com.example.bank")
            disallowApp("com.example.bank")
        }
        // DEFAULT_IPV4_ADDRESS carries its own /30 prefix.
        assertEquals(listOf("10.0.42.2/30"), config.addresses)
        assertEquals(listOf(everything), config.routes)
        assertEquals(listOf(lan), config.excludedRoutes)
        assertEquals(1400, config.mtu)
        // Port and memory limit were not set, so they keep their defaults; 52,428,800 bytes is 50
        // × 1024 × 1024.
        assertEquals(10808, config.socksPort)
        assertEquals(52_428_800L, config.maxMemory)
        // The app disallowed twice appears once.
        assertEquals(setOf("com.example.bank"), config.disallowedApps)
    }

    @Test
    fun builtConfigIsASnapshot() {
        val builder = XrayConfig.Builder().addRoute(everything)
        val first = builder.build()
        builder.addRoute(lan)
        // A route added after build() does not reach the config built before it.
        assertEquals(listOf(everything), first.routes)
        assertEquals(listOf(everything, lan), builder.build().routes)
    }
}
