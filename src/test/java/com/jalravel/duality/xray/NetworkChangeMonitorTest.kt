package com.jalravel.duality.xray

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The path signature that the monitor builds for the default network. */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val network = connectivity.activeNetwork!!
    private val monitor = NetworkChangeMonitor(app) {}

    @Before
    fun start() = monitor.start()

    @After
    fun release() = monitor.release()

    private fun pathLogs() = ShadowLog.getLogsForTag("netswitch").map { it.msg }.filter { "PathSignature(" in it }

    private val callback get() = shadowOf(connectivity).networkCallbacks.single()

    /** The system reports these transports for the default network; the signature the monitor logs. */
    private fun signatureFor(vararg transports: Int): String {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        return nextSignature { callback.onCapabilitiesChanged(network, capabilities) }
    }

    private fun nextSignature(event: () -> Unit): String {
        val before = pathLogs().size
        event()
        repeat(500) {
            if (pathLogs().size > before) return pathLogs().last().substringAfterLast("PathSignature(").removeSuffix(")")
            Thread.sleep(10)
        }
        error("no path event")
    }

    @Test
    fun rankFollowsTheMostPrimaryTransportAndVpnIsTagged() {
        val iface = "? net=$network"
        val tail = "validated=false, metered=true, interfaceName=$iface"
        assertEquals("status=satisfied, transportRank=0, transports=wired,wifi,cell,, $tail",
            signatureFor(TRANSPORT_CELLULAR, TRANSPORT_WIFI, TRANSPORT_ETHERNET))
        assertEquals("status=satisfied, transportRank=1, transports=wifi,cell,, $tail",
            signatureFor(TRANSPORT_CELLULAR, TRANSPORT_WIFI))
        assertEquals("status=satisfied, transportRank=2, transports=cell,vpn,, $tail",
            signatureFor(TRANSPORT_VPN, TRANSPORT_CELLULAR))
        assertEquals("status=satisfied, transportRank=3, transports=vpn,, $tail", signatureFor(TRANSPORT_VPN))
    }

    @Test
    fun lostNetworkWithUnknownCapabilitiesIsUnsatisfiedButTagged() {
        signatureFor(TRANSPORT_WIFI)
        // The system no longer knows the network's capabilities; only the monitor's cache did.
        shadowOf(connectivity).setNetworkCapabilities(network, null)
        val lost = nextSignature { callback.onLost(network) }
        assertEquals("status=unsatisfied, transportRank=9, transports=, validated=false, metered=false, " +
            "interfaceName=net=$network", lost)
    }
}
