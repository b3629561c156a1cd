package dev.local.sunwindowdemo.features.shade

import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status bar and control center page writes ShadeStore, and SystemUI's read sees it. */
@RunWith(RobolectricTestRunner::class)
class ShadeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun switchAndSliderReachWhatSystemUiReads() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        openSettings("SystemControls").use {
            compose.onNodeWithText("横屏双栏").performScrollTo().performClick()
            // The offset slider is the only one whose range is -32..32.
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, -32f..32f, 0)))
                .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
            compose.waitForIdle()
            val read = context.contentResolver.call(Uri.parse("content://" + ShadeStore.AUTHORITY), "read", null, null)!!
            assertTrue(read.getBoolean("enabled"))
            assertEquals(12, read.getInt("statusBarOffset"))
        }
    }
}
