package dev.local.sunwindowdemo.features.gamemode

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Game mode applies only when every condition holds; the handle steps past cutouts. */
@RunWith(RobolectricTestRunner::class)
class GameModePolicyTest {
    @Test
    fun gamingNeedsEveryCondition() {
        assertTrue(GameModePolicy.gaming(enabled = true, selected = true, fullscreen = true, interactive = true, locked = false))
        assertFalse(GameModePolicy.gaming(enabled = true, selected = false, fullscreen = true, interactive = true, locked = false))
        assertFalse(GameModePolicy.gaming(enabled = true, selected = true, fullscreen = false, interactive = true, locked = false))
        assertFalse(GameModePolicy.gaming(enabled = true, selected = true, fullscreen = true, interactive = true, locked = true))
    }

    @Test
    fun handleTopStepsBelowOrAboveACutoutOnItsSide() {
        val notch = listOf(Rect(0, 0, 100, 120))
        assertEquals(120, GameModePolicy.handleTop(1000, 2000, false, 50, 40, 88, notch))
        // The same cutout does not touch a handle on the right edge.
        assertEquals(50, GameModePolicy.handleTop(1000, 2000, true, 50, 40, 88, notch))
        // No room below a cutout at the bottom: the handle goes above it.
        assertEquals(1812, GameModePolicy.handleTop(1000, 2000, false, 1950, 40, 88, listOf(Rect(0, 1900, 100, 1960))))
        // The top is first clamped into the screen.
        assertEquals(1912, GameModePolicy.handleTop(1000, 2000, false, 5000, 40, 88, emptyList()))
    }
}
