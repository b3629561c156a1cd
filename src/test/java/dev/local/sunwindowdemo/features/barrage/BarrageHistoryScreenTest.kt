package dev.local.sunwindowdemo.features.barrage

import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The barrage history page lists a stored message and clears the history. */
@RunWith(RobolectricTestRunner::class)
class BarrageHistoryScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun listsStoredMessageAndClears() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        BarrageStore.addHistory(context, Bundle().apply {
            putString("package", "com.example.chat")
            putString("app", "Chat")
            putString("source", "Ann")
            putString("text", "hello")
        })
        openSettings("BarrageHistory").use {
            compose.onNodeWithText("Chat").assertExists()
            compose.onNodeWithText("清空记录").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("暂无弹幕记录").assertExists()
        }
        assertEquals(0, BarrageStore.historyCount(context))
    }
}
