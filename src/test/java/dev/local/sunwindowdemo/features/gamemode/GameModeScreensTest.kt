package dev.local.sunwindowdemo.features.gamemode

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.addLauncherApp
import dev.local.sunwindowdemo.features.barrage.BarrageStore
import dev.local.sunwindowdemo.openSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A game added, a quick app moved and a barrage colour picked on their pages are stored and shown again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo's label trim measures glyphs
class GameModeScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun addedGameIsStoredAndShownOn() {
        addLauncherApp("com.example.game", "Game")
        openSettings("GameMode").use {
            // The list below the header is built once the app catalog and its sections are ready.
            compose.waitUntil(5_000) {
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Game")) }.isSuccess
            }
            compose.onNodeWithText("Game").performClick()
            compose.waitForIdle()
            assertEquals(listOf("com.example.game"), GameModeStore.read(context).getStringArrayList("apps"))
            compose.onNodeWithContentDescription("Game").assertIsOn()
        }
    }

    @Test
    fun quickAppDraggedOneCellRightSwapsTheStoredOrder() {
        addLauncherApp("com.example.a", "Alpha")
        addLauncherApp("com.example.b", "Beta")
        GameModeStore.quickApp(context, "com.example.a", true)
        GameModeStore.quickApp(context, "com.example.b", true)
        openSettings("GameQuick").use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Alpha").performTouchInput {
                down(center)
                advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                moveBy(Offset(width / 2f, 0f))
                moveBy(Offset(width / 2f, 0f))
                up()
            }
            compose.waitForIdle()
        }
        assertEquals(listOf("com.example.b", "com.example.a"), GameModeStore.read(context).getStringArrayList("quick_apps"))
    }

    @Test
    fun pickedBarrageColourIsStoredAndSelected() {
        openSettings("Barrage").use {
            compose.onNodeWithContentDescription("黄色").performClick()
            compose.waitForIdle()
            assertEquals(0xFFFFE082.toInt(), BarrageStore.read(context).getInt("color"))
            compose.onNodeWithContentDescription("黄色").assertIsSelected()
        }
    }
}
