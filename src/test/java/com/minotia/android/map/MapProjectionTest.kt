package com.minotia.android.map

import com.minotia.android.ui.map.MapProjection
import org.junit.Assert.assertEquals
import org.junit.Test

/** The map's projection: ground as wide as it is tall is drawn so on a canvas that is not square. */
class MapProjectionTest {
    @Test
    fun squareGroundStaysSquareAndCentredOnAWideCanvas() {
        val map = MapProjection.fitting(listOf(0.0 to 0.0, 0.01 to 0.01), widthPx = 400f, heightPx = 200f)!!
        val (left, bottom) = map.project(0.0, 0.0)
        val (right, top) = map.project(0.01, 0.01)
        assertEquals(bottom - top, right - left, 0.5f)
        assertEquals(200f, (left + right) / 2, 0.5f)
    }
}
