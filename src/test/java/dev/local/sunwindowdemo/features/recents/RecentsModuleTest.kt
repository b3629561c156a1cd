package dev.local.sunwindowdemo.features.recents

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.openSettings
import io.github.libxposed.api.ModuleLoader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Recents page writes recents.conf, and RecentsModule reads it as it loads into the Pixel launcher. */
@RunWith(RobolectricTestRunner::class)
class RecentsModuleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = LocalTmpFiles("recents.conf")

    @Test
    fun keepNativeReachesTheModule() {
        openSettings("Recents").use {
            compose.onNodeWithText("保留系统清除按钮").performClick()
            compose.waitForIdle()
        }
        val module = RecentsModule()
        val launcher = "com.google.android.apps.nexuslauncher"
        ModuleLoader.startApp(listOf(module), launcher, launcher, javaClass.classLoader)
        // The fields the frame loop works from (private).
        val held = listOf("keepNative", "moduleEnabled", "bottomMarginDp")
            .map { RecentsModule::class.java.getDeclaredField(it).apply { isAccessible = true }.get(module) }
        assertEquals(listOf(true, true, 150f), held)
    }
}
