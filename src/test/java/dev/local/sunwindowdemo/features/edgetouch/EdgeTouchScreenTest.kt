package dev.local.sunwindowdemo.features.edgetouch

import android.content.Context
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The edge touch page writes EdgeTouchStore, and SystemUI's "read" sees it. */
@RunWith(RobolectricTestRunner::class)
class EdgeTouchScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun read() = ApplicationProvider.getApplicationContext<Context>().contentResolver.call(
        Uri.parse("content://" + EdgeTouchStore.AUTHORITY), "read", null, null)!!

    @Test
    fun switchAndLeftWidthReachTheProvider() {
        openSettings("EdgeTouch").use {
            compose.onNodeWithText("开启边缘防误触").performClick()
            compose.onNodeWithText("左侧宽度").onSiblings()
                .filterToOne(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
            compose.waitForIdle()
        }
        assertTrue(read().getBoolean("enabled"))
        assertEquals(20, read().getInt("left_width_dp"))
    }
}
