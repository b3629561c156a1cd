package dev.local.sunwindowdemo.features.background

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job A11: an app's autostart and mode set on its page reach BackgroundHost's provider read. */
@RunWith(RobolectricTestRunner::class)
class BackgroundScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun autostartAndModeReachTheProviderRead() {
        val context = compose.activity
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ex.app"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.ex.app"
                uid = 10_123
                nonLocalizedLabel = "Example"
            }
        })
        var opened: String? = null
        context.setContent { Column { BackgroundScreen(onApp = { opened = it }, onWakeLocks = {}) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Example").performClick()
        assertEquals("com.ex.app", opened)
        context.setContent { Column { BackgroundAppScreen(opened!!, onAdvanced = {}) } }
        compose.onNodeWithText("允许自启动").performClick()
        compose.onNodeWithText("允许后台运行").performClick()
        compose.waitForIdle()
        val rule = BackgroundStore.settings(context.contentResolver.call(BackgroundStore.URI, "read", null, null))
            .rule("com.ex.app")
        assertTrue(rule.autostart())
        assertEquals(BackgroundPolicy.Mode.ALLOW, rule.mode())
    }
}
