package dev.local.sunwindowdemo.features.lockscreen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.openSettings
import io.github.libxposed.api.ModuleLoader
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock-screen page writes lockscreen.conf, and LockScreenModule reads it as it loads into SystemUI. */
@RunWith(RobolectricTestRunner::class)
class LockScreenModuleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = LocalTmpFiles("lockscreen.conf")

    @Test
    fun switchesReachTheModule() {
        openSettings("LockScreen").use {
            compose.onNodeWithText("覆盖系统触发方式").performClick()
            compose.onNodeWithText("长按触发（关闭则点一下直接开）").performClick()
            compose.waitForIdle()
        }
        val module = LockScreenModule()
        ModuleLoader.startApp(listOf(module), "com.android.systemui", "com.android.systemui", javaClass.classLoader)
        assertTrue(module.logLines().toString(), "I/AmadeusLockScreen: CONF enabled=true longPress=false" in module.logLines())
    }
}
