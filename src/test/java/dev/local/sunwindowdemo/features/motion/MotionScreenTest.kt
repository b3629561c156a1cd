package dev.local.sunwindowdemo.features.motion

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.addLauncherApp
import dev.local.sunwindowdemo.openSettings
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The motion page stores a per-app mode, and system_server's "read" returns it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo's label trim measures glyphs
class MotionScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun enabledAndAnAppModeReachTheProvider() {
        addLauncherApp("com.example.game", "Game")
        openSettings("Motion").use {
            compose.onNodeWithText("启用控制").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Game").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Game").performClick()
            compose.onNodeWithText("始终限制").performClick()
            compose.waitForIdle()
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val read = context.contentResolver.call(MotionStore.URI, "read", null, null)!!
        assertTrue(read.getBoolean("enabled"))
        assertArrayEquals(arrayOf("com.example.game"), read.getStringArray("packages"))
        assertArrayEquals(intArrayOf(2), read.getIntArray("modes"))
    }

    @Test
    fun ruleBeyondTheCapIsShownNotThrown() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val rules = JSONObject()
        for (i in 0 until 300) rules.put("com.example.app$i", 2)
        MotionStore.prefs(context).edit().putString("rules", rules.toString()).commit()
        addLauncherApp("com.example.game", "Game")
        openSettings("Motion").use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Game").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Game").performClick()
            compose.onNodeWithText("始终限制").performClick()
            compose.waitForIdle()
        }
        assertEquals("最多 300 条单独规则", ShadowToast.getTextOfLatestToast())
    }
}
