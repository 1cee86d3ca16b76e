package com.jalravel.duality.xray

import com.jalravel.duality.xray.NetworkChangeDecider.Debounce
import com.jalravel.duality.xray.NetworkChangeDecider.PathSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkChangeDeciderTest {
    private var now = 0L
    private val decider = NetworkChangeDecider(clock = { now })

    private fun path(rank: Int, iface: String = "wlan0") =
        PathSignature("satisfied", rank, "", validated = true, metered = false, interfaceName = iface)

    private fun restartAt(time: Long): Boolean {
        now = time
        return decider.onDebounceElapsed()
    }

    @Test
    fun firstPathIsBaselineAndOnlyChangesAreDebounced() {
        assertEquals(Debounce.ignore, decider.onPathUpdate(path(PathSignature.RANK_WIFI)))
        assertEquals(Debounce.ignore, decider.onPathUpdate(path(PathSignature.RANK_WIFI)))
        now = 5_000
        assertEquals(Debounce(true, 6_000), decider.onPathUpdate(path(PathSignature.RANK_WIFI, "wlan1")))
        assertEquals(Debounce(true, 6_000), decider.onPathUpdate(path(PathSignature.RANK_CELLULAR)))
        assertEquals(path(PathSignature.RANK_CELLULAR), decider.lastSignature)
    }

    @Test
    fun restartsOutsideTheWindowNoLongerCount() {
        assertTrue(restartAt(5_000) && restartAt(6_000) && restartAt(7_000))
        assertTrue(restartAt(25_001))
    }

    @Test
    fun restartAtWindowEdgeCountsAndTripsCooldown() {
        assertTrue(restartAt(5_000) && restartAt(6_000) && restartAt(7_000))
        assertFalse(restartAt(25_000))
        assertFalse(restartAt(54_999))
        assertTrue(restartAt(55_000))
    }

    @Test
    fun resetStartsAFreshSession() {
        decider.onPathUpdate(path(PathSignature.RANK_WIFI))
        repeat(4) { restartAt(1_000L * it) }
        decider.reset()
        assertEquals(Debounce.ignore, decider.onPathUpdate(path(PathSignature.RANK_CELLULAR)))
        assertTrue(restartAt(3_001))
    }
}
