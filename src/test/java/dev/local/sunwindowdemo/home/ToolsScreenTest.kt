package dev.local.sunwindowdemo.home

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import dev.local.sunwindowdemo.SettingsActivity
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Seven taps on About's version reveal the Tools row; Tools opens the diagnostics pages. */
@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun ActivityScenario<SettingsActivity>.openedPage(): String? {
        var page: String? = null
        onActivity { page = shadowOf(it).nextStartedActivity?.getStringExtra("settingsPage") }
        return page
    }

    @Test
    fun versionTapsRevealToolsWhichOpensTheLogs() {
        openSettings("About").use { about ->
            repeat(7) { compose.onNodeWithText("版本 1.2fix").performClick() }
            compose.onNodeWithText("开发者工具").performScrollTo().performClick()
            assertEquals("Tools", about.openedPage())
        }
        openSettings("Tools").use { tools ->
            compose.onNodeWithText("诊断日志").performScrollTo().performClick()
            assertEquals("Logs", tools.openedPage())
        }
        openSettings("Logs").use { compose.onNodeWithText("开始记录").assertExists() }
    }
}
