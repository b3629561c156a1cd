package dev.local.sunwindowdemo.features.diagnostics

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.local.sunwindowdemo.openSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The Logs page's root recording through DiagnosticsRecordingService up to its
 * notification's stop, the module events it keeps and the zip export.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsRecordingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun notificationStopEndsTheRecordingStartedOnTheLogsPage() {
        // While this names the test's JVM, its su (src/test/bin/su) grants the root check and runs
        // the capture's script.
        val grant = File("target/su-grant").apply { writeText("${ProcessHandle.current().pid()}") }
        try {
            openSettings("Logs").use {
                compose.waitUntil(5_000) { compose.onAllNodes(hasText("开始记录") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("开始记录").performClick()
                compose.onNodeWithText("授权并开始").performClick()
                compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
                val service = Robolectric.buildService(DiagnosticsRecordingService::class.java, shadowOf(app).nextStartedService)
                    .create().startCommand(0, 1)
                waitForText("正在记录")

                shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent.send()
                service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
                // The capture returns once its script ended; the service then stops itself on the
                // main thread, and the system destroys it.
                compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); shadowOf(service.get()).isStoppedBySelf }
                service.destroy()
                waitForText("已停止")
                compose.onNodeWithText("手动停止", substring = true).assertExists()
            }
        } finally {
            grant.delete()
        }
    }

    @Test
    fun startWithoutRootShowsRootDenied() {
        // The capture's own script, run by a shell whose user is not root (uid 2000, Android's shell).
        val shell = ProcessBuilder("sh", "-c", "id() { echo 2000; }\n" + DiagnosticsCapture.script("2026-01-01 00:00:00.000")).start()
        val result = DiagnosticsCapture(shell, DiagnosticsCapture.MAX_BYTES, DiagnosticsCapture.MAX_DURATION_MS, 10_000)
            .run(File(app.filesDir, "raw.txt"), File(app.filesDir, "errors.txt"), 0)
        assertEquals("root_denied_or_unavailable", result)

        // The recording service hands the capture's result to the store; the Logs page shows it.
        DiagnosticsStore.connect(app)
        DiagnosticsStore.prepare()
        DiagnosticsStore.finished(result)
        openSettings("Logs").use { waitForText("Root 不可用或授权已失效，未获得完整日志") }
    }

    @Test
    fun eventsSentWhileRecordingAreExported() {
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
