package dev.local.sunwindowdemo.features.dock

import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.android.launcher3.Hotseat
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.openSettings
import io.github.libxposed.api.Hooks
import io.github.libxposed.api.ModuleLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Dock page writes dock.conf, and DockModule reads it as it loads into the Pixel launcher. */
@RunWith(RobolectricTestRunner::class)
class DockModuleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = LocalTmpFiles("dock.conf")

    @Test
    fun enableAndColourReachTheModule() {
        openSettings("Dock").use {
            compose.onNodeWithText("启用 Dock 栏").performClick()
            compose.onNodeWithText("白").performScrollTo().performClick()
            compose.waitForIdle()
        }
        val module = DockModule()
        val launcher = "com.google.android.apps.nexuslauncher"
        ModuleLoader.startApp(listOf(module), launcher, launcher, javaClass.classLoader)
        // The fields the Hotseat draw hook paints from (private). The page starts from DockModule's
        // own defaults: 20% opacity (0x33) and a 0.34 height.
        val held = listOf("dockEnable", "dockColor", "dockHeightRatio", "dockRadius")
            .map { DockModule::class.java.getDeclaredField(it).apply { isAccessible = true }.get(module) }
        assertEquals(listOf(true, 0x33FFFFFF, 0.34f, 40f), held)
        // The dock is painted from the Hotseat's own protected dispatchDraw.
        assertTrue(Hooks.isHooked(Hotseat::class.java.getDeclaredMethod("dispatchDraw", Canvas::class.java)))
    }
}
