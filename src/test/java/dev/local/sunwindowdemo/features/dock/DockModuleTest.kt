package dev.local.sunwindowdemo.features.dock

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.navigation.DockSettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job A5: the Dock page writes dock.conf, and DockModule's per-draw read sees it. */
@RunWith(RobolectricTestRunner::class)
class DockModuleTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = LocalTmpFiles("dock.conf")

    private val module = DockModule()

    /** Runs the module's loadConf and returns its fields (private: the hook reads them on a draw). */
    private fun read(vararg names: String): List<Any?> {
        DockModule::class.java.getDeclaredMethod("loadConf").apply { isAccessible = true }.invoke(module)
        return names.map { DockModule::class.java.getDeclaredField(it).apply { isAccessible = true }.get(module) }
    }

    @Test
    fun enableAndColourReachTheModule() {
        compose.activity.setContent { DockSettingsScreen() }
        compose.onNodeWithText("启用 Dock 栏").performClick()
        compose.onNodeWithText("白").performScrollTo().performClick()
        compose.waitForIdle()
        // The page starts from DockModule's own defaults: 20% opacity (0x33) and a 0.34 height.
        assertEquals(listOf(true, 0x33FFFFFF, 0.34f, 40f), read("dockEnable", "dockColor", "dockHeightRatio", "dockRadius"))
    }

    @Test
    fun colourAndRatioParsing() {
        File(DockModule.CONF).writeText("dockColor=FF102030\ndockHeightRatio=0.5\ndockBlur=false\n")
        assertEquals(listOf(0xFF102030.toInt(), 0.5f, false), read("dockColor", "dockHeightRatio", "dockBlur"))
        // A 0x prefix and an unparsable ratio keep the last values; a missing switch returns to its default.
        File(DockModule.CONF).writeText("dockColor=0x80FFFFFF\ndockHeightRatio=abc\n")
        assertEquals(listOf(0xFF102030.toInt(), 0.5f, true), read("dockColor", "dockHeightRatio", "dockBlur"))
    }
}
