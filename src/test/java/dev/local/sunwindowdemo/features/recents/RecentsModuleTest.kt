package dev.local.sunwindowdemo.features.recents

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.navigation.RecentsSettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job A5: the Recents page writes recents.conf, and RecentsModule's per-frame read takes it. */
@RunWith(RobolectricTestRunner::class)
class RecentsModuleTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = LocalTmpFiles("recents.conf")

    private val module = RecentsModule()

    /** Runs the module's loadConf and returns its fields (private: the frame loop reads them). */
    private fun read(vararg names: String): List<Any?> {
        RecentsModule::class.java.getDeclaredMethod("loadConf").apply { isAccessible = true }.invoke(module)
        return names.map { RecentsModule::class.java.getDeclaredField(it).apply { isAccessible = true }.get(module) }
    }

    @Test
    fun keepNativeReachesTheModule() {
        compose.activity.setContent { RecentsSettingsScreen() }
        compose.onNodeWithText("保留系统清除按钮").performClick()
        compose.waitForIdle()
        assertEquals(listOf(true, true, 150f), read("keepNative", "moduleEnabled", "bottomMarginDp"))
    }

    @Test
    fun fewerThanFourKeysAreNotApplied() {
        // The empty value and the comment don't count: three keys.
        val conf = File(RecentsModule.CONF)
        conf.writeText("enabled=false\nuseNative=true\nbuttonText=\n# note=1\nbottomMargin=90\n")
        assertEquals(listOf(true, false, 150f), read("moduleEnabled", "keepNative", "bottomMarginDp"))
        conf.appendText("unknown=1\n")
        assertEquals(listOf(false, true, 90f, "全部清除"), read("moduleEnabled", "keepNative", "bottomMarginDp", "buttonText"))
    }
}
