package com.jalravel.duality

import com.jalravel.duality.host.AndroidHost
import com.jalravel.duality.xray.VLESS_CONFIG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The Flutter UI's calls on the channel, sent as the UI sends them to the launched app. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AndroidHost()

    @Before
    fun launch() {
        host.launch()
    }

    @After
    fun tearDown() = host.shutdown()

    @Test
    fun launchInitialisesStoreAndOpensChannel() {
        assertTrue(ShadowLog.getLogsForTag("DualityConfigStore").any { it.msg == "Stored state:" })
        assertEquals("disconnected", host.call("getStatus").value)
        assertEquals(false, host.call("hasSuccessfulConnection").value)
        assertTrue(host.call("connectBluetooth").notImplemented)
    }

    @Test
    fun startAndStopVpn() {
        assertEquals("connected", host.call("startVpn", mapOf("config" to VLESS_CONFIG)).value)
        assertEquals("connected", host.call("getStatus").value)
        assertTrue(host.call("getConnectionStartTime").value as Long > 0)
        assertEquals(VLESS_CONFIG, host.call("getLastConfig").value)
        assertEquals(true, host.call("hasSuccessfulConnection").value)
        assertTrue(host.call("getLastConnectionTime").value as Long > 0)

        assertEquals("disconnected", host.call("stopVpn").value)
        assertNull(host.service)
        assertEquals("disconnected", host.call("getStatus").value)
        assertEquals(0L, host.call("getConnectionStartTime").value)
    }

    @Test
    fun refusedConsentIsAnError() {
        host.allowVpn = false
        assertEquals("VPN_PERMISSION_DENIED", host.call("startVpn", mapOf("config" to VLESS_CONFIG)).error)
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun invalidConfigAnswersErrorAndIsNotSaved() {
        assertEquals("error", host.call("startVpn", mapOf("config" to "{}")).value)
        assertEquals(false, host.call("hasSuccessfulConnection").value)
        assertNull(host.call("getLastConfig").value)
    }

    @Test
    fun settingsAndClear() {
        assertEquals(true, host.call("isAutoReconnectEnabled").value)
        host.call("setAutoReconnectEnabled", mapOf("enabled" to false))
        assertEquals(false, host.call("isAutoReconnectEnabled").value)
        DualityConfigStore.saveLastConfig(VLESS_CONFIG)

        host.call("clearConfig")
        assertNull(host.call("getLastConfig").value)
        assertEquals(false, host.call("hasSuccessfulConnection").value)
        assertEquals(0L, host.call("getLastConnectionTime").value)
        assertEquals(true, host.call("isAutoReconnectEnabled").value)
    }

    @Test
    fun installedFromApkUnlessFromPlayStore() {
        assertEquals(true, host.call("isInstalledFromApk").value)
        shadowOf(host.app.packageManager)
            .setInstallSourceInfo(host.app.packageName, "com.android.vending", "com.android.vending")
        assertEquals(false, host.call("isInstalledFromApk").value)
        shadowOf(host.app.packageManager)
            .setInstallSourceInfo(host.app.packageName, "org.fdroid.fdroid", "org.fdroid.fdroid")
        assertEquals(true, host.call("isInstalledFromApk").value)
    }
}
