package dev.local.sunwindowdemo.features.smsblocking

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.BlockChecker
import com.android.internal.telephony.InboundSmsHandler
import com.android.internal.telephony.InboundSmsTracker
import com.android.internal.telephony.gsm.GsmInboundSmsHandler
import dev.local.sunwindowdemo.ServerFeaturesTest
import dev.local.sunwindowdemo.openSettings
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * A sender rule set on the Sms page reaches SmsBlockingModule in com.android.phone, which
 * blocks a message played through InboundSmsHandler.processMessagePart; SmsRecords shows it.
 */
@RunWith(RobolectricTestRunner::class)
class SmsBlockingModuleTest {
  @get:Rule val compose = createEmptyComposeRule()
  private val context = ApplicationProvider.getApplicationContext<Application>()
  private val handler = InboundSmsHandler::class.java
  private val part = method("processMessagePart", InboundSmsTracker::class.java)
  private val filter = method("filterSms", Array<ByteArray>::class.java, Int::class.java, InboundSmsTracker::class.java,
    Class.forName(handler.name + "\$SmsBroadcastReceiver"), Boolean::class.java, Boolean::class.java)
  private val rawDelete = method("deleteFromRawTable", String::class.java, Array<String>::class.java, Int::class.java)
  private val status = BlockChecker::class.java.getDeclaredMethod("getBlockStatus", Context::class.java, String::class.java, Bundle::class.java)
  private val resolverDelete = ContentResolver::class.java.getDeclaredMethod("delete", Uri::class.java, String::class.java, Array<String>::class.java)

  @Test
  fun senderRuleBlocksTheMessageAndRecordsIt() {
    shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
      SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("卡一").buildSubscriptionInfo())
    openSettings("Sms").use {
      compose.onNodeWithText("启用短信拦截").performClick()
      compose.onAllNodesWithText("添加号码或发送方规则")[0].performScrollTo().performClick()
      compose.onNode(hasSetTextAction()).performTextInput("1069 0000")
      compose.onNodeWithText("保存").performClick()

      val module = SmsBlockingModule()
      Hooks.reset()
      ModuleLoader.startApp(listOf(module), PHONE, PHONE, javaClass.classLoader)
      val phone = phoneHandler()
      // The phone's handler connects to the app's rules at its first message (at boot the module's
      // hook on its constructor does), which another sender sends; the rules load on the worker.
      assertEquals(true, Hooks.invoke(part, phone, sms("10086")))
      compose.waitUntil(5_000) { module.logLines().any { "SMS_BLOCKING_CONFIG " in it && "enabled=true" in it } }
      assertEquals(false, Hooks.invoke(part, phone, sms("10690000")))
      compose.waitUntil(5_000) { SmsBlockingStore.readRecords(context).isNotEmpty() }
      compose.onNodeWithText("拦截记录").performScrollTo().performClick()
    }
    val records = shadowOf(context).nextStartedActivity
    assertEquals("SmsRecords", records.getStringExtra("settingsPage"))
    ActivityScenario.launch<Activity>(records).use {
      compose.onNodeWithText("10690000").assertExists()
      compose.onNodeWithText("卡一 · 匹配规则 10690000", substring = true).assertExists()
    }
  }

  private fun method(name: String, vararg types: Class<*>) = handler.getDeclaredMethod(name, *types)

  private fun sms(sender: String) = InboundSmsTracker(context, null, 0L, -1, false, false, sender, sender, null, false, 3, 0)

  /**
   * The phone's GSM handler, made without its constructor and holding its context and resolver.
   * Its own work on a part is stood in below the module's hooks: the part asks the platform's
   * BlockChecker (which finds no blocked-number list here), no filter takes the message, and a
   * blocked message's raw rows are deleted permanently through the handler's resolver.
   */
  private fun phoneHandler(): InboundSmsHandler {
    val phone: InboundSmsHandler = ServerFeaturesTest.allocate(GsmInboundSmsHandler::class.java)
    val resolver = context.contentResolver
    for ((field, value) in listOf("mContext" to context, "mResolver" to resolver))
      handler.getDeclaredField(field).apply { isAccessible = true }.set(phone, value)
    val permanent = handler.getDeclaredField("sRawUriPermanentDelete").apply { isAccessible = true }.get(null)
    val platform = object : XposedModule() {}
    platform.hook(part).setPriority(0).intercept {
      val tracker = it.getArg(0) as InboundSmsTracker
      val block = Hooks.invoke(status, null, context, tracker.displayAddress, null) != 0
      if (Hooks.invoke(filter, phone, arrayOf(tracker.pdu), -1, tracker, null, true, block) == false && block) {
        Hooks.invoke(rawDelete, phone, tracker.deleteWhere, tracker.deleteWhereArgs, 1)
        false
      } else true
    }
    platform.hook(filter).setPriority(0).intercept { false }
    platform.hook(rawDelete).setPriority(0).intercept {
      Hooks.invoke(resolverDelete, resolver, permanent, it.getArg(0), it.getArg(1))
    }
    return phone
  }

  private companion object {
    const val PHONE = "com.android.phone"
  }
}
