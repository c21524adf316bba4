package com.minotia.android.map

import com.minotia.stubs.StandIns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** With the permission granted, the reporter posts fresh fixes on its 15 s period only. */
class BackgroundReportingTest : MapAppTest() {
    @Test
    fun reporterPostsFreshFixesOnItsPeriodAndSkipsStaleOrOutOfRangeOnes() {
        enableGps()
        grantLocation()
        fix(59.3340, 18.0630, ageMillis = 10 * 60_000L)
        openMap()
        // The first tick saw the stale fix; the next one (15 s) sees an out-of-range one.
        fix(95.0, 18.0630)
        Thread.sleep(20_000)
        assertNull(StandIns.location().position("alice"))
        fix(59.3360, 18.0650)
        compose.waitUntil(20_000) { StandIns.location().position("alice") != null }
        assertArrayEquals(doubleArrayOf(59.3360, 18.0650), StandIns.location().position("alice"), 1e-9)
    }
}
