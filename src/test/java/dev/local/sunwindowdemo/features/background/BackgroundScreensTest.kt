package dev.local.sunwindowdemo.features.background

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.SettingsActivity
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's autostart and mode set on its page reach BackgroundHost's provider read. */
@RunWith(RobolectricTestRunner::class)
class BackgroundScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun autostartAndModeReachTheProviderRead() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ex.app"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.ex.app"
                uid = 10_123
                nonLocalizedLabel = "Example"
            }
        })
        openSettings("Background").use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Example").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Example").performClick()
        }
        ActivityScenario.launch<SettingsActivity>(shadowOf(context).nextStartedActivity).use {
            compose.onNodeWithText("允许自启动").performClick()
            compose.onNodeWithText("允许后台运行").performClick()
            compose.waitForIdle()
        }
        val rule = BackgroundStore.settings(context.contentResolver.call(BackgroundStore.URI, "read", null, null))
            .rule("com.ex.app")
        assertTrue(rule.autostart())
        assertEquals(BackgroundPolicy.Mode.ALLOW, rule.mode())
    }
}
