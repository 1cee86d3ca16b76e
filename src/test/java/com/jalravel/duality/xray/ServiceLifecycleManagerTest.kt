package com.jalravel.duality.xray

import android.os.Looper
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServiceLifecycleManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notified = mutableListOf<String>()
    private val manager = ServiceLifecycleManager(app) { notified.add(it) }
    private val wakeLock get() = ShadowPowerManager.getLatestWakeLock()

    private fun update(status: String) {
        manager.updateStatus(status)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nothingChangesBeforeInitialize() {
        update("connected")
        assertEquals("disconnected", manager.getCurrentStatus())
        assertTrue(notified.isEmpty())
        assertThrows(IllegalStateException::class.java) { manager.getConnectionScope() }
    }

    @Test
    fun transitionsAndTheirSideEffects() {
        manager.initialize()
        update("connecting")
        val lock = wakeLock
        assertTrue(lock.isHeld)
        assertEquals(0L, manager.getConnectionStartTime())

        update("connected")
        assertEquals(lock, wakeLock)
        val start = manager.getConnectionStartTime()
        assertTrue(start > 0)
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals("connected", broadcast.getStringExtra("status"))
        assertEquals(start, broadcast.getLongExtra("connectionStartTime", -1))
        assertEquals(app.packageName, broadcast.`package`)

        update("connected")
        update("disconnecting")
        assertEquals(0L, manager.getConnectionStartTime())
        assertTrue(lock.isHeld)
        update("disconnected")
        assertFalse(lock.isHeld)
        update("error")
        assertEquals(listOf("connecting", "connected", "disconnecting", "disconnected", "error"), notified)
        assertEquals(5, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun changeBackIsKeptWhileTheLastIsStillPending() {
        manager.initialize()
        update("connected")
        manager.updateStatus("connecting")
        update("connected")
        assertEquals("connected", manager.getCurrentStatus())
        assertEquals(listOf("connected", "connecting", "connected"), notified)
    }

    @Test
    fun destroyReleasesWakeLockAndScopes() {
        manager.initialize()
        update("connected")
        manager.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(wakeLock.isHeld)
        assertFalse(manager.getConnectionScope().isActive)
    }
}
