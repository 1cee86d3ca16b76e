package com.jalravel.duality.xray

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.jalravel.duality.host.AndroidHost
import com.jalravel.duality.host.ShadowTunBuilder
import com.jalravel.duality.host.ShadowTunFileDescriptor
import libXray.LibXray
import libXray.Tun2SocksConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

const val VLESS_CONFIG = """{"outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[
    {"address":"vpn.example.com","port":443,"users":[{"id":"u1"}]}]}}],"dnsServer":"1.1.1.1, 9.9.9.9"}"""

/** Connects through the service as the app starts it; the host runs until the status settles. */
fun AndroidHost.connect(config: String = VLESS_CONFIG): String? {
    DualityVpnService.startVpn(app, config)
    runUntil { DualityVpnService.getCurrentStatus(app).let { it == "connected" || it == "error" } }
    return DualityVpnService.getCurrentStatus(app)
}

/** The statuses that the service broadcast, in order. */
fun AndroidHost.broadcastStatuses(): List<String?> = shadowOf(app).broadcastIntents
    .filter { it.action == "com.jalravel.duality.VPN_STATE_CHANGED" }
    .map { it.getStringExtra("status") }

@RunWith(RobolectricTestRunner::class)
class DualityVpnServiceTest {
    private val host = AndroidHost()
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = host.shutdown()

    @Test
    fun connectBuildsTunAndStartsRuntime() {
        assertEquals("connected", host.connect())

        assertEquals(listOf("connecting", "connected"), host.broadcastStatuses())
        val tun = ShadowTunBuilder.established.single()
        assertEquals(listOf("10.0.0.2/24"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), tun.dnsServers)
        assertEquals(listOf("local"), tun.searchDomains)
        assertEquals(1500, tun.mtu)
        assertEquals(listOf("com.jalravel.duality"), tun.disallowedApps)
        // The fd went to the runtime: detached and still open.
        assertEquals(1, ShadowTunFileDescriptor.detached.size)
        assertEquals("xray=true,tun2socks=true", XrayNative.getStatus())

        val written = JSONObject(host.app.getDir("xray", 0).resolve("config.json").readText())
        val socks = written.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks", socks.getString("protocol"))
        assertEquals(10808, socks.getInt("port"))

        val notification = notifications.getNotification(NotificationHandler.NOTIFICATION_ID)
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Disconnect", notification.actions.single().title)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(DualityVpnService.getConnectionStartTime(host.app) > 0)
        assertTrue(DualityVpnService.isServiceRunning(host.app))
        val binder = host.service!!.onBind(null) as DualityVpnService.LocalBinder
        assertSame(host.service, binder.getService())
    }

    private fun assertDisconnected() {
        assertTrue(host.runUntil { host.service == null })
        // A revoke also stops the service at once, which may cut the status updates short.
        assertTrue("disconnected" in host.broadcastStatuses().dropWhile { it != "connected" })
        assertEquals("xray=false,tun2socks=false", XrayNative.getStatus())
        assertTrue(ShadowTunFileDescriptor.detached.isEmpty())
        assertFalse(ShadowTunBuilder.established.single().descriptor.fileDescriptor.valid())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The foreground notification is gone; at most a dismissable "Disconnected" notice stays.
        assertTrue(notifications.allNotifications.all {
            it.extras.getString(Notification.EXTRA_TEXT) == "Disconnected" && it.flags and Notification.FLAG_ONGOING_EVENT == 0
        })
        assertNull(DualityVpnService.getCurrentStatus(host.app))
        assertEquals(0L, DualityVpnService.getConnectionStartTime(host.app))
    }

    @Test
    fun disconnectActionStopsEverything() {
        host.connect()
        DualityVpnService.stopVpn(host.app)
        assertDisconnected()
    }

    @Test
    fun notificationDisconnectActionStopsEverything() {
        host.connect()
        notifications.getNotification(NotificationHandler.NOTIFICATION_ID).actions.single().actionIntent.send()
        assertDisconnected()
    }

    @Test
    fun legacyDisconnectActionStopsEverything() {
        host.connect()
        host.app.startService(Intent(host.app, DualityVpnService::class.java).setAction("DISCONNECT"))
        assertDisconnected()
    }

    @Test
    fun revokeDisconnects() {
        host.connect()
        host.service!!.onRevoke()
        assertDisconnected()
    }

    @Test
    fun invalidConfigsEndInErrorWithNoTun() {
        for (config in listOf(" ", "not json", """{"outbounds":[]}""", """{"inbounds":[]}""")) {
            assertEquals(config, "error", host.connect(config))
            host.shutdown()
        }
        assertTrue(ShadowTunBuilder.established.isEmpty())
    }

    @Test
    fun configRefusedByCoreClosesDetachedFd() {
        // A protocol passes validation, but the core needs outbounds.
        assertEquals("error", host.connect("""{"protocol":"vless"}"""))
        assertTrue(ShadowTunFileDescriptor.detached.isEmpty())
        assertFalse(ShadowTunBuilder.established.single().descriptor.fileDescriptor.valid())
        assertFalse(XrayNative.isRunning())
    }

    @Test
    @Config(shadows = [FailingTun2Socks::class], instrumentedPackages = ["libXray"])
    fun tun2SocksFailureStopsTheCore() {
        assertEquals("error", host.connect())
        assertFalse(XrayNative.isRunning())
        assertTrue(ShadowTunFileDescriptor.detached.isEmpty())
    }

    /** A tun2socks that cannot open its device. */
    @Implements(LibXray::class)
    class FailingTun2Socks {
        companion object {
            @JvmStatic @Implementation
            fun startTun2Socks(config: Tun2SocksConfig, fd: Long): String = "cannot open ${config.device}"
        }
    }

    @Test
    fun emptyConnectStaysIdle() {
        host.app.startService(Intent(host.app, DualityVpnService::class.java).setAction(DualityVpnService.ACTION_CONNECT))
        host.run(java.time.Duration.ofSeconds(1))
        assertEquals("disconnected", DualityVpnService.getCurrentStatus(host.app))
        assertTrue(host.broadcastStatuses().isEmpty())
    }
}
