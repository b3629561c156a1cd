package dev.local.sunwindowdemo.features.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job A13: the Logs page's root recording, its module events and the zip export. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRecordingTest {
    @Test
    public void startWithoutRootEndsInRootDenied() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The capture's own script, run by a shell whose user is not root (uid 2000, Android's shell).
        Process shell = new ProcessBuilder("sh", "-c",
                "id() { echo 2000; }\n" + DiagnosticsCapture.script("2026-01-01 00:00:00.000")).start();
        String result = new DiagnosticsCapture(shell, DiagnosticsCapture.MAX_BYTES,
                DiagnosticsCapture.MAX_DURATION_MS, 10_000).run(
                new File(app.getFilesDir(), "raw.txt"), new File(app.getFilesDir(), "errors.txt"), 0);
        assertEquals("root_denied_or_unavailable", result);

        // The service reports the capture's result to the store, and the Logs page shows it.
        DiagnosticsStore.connect(app);
        DiagnosticsStore.prepare();
        DiagnosticsStore.finished(result);
        assertTrue(DiagnosticsScreenKt.diagnosticsStatusText(DiagnosticsStore.state()).endsWith("\nRoot 不可用或授权已失效，未获得完整日志"));
    }

    @Test
    public void eventsSentWhileRecordingAreExported() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ContentResolver resolver = app.getContentResolver();
        // What the recording service does once root printed the capture's ready marker.
        DiagnosticsStore.connect(app);
        DiagnosticsStore.prepare();
        DiagnosticsStore.captureReady();
        assertTrue(resolver.call(Diagnostics.URI, "state", null, null).getBoolean("recording"));

        resolver.call(Diagnostics.URI, "events", "app\tfan_shown\napp\tsome_text\n", null);
        DiagnosticsStore.stop();
        DiagnosticsStore.finished("user_stop");

        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/diagnostics.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(document, zip);
        DiagnosticsStore.export(app, document);
        String events = entry(zip.toByteArray(), "module-events.tsv");
        assertTrue(events, events.matches("elapsed_ms\tsource\tevent\texception\n[0-9]+\tapp\tfan_shown\t\n"));
        assertFalse(events.contains("some_text"));
    }

    private static String entry(byte[] zip, String name) throws Exception {
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no " + name);
    }
}
