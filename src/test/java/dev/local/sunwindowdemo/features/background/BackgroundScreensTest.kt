package dev.local.sunwindowdemo.features.background

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
    val compose = createEmptyComposeRule()

    @Test
    fun autostartAndModeReachTheProviderRead() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The manifest declares no plain ComponentActivity to host the pages in.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ex.app"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.ex.app"
                uid = 10_123
                nonLocalizedLabel = "Example"
            }
        })
        var opened: String? = null
        val scenario = ActivityScenario.launch(ComponentActivity::class.java)
        scenario.onActivity { it.setContent { Column { BackgroundScreen(onApp = { pkg -> opened = pkg }, onWakeLocks = {}) } } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Example").performClick()
        assertEquals("com.ex.app", opened)
        scenario.onActivity { it.setContent { Column { BackgroundAppScreen(opened!!, onAdvanced = {}) } } }
        compose.onNodeWithText("允许自启动").performClick()
        compose.onNodeWithText("允许后台运行").performClick()
        compose.waitForIdle()
        scenario.close()
        val rule = BackgroundStore.settings(context.contentResolver.call(BackgroundStore.URI, "read", null, null))
            .rule("com.ex.app")
        assertTrue(rule.autostart())
        assertEquals(BackgroundPolicy.Mode.ALLOW, rule.mode())
    }
}
