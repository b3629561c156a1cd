/*
 * Sends a status bundle of key/value pairs to a content provider method on one background thread
 * and merges a burst of updates into a single send. update stores changed values even before
 * connect. connect's own version update then schedules the first send, which carries everything
 * stored so far.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RotationDiagnostics {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Bundle state = new Bundle();
    private static Context context;
    private static boolean queued;

    static synchronized void connect(Context c) { context = c.getApplicationContext(); update("version", "1.2fix"); }

    static synchronized void update(String key, String value) {
        // Null and unchanged values are ignored, so they schedule no send.
        if (value == null || value.equals(state.getString(key))) return;
        state.putString(key, value);
        if (context == null || queued) return;
        queued = true;
        worker.execute(() -> {
            Bundle snapshot; Context c;
            // queued is cleared under the same lock as the snapshot, so a value stored after the
            // copy schedules another send; provider errors are dropped without a retry.
            synchronized (RotationDiagnostics.class) { snapshot = new Bundle(state); c = context; queued = false; }
            try { c.getContentResolver().call(Uri.parse("content://dev.nativecomplements.module.suggestions"),
                    "rotation_status", null, snapshot); } catch (RuntimeException ignored) { }
        });
    }
}
