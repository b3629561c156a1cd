package dev.local.sunwindowdemo.features.suggestions

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.espresso.Espresso
import dev.local.sunwindowdemo.WindowController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job A7: the suggestions page writes SuggestionStore, and SystemUI's "read" sees it. */
@RunWith(RobolectricTestRunner::class)
class SuggestionScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The sheets' sliders sit side by side; each is told apart by where its range starts. */
    private fun slide(from: Float, value: Float) = compose.onNode(SemanticsMatcher("slider from $from") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.start == from
    }).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun switchesAndSheetSlidersReachTheProvider() {
        // As ModuleApp's ScrollPage holds it.
        compose.activity.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) { SuggestionScreen(WindowController(compose.activity)) {} }
        }
        compose.onNodeWithText("启用快捷建议").performClick()
        compose.onNodeWithText("屏幕旋转").performScrollTo().performClick()
        compose.onNodeWithText("验证码填充").performScrollTo().performClick()
        slide(50f, 250f)
        Espresso.pressBack()
        compose.onNodeWithText("按钮显示").performScrollTo().performClick()
        slide(5f, 90f)
        slide(32f, 64f)
        compose.waitForIdle()

        val read = compose.activity.contentResolver.call(
            Uri.parse("content://" + SuggestionProvider.AUTHORITY), "read", null, null)!!
        assertTrue(read.getBoolean("enabled"))
        assertTrue(read.getBoolean("rotate"))
        assertFalse(read.getBoolean("torch"))
        assertEquals(250, read.getInt("delay"))
        assertEquals(90, read.getInt("duration"))
        assertEquals(64, read.getInt("size"))
    }
}
