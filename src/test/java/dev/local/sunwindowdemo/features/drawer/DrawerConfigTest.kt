package dev.local.sunwindowdemo.features.drawer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.local.sunwindowdemo.LocalTmpFiles
import dev.local.sunwindowdemo.navigation.DrawerSettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job A5: the desktop page writes drawer.conf, and DrawerConfig.read (DrawerModule's parser) sees it. */
@RunWith(RobolectricTestRunner::class)
class DrawerConfigTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = LocalTmpFiles("drawer.conf")

    @Test
    fun switchReachesTheModule() {
        compose.activity.setContent { DrawerSettingsScreen() }
        compose.onNodeWithText("关闭抽屉模式").performClick()
        compose.waitForIdle()
        assertFalse(DrawerConfig.read().enabled)
    }

    @Test
    fun longEditKeepsTheShownDrawerMode() {
        // Without a file the page shows what the modules do, and writing another key keeps it.
        compose.activity.setContent { DrawerSettingsScreen() }
        compose.onNodeWithText("关闭抽屉模式").assertIsOn()
        compose.onNodeWithText("长按编辑").performClick()
        compose.onNodeWithText("长按编辑").assertIsOff()
        assertTrue(DrawerConfig.read().enabled)
    }

    @Test
    fun readRules() {
        File(DrawerConfig.CONF).writeText(" columns = 1\nrows=x\nrows=6\nenabled=yes\n")
        val c = DrawerConfig.read()
        assertEquals(listOf(4, 6, false), listOf(c.columns, c.rows, c.enabled))
    }
}
