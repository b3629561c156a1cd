package dev.local.sunwindowdemo.features.callblocking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Harassment leads to Calls, where a SIM 1 pattern is added and strangers are rejected;
 * Records is then cleared.
 */
@RunWith(RobolectricTestRunner::class)
class CallBlockingScreenTest {
  @get:Rule val compose = createEmptyComposeRule()
  private val context = ApplicationProvider.getApplicationContext<Application>()

  @Test
  fun patternStrangersAndClearedRecords() {
    CallBlockingStore.recordBlocked(context, Bundle().apply { putString("number", "13900000000") })
    openSettings("Harassment").use { compose.onNodeWithText("来电拦截").performClick() }
    ActivityScenario.launch<Activity>(shadowOf(context).nextStartedActivity).use {
      compose.onAllNodesWithText("添加号码规则")[0].performScrollTo().performClick()
      compose.onNode(hasSetTextAction()).performTextInput("+86 138*")
      compose.onNodeWithText("保存").performClick()
      compose.onAllNodesWithText("拦截陌生号码")[0].performScrollTo().performClick()
      compose.onNodeWithText("拦截记录").performScrollTo().performClick()
    }
    val config = CallBlockingStore.readConfig(context)
    assertArrayEquals(arrayOf("138*"), config.getStringArray("sim1_patterns"))
    assertTrue(config.getBoolean("sim1_reject_strangers"))
    val records = shadowOf(context).nextStartedActivity
    assertEquals("Records", records.getStringExtra("settingsPage"))
    ActivityScenario.launch<Activity>(records).use {
      compose.onNodeWithText("清空记录").performClick()
      compose.onNodeWithText("清空").performClick()
      compose.onNodeWithText("暂无拦截记录").assertExists()
    }
    assertTrue(CallBlockingStore.readRecords(context).isEmpty())
  }
}
