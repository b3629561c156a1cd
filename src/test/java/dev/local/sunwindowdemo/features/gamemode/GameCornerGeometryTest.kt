package dev.local.sunwindowdemo.features.gamemode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The bottom-corner zones are quarter circles with a radius in percent of the short side. */
class GameCornerGeometryTest {
    @Test
    fun zonesSitInBothBottomCornersOnly() {
        // 1080x2400 at 10%: radius 108.
        assertTrue(GameCornerGeometry.inside(50f, 2350f, 1080, 2400, 10f))
        assertTrue(GameCornerGeometry.inside(1030f, 2350f, 1080, 2400, 10f))
        assertFalse(GameCornerGeometry.inside(540f, 2390f, 1080, 2400, 10f))
        assertFalse(GameCornerGeometry.inside(50f, 50f, 1080, 2400, 10f))
        assertFalse(GameCornerGeometry.inside(100f, 2330f, 1080, 2400, 10f))
        // Points on or past the far edges are outside the window.
        assertFalse(GameCornerGeometry.inside(1080f, 2399f, 1080, 2400, 10f))
    }

    @Test
    fun percentIsClampedAndNonFiniteFallsBackToDefault() {
        assertEquals(108f, GameCornerGeometry.radius(1080, 2400, Float.NaN), 0.001f)
        assertEquals(1080f, GameCornerGeometry.radius(1080, 2400, 150f), 0.001f)
        assertEquals(0f, GameCornerGeometry.radius(0, 2400, 10f), 0f)
        assertFalse(GameCornerGeometry.inside(0f, 2399f, 1080, 2400, 0f))
    }
}
