/*
 * Builds a VpnInterfaceManager on a Robolectric-created DualityVpnService and checks three things
 * through the tuns that ShadowTunBuilder records at establish(): what createInterface asks the
 * VpnService.Builder for from a JSON config, that a second createInterface closes the first tun,
 * and that detachInterfaceFd hands the descriptor over once.
 */
package com.jalravel.duality.xray

import android.content.pm.PackageInfo
import com.jalravel.duality.host.AndroidHost
import com.jalravel.duality.host.ShadowTunBuilder
import com.jalravel.duality.host.ShadowTunFileDescriptor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnInterfaceManagerTest {
    /**
     * Created before the manager so that its init clears the shared static lists of established
     * tuns and detached descriptors; single() and the indexes 0 and 1 below rely on each test
     * starting with none.
     */
    private val host = AndroidHost()
    private val manager = VpnInterfaceManager(Robolectric.buildService(DualityVpnService::class.java).get())

    @Test
    fun customRoutesDnsAndExcludedApps() {
        // Installed so that excluding it succeeds; the shadow rejects a package that is not
        // installed, which is how com.example.missing drops out below.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.browser" })
        val descriptor = manager.createInterface(JSONObject("""{"vpnAddress":"10.8.0.2",
            "vpnRoute":"10.1.0.0/16, 192.168.1.0/x, 172.16.0.1", "dnsServer":"1.1.1.1,[bad, localhost, 2606:4700::1111,",
            "searchDomain":"", "mtu":0, "excludedApps":["com.example.browser","com.example.missing"]}"""))

        val tun = ShadowTunBuilder.established.single()
        assertSame(tun.descriptor, descriptor)
        // The address gets a /24 prefix.
        assertEquals(listOf("10.8.0.2/24"), tun.addresses)
        // A prefix that is not a number means a host route; an entry without a prefix is skipped.
        assertEquals(listOf("10.1.0.0/16", "192.168.1.0/32"), tun.routes)
        // Host names and empty entries are skipped: the tun takes numeric addresses only.
        assertEquals(listOf("1.1.1.1", "2606:4700::1111"), tun.dnsServers)
        assertTrue(tun.searchDomains.isEmpty())
        assertEquals(0, tun.mtu)
        // The listed package that is installed comes first, then the app's own package.
        assertEquals(listOf("com.example.browser", "com.jalravel.duality"), tun.disallowedApps)
        assertTrue(tun.bypassAllowed)
    }

    @Test
    fun recreatingClosesTheOldTun() {
        manager.createInterface(JSONObject("{}"))
        manager.createInterface(JSONObject("{}"))
        assertFalse(ShadowTunBuilder.established[0].descriptor.fileDescriptor.valid())
        assertTrue(ShadowTunBuilder.established[1].descriptor.fileDescriptor.valid())
    }

    @Test
    fun detachHandsTheFdOverOnce() {
        // With no interface yet there is nothing to detach, so the result is -1.
        assertEquals(-1, manager.detachInterfaceFd())
        manager.createInterface(JSONObject("{}"))
        val fd = manager.detachInterfaceFd()
        assertFalse(manager.isInterfaceActive())
        assertEquals(-1, manager.detachInterfaceFd())
        // Closing the interface leaves the fd to its new owner.
        manager.closeInterface()
        assertTrue(ShadowTunFileDescriptor.detached.containsKey(fd))
        // The shadow's close leaves a detached descriptor open, so it stays valid.
        assertTrue(ShadowTunBuilder.established.single().descriptor.fileDescriptor.valid())
    }
}
