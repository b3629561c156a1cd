package dev.local.sunwindowdemo.features.gamemode

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.features.barrage.BarrageScreen
import dev.local.sunwindowdemo.features.barrage.BarrageStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job A6: a game added, a quick app moved and a barrage colour picked on their pages are stored and shown again. */
@RunWith(RobolectricTestRunner::class)
class GameModeScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun addedGameIsStoredAndShownOn() {
        val context = compose.activity
        context.setContent { GameModeScreen(listOf(LaunchableApp("com.example.game", "Game")), loaded = true) }
        // The list below the header is built once its sections are ready.
        compose.waitUntil(5_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Game")) }.isSuccess
        }
        compose.onNodeWithText("Game").performClick()
        compose.waitForIdle()
        assertEquals(listOf("com.example.game"), GameModeStore.read(context).getStringArrayList("apps"))
        compose.onNodeWithContentDescription("Game").assertIsOn()
    }

    @Test
    fun quickAppDraggedOneCellRightSwapsTheStoredOrder() {
        val context = compose.activity
        GameModeStore.quickApp(context, "com.example.a", true)
        GameModeStore.quickApp(context, "com.example.b", true)
        context.setContent {
            GameQuickScreen(listOf(LaunchableApp("com.example.a", "Alpha"), LaunchableApp("com.example.b", "Beta")), loaded = true)
        }
        compose.onNodeWithText("Alpha").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveBy(Offset(width / 2f, 0f))
            moveBy(Offset(width / 2f, 0f))
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf("com.example.b", "com.example.a"), GameModeStore.read(context).getStringArrayList("quick_apps"))
    }

    @Test
    fun pickedBarrageColourIsStoredAndSelected() {
        val context = compose.activity
        context.setContent { BarrageScreen() }
        compose.onNodeWithContentDescription("黄色").performClick()
        compose.waitForIdle()
        assertEquals(0xFFFFE082.toInt(), BarrageStore.read(context).getInt("color"))
        compose.onNodeWithContentDescription("黄色").assertIsSelected()
    }
}
