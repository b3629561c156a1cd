package dev.local.sunwindowdemo.features.suggestions

import android.content.Context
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
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The suggestions page writes SuggestionStore, and SystemUI's "read" sees it. */
@RunWith(RobolectricTestRunner::class)
class SuggestionScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The sheets' sliders sit side by side; each is told apart by where its range starts. */
    private fun slide(from: Float, value: Float) = compose.onNode(SemanticsMatcher("slider from $from") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.start == from
    }).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun switchesAndSheetSlidersReachTheProvider() {
        openSettings("Suggestions").use {
            compose.onNodeWithText("启用快捷建议").performClick()
            compose.onNodeWithText("屏幕旋转").performScrollTo().performClick()
            compose.onNodeWithText("验证码填充").performScrollTo().performClick()
            slide(50f, 250f)
            Espresso.pressBack()
            compose.onNodeWithText("按钮显示").performScrollTo().performClick()
            slide(5f, 90f)
            slide(32f, 64f)
            compose.waitForIdle()
        }
        val read = ApplicationProvider.getApplicationContext<Context>().contentResolver.call(
            Uri.parse("content://" + SuggestionProvider.AUTHORITY), "read", null, null)!!
        assertTrue(read.getBoolean("enabled"))
        assertTrue(read.getBoolean("rotate"))
        assertFalse(read.getBoolean("torch"))
        assertEquals(250, read.getInt("delay"))
        assertEquals(90, read.getInt("duration"))
        assertEquals(64, read.getInt("size"))
    }
}
