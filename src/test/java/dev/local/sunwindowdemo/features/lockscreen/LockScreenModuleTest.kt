package dev.local.sunwindowdemo.features.lockscreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.navigation.LockScreenSettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job A5: the lock-screen page writes lockscreen.conf, and LockScreenModule's read takes it. */
@RunWith(RobolectricTestRunner::class)
class LockScreenModuleTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = LocalTmpFiles("lockscreen.conf")

    @Test
    fun switchesReachTheModule() {
        compose.activity.setContent { LockScreenSettingsScreen() }
        compose.onNodeWithText("覆盖系统触发方式").performClick()
        compose.onNodeWithText("长按触发（关闭则点一下直接开）").performClick()
        compose.waitForIdle()
        val module = LockScreenModule()
        LockScreenModule::class.java.getDeclaredMethod("loadConf").apply { isAccessible = true }.invoke(module)
        val fields = listOf("enabled", "longPress").map {
            LockScreenModule::class.java.getDeclaredField(it).apply { isAccessible = true }.get(module)
        }
        assertEquals(listOf(true, false), fields)
    }
}
