package com.jalravel.duality.xray

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.jalravel.duality.host.AndroidHost
import com.jalravel.duality.host.ShadowTunBuilder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 7: a change of the default network restarts the stack, within the decider's limits. */
@RunWith(RobolectricTestRunner::class)
class NetworkRoamingTest {
    private val host = AndroidHost()
    private val connectivity = host.app.getSystemService(ConnectivityManager::class.java)!!
    private val debounce = Duration.ofMillis(NetworkChangeMonitor.Config.DEBOUNCE_MS + 500)

    @Before
    fun connectOnWifi() {
        connect()
        roam(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** Connects; the monitor starts just after "connected" is reported. */
    private fun connect() {
        assertEquals("connected", host.connect())
        assertTrue(host.runUntil { shadowOf(connectivity).networkCallbacks.size == 1 })
    }

    @After
    fun tearDown() = host.shutdown()

    /** The system makes the network of [type] the default one and tells the callbacks. */
    private fun switchTo(type: Int, transport: Int): Network {
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(type))
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        return network
    }

    /** Switches, waits out the debounce and any restart it starts. */
    private fun roam(type: Int, transport: Int): Network {
        val network = switchTo(type, transport)
        host.run(debounce)
        host.runUntil {
            netswitchLogs().count { it == "netpath: debounced, restarting" } ==
                netswitchLogs().count { it.startsWith("netpath: stack restarted") } &&
                host.broadcastStatuses().last() == "connected"
        }
        return network
    }

    private fun restarts() = ShadowTunBuilder.established.size - 1

    private fun netswitchLogs() = ShadowLog.getLogsForTag("netswitch").map { it.msg }

    @Test
    fun wifiToCellularRestartsTheStack() {
        assertEquals(0, restarts())
        val cellular = roam(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)

        assertEquals(1, restarts())
        assertEquals(listOf("connecting", "connected"), host.broadcastStatuses().takeLast(2))
        assertTrue(netswitchLogs().contains("netpath: underlying network set to $cellular"))
        assertEquals("xray=true,tun2socks=true", XrayNative.getStatus())
        // The old tun went with tun2socks; the new one is open.
        assertEquals(listOf(false, true), ShadowTunBuilder.established.map { it.descriptor.fileDescriptor.valid() })
    }

    @Test
    fun identicalUpdatesRestartNothingAndABurstRestartsOnce() {
        roam(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(0, restarts())

        switchTo(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        host.run(Duration.ofMillis(300))
        switchTo(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        host.run(Duration.ofMillis(300))
        roam(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(1, restarts())
    }

    @Test
    fun restartsPastTheRateCapAreSkipped() {
        for (i in 1..NetworkChangeMonitor.Config.RATE_CAP_MAX_RESTARTS + 1) {
            if (i % 2 == 1) roam(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
            else roam(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        }
        assertEquals(NetworkChangeMonitor.Config.RATE_CAP_MAX_RESTARTS, restarts())
        assertTrue(netswitchLogs().contains("netpath: rate-cap backoff — skipping restart (cooldown/limit)"))
    }

    @Test
    fun monitorLivesWhileConnected() {
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        DualityVpnService.stopVpn(host.app)
        host.runUntil { host.service == null }
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        connect()
        host.shutdown()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun compiledCallbacksReachTheSameHandlers() {
        val service = host.service!!
        VpnServiceFunction(service, 1).invoke("disconnected")
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java))
            .getNotification(NotificationHandler.NOTIFICATION_ID)
        assertEquals("Disconnected", notification.extras.getString(Notification.EXTRA_TEXT))

        VpnServiceFunction(service, 0).invoke(connectivity.activeNetwork)
        assertTrue(host.runUntil { restarts() == 1 && DualityVpnService.getCurrentStatus(host.app) == "connected" })
    }
}
