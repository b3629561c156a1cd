/*
 * The appearance menu on Home stores each choice in amadeus_ui and recolours the window.
 */
package dev.local.sunwindowdemo.navigation

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppearanceMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun choicesAreStoredAndRecolourTheWindow() {
        val prefs = context.getSharedPreferences("amadeus_ui", Context.MODE_PRIVATE)
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).use { home ->
            fun windowLuminance(): Float {
                compose.waitForIdle()
                var color = 0
                home.onActivity { color = (it.window.decorView.background as ColorDrawable).color }
                return Color(color).luminance()
            }
            compose.onNodeWithContentDescription("外观").performClick()
            compose.onNodeWithText("动态取色").performClick()
            assertFalse(prefs.getBoolean("dynamic_color", true))
            assertTrue(windowLuminance() > 0.5f)
            compose.onNodeWithText("深色模式").assertIsNotEnabled()
            compose.onNodeWithText("跟随系统深色模式").performClick()
            compose.onNodeWithText("深色模式").assertIsEnabled().performClick()
            assertFalse(prefs.getBoolean("dark_follow_system", true))
            assertTrue(prefs.getBoolean("dark_override", false))
            assertTrue(windowLuminance() < 0.5f)
            compose.onNodeWithText("模糊壁纸背景").performClick()
            assertEquals(2, prefs.getInt("wallpaper_mode", 0))
        }
    }
}
