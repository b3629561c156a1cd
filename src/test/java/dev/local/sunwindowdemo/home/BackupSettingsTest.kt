package dev.local.sunwindowdemo.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.features.shade.ShadeStore
import dev.local.sunwindowdemo.openSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** About's backup rows export the settings to a picked document and restore them from one. */
@RunWith(RobolectricTestRunner::class)
class BackupSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var activity: Activity

    private val document = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")

    /** Answers the document picker the row opened with the chosen document. */
    private fun pick() {
        compose.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(document))
        compose.waitForIdle()
    }

    /** The file work runs on the IO dispatcher; the message shows once it is done. */
    private fun awaitMessage(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun restore(bytes: ByteArray) {
        shadowOf(activity.contentResolver).registerInputStream(document, ByteArrayInputStream(bytes))
        compose.onNodeWithText("恢复备份").performScrollTo().performClick()
        pick()
    }

    @Test
    fun exportedSettingComesBackOnRestore() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The window page writes "enabled" when the settings are first set up.
        app.getSharedPreferences("corner", 0).edit().putBoolean("enabled", false).commit()
        ShadeStore.setOffset(app, 12)
        openSettings("About").use { it.onActivity { opened -> activity = opened
            val exported = ByteArrayOutputStream()
            shadowOf(app.contentResolver).registerOutputStream(document, exported)
            compose.onNodeWithText("导出备份").performScrollTo().performClick()
            pick()
            awaitMessage("备份已导出")

            ShadeStore.setOffset(app, -8)
            restore(exported.toByteArray())
            awaitMessage("覆盖并恢复")
            compose.onNodeWithText("覆盖并恢复").performClick()
            awaitMessage("设置已恢复")
            assertEquals(12, ShadeStore.offset(app))

            restore(exported.toString(Charsets.UTF_8).replace("\"dev.nativecomplements.module\"", "\"com.example.other\"").toByteArray())
            awaitMessage("无法恢复")
        } }
    }
}
