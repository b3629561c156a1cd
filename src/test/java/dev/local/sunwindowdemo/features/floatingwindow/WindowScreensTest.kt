package dev.local.sunwindowdemo.features.floatingwindow

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.DiagnosticActivity
import dev.local.sunwindowdemo.core.ModuleIdentity
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The floating-window pages store their settings, and ConfigProvider's read (SystemUI's source) returns them. */
@RunWith(RobolectricTestRunner::class)
class WindowScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun read() = context.contentResolver.call(
        Uri.parse("content://" + ModuleIdentity.CURRENT.authority("settings")), "read", null, null)!!

    @Test
    fun gestureToggleAndSliderReachTheProvider() {
        openSettings("Gestures").use {
            compose.onNodeWithText("菜单背景模糊").performScrollTo().performClick()
            // The fan count slider (扇区快捷项数量) is the page's only one ranging 1..5.
            compose.onNode(SemanticsMatcher("fan count slider") {
                it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 1f..5f
            }).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            compose.waitForIdle()
            assertTrue(read().getBoolean("menuBlur"))
            assertEquals(2, read().getInt("fanCount"))
        }
    }

    @Test
    fun enablingWithoutFreeformSettingAsksForItAndSavesNothing() {
        openSettings("Window").use {
            compose.onNodeWithText("启用小窗").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("需要 Freeform 能力").assertExists()
            compose.onNodeWithText("adb shell settings put global enable_freeform_support 1", substring = true).assertExists()
            assertFalse(read().getBoolean("enabled"))
        }
    }

    @Test
    fun diagnosticsPageOpensDiagnosticActivityUnderItsToken() {
        openSettings("Diagnostics").use { scenario ->
            compose.onNodeWithText("触摸与键盘诊断").performScrollTo().performClick()
            compose.waitForIdle()
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            assertEquals(DiagnosticActivity::class.java.name, started!!.component!!.className)
            ActivityScenario.launch<DiagnosticActivity>(started).use { assertEquals(Lifecycle.State.RESUMED, it.state) }
            val forged = Intent(context, DiagnosticActivity::class.java).setIdentifier("forged")
            ActivityScenario.launch<DiagnosticActivity>(forged).use { assertEquals(Lifecycle.State.DESTROYED, it.state) }
        }
    }
}
