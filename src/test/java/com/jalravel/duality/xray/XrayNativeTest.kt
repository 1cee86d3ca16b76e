/*
 * Runs XrayNative's calls in order (logger, init, controllers, core, tun2socks) and checks two
 * rules: a call's result is null on success and an error text otherwise. It also checks the calls
 * that return plain values.
 */
package com.jalravel.duality.xray

import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class XrayNativeTest {
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun stop() {
        XrayNative.stopTun2Socks()
        XrayNative.stopXray()
    }

    private fun configFile(text: String) = folder.newFile().apply { writeText(text) }.path

    @Test
    fun emptyResultsMeanSuccessAndTextsAreErrors() {
        val heard = mutableListOf<String>()
        assertNull(XrayNative.initLogger { heard.add(it) })
        XrayNative.initXray(folder.root.path)
        assertNull(XrayNative.registerDialerController { true })
        assertNull(XrayNative.registerListenerController { true })
        val good = configFile("""{"outbounds":[{"protocol":"freedom"}]}""")

        assertNotNull(XrayNative.testXray("", File(folder.root, "missing.json").path))
        assertNotNull(XrayNative.runXray("", configFile("not json"), 0))
        // tun2socks fails while the core is not running.
        assertNotNull(XrayNative.startTun2Socks(1500, "socks5://127.0.0.1:10808", "fd://9", -1))
        assertNull(XrayNative.testXray("", good))
        assertNull(XrayNative.runXray("", good, 0))
        assertEquals("xray is already running", XrayNative.runXray("", good, 0))
        // An empty proxy is refused.
        assertNotNull(XrayNative.startTun2Socks(1500, "", "fd://9", -1))
        assertNull(XrayNative.startTun2Socks(1500, "socks5://127.0.0.1:10808", "fd://9", -1))
        assertTrue(XrayNative.isRunning())
        // The status reports both flags as name=value pairs.
        assertEquals("xray=true,tun2socks=true", XrayNative.getStatus())

        assertNull(XrayNative.stopTun2Socks())
        assertNull(XrayNative.stopXray())
        assertFalse(XrayNative.isRunning())
        assertTrue(heard.any { it.startsWith("xray started") })
    }

    @Test
    fun plainValuesPassThrough() {
        // An empty stats answer also comes back as null.
        assertNull(XrayNative.queryStats("127.0.0.1:10085", "uplink"))
        val uuid = XrayNative.customUUID("duality")
        // The text parses as a UUID and prints back the same, and the same input gives the same
        // UUID.
        assertEquals(uuid, UUID.fromString(uuid).toString())
        assertEquals(uuid, XrayNative.customUUID("duality"))
        assertTrue(XrayNative.xrayVersion().isNotEmpty())
    }
}
