package dev.local.sunwindowdemo.features.motion

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LaunchableApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job A9: the motion page stores a per-app mode, and system_server's "read" returns it. */
@RunWith(RobolectricTestRunner::class)
class MotionScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun enabledAndAnAppModeReachTheProvider() {
        compose.activity.setContent { MotionScreen(listOf(LaunchableApp("com.example.game", "Game")), loaded = true) }
        compose.onNodeWithText("启用控制").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Game").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Game").performClick()
        compose.onNodeWithText("始终限制").performClick()
        compose.waitForIdle()
        val read = compose.activity.contentResolver.call(MotionStore.URI, "read", null, null)!!
        assertTrue(read.getBoolean("enabled"))
        assertArrayEquals(arrayOf("com.example.game"), read.getStringArray("packages"))
        assertArrayEquals(intArrayOf(2), read.getIntArray("modes"))
    }
}
