package dev.local.sunwindowdemo.features.diagnostics

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job A13: the Logs page's root recording, the module events it keeps and the zip export. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsRecordingTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun startWithoutRootShowsRootDenied() {
        val app = compose.activity.applicationContext
        // The capture's own script, run by a shell whose user is not root (uid 2000, Android's shell).
        val shell = ProcessBuilder("sh", "-c", "id() { echo 2000; }\n" + DiagnosticsCapture.script("2026-01-01 00:00:00.000")).start()
        val result = DiagnosticsCapture(shell, DiagnosticsCapture.MAX_BYTES, DiagnosticsCapture.MAX_DURATION_MS, 10_000)
            .run(File(app.filesDir, "raw.txt"), File(app.filesDir, "errors.txt"), 0)
        assertEquals("root_denied_or_unavailable", result)

        // The recording service hands the capture's result to the store; the Logs page shows it.
        DiagnosticsStore.connect(app)
        DiagnosticsStore.prepare()
        DiagnosticsStore.finished(result)
        compose.activity.setContent { DiagnosticsScreen() }
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Root 不可用或授权已失效，未获得完整日志", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun eventsSentWhileRecordingAreExported() {
        val app = compose.activity.applicationContext
        val resolver = app.contentResolver
        // What the recording service does once root printed the capture's ready marker.
        DiagnosticsStore.connect(app)
        DiagnosticsStore.prepare()
        DiagnosticsStore.captureReady()
        assertTrue(resolver.call(Diagnostics.URI, "state", null, null)!!.getBoolean("recording"))

        // A batch as Diagnostics.event sends it; only whitelisted events are kept.
        resolver.call(Diagnostics.URI, "events", "app\tfan_shown\napp\tsome_text\n", null)
        DiagnosticsStore.stop()
        DiagnosticsStore.finished("user_stop")

        val document = Uri.parse("content://com.android.externalstorage.documents/document/diagnostics.zip")
        val zip = ByteArrayOutputStream()
        shadowOf(resolver).registerOutputStream(document, zip)
        DiagnosticsStore.export(app, document)
        val events = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { input ->
            generateSequence { input.nextEntry }.first { it.name == "module-events.tsv" }
            input.readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(events, events.matches(Regex("elapsed_ms\tsource\tevent\texception\n[0-9]+\tapp\tfan_shown\t\n")))
    }
}
