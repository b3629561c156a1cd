/*
 * The launcher start shows Home; a row opens its page in SettingsActivity through the page
 * extra, and the About page it shows reveals the developer tools after seven taps on the version.
 */
package dev.local.sunwindowdemo

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun launcherStartShowsHomeAndAboutOpensInSettings() {
        var opened: Intent? = null
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).use { home ->
            compose.onNodeWithText("类原生补全计划").assertIsDisplayed()
            compose.onNodeWithText("关于").performScrollTo().performClick()
            home.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals(SettingsActivity::class.java.name, opened!!.component!!.className)
        assertEquals("About", opened!!.getStringExtra(MainActivity.PAGE_EXTRA))
        ActivityScenario.launch<SettingsActivity>(opened).use {
            repeat(7) { compose.onNodeWithText("版本 1.2fix").performClick() }
            compose.onNodeWithText("开发者工具").performScrollTo().assertIsDisplayed()
        }
    }

    @Test
    fun recoverAsksTheBackendToRestoreAndOldPageNamesOpenTheirPages() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).setAction("recover")).use {
            val ops = shadowOf(context as android.app.Application).broadcastIntents
                .filter { it.action == Wire.PKG + ".COMMAND" }.map { it.getStringExtra("op") }
            assertTrue(ops.toString(), "RESTORE" in ops)
        }
        for ((name, title) in listOf("Tombstone" to "后台管理", "GameApps" to "游戏模式", "Nowhere" to "类原生补全计划")) {
            ActivityScenario.launch<SettingsActivity>(
                Intent(context, SettingsActivity::class.java).putExtra(MainActivity.PAGE_EXTRA, name)
            ).use { compose.onNodeWithText(title).assertIsDisplayed() }
        }
    }
}
