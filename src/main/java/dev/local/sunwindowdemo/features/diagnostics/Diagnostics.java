/*
 * The client side of diagnostics, used by the app and by every hooked process. initialize asks
 * DiagnosticsProvider for its state, which also marks the process as seen, and follows later
 * changes through URI, which DiagnosticsStore notifies. event queues an event only while the
 * provider reports that diagnostics are recording; queued events are sent to the provider's
 * "events" method in one batch, one "<source>\t<event>" line each, on a worker thread. Nothing
 * here throws to the caller: a missing or refusing provider just means no recording.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Diagnostics {
    public static final Uri URI = Uri.parse("content://" + ModuleIdentity.CURRENT.authority("diagnostics"));

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "diagnostics-events");
        thread.setDaemon(true);
        return thread;
    });
    private static final StringBuilder PENDING = new StringBuilder();
    private static volatile boolean recording;
    private static boolean observing;

    private Diagnostics() {}

    private static Context application(Context context) {
        Context application = context.getApplicationContext();
        return application == null ? context : application;
    }

    public static void initialize(Context context, String source) {
        try {
            Context target = application(context);
            synchronized (Diagnostics.class) {
                if (!observing) {
                    target.getContentResolver().registerContentObserver(URI, false,
                            new ContentObserver(null) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    WORKER.execute(() -> refresh(target));
                                }
                            });
                    observing = true;
                }
            }
            WORKER.execute(() -> refresh(target));
        } catch (RuntimeException ignored) {
            // Without the provider there is nothing to record into.
        }
    }

    private static void refresh(Context context) {
        try {
            Bundle state = context.getContentResolver().call(URI, "state", null, null);
            recording = state != null && state.getBoolean("recording");
        } catch (RuntimeException unavailable) {
            recording = false;
        }
    }

    public static void event(Context context, String source, String event) {
        if (!recording) return;
        try {
            Context target = application(context);
            synchronized (PENDING) {
                PENDING.append(source).append('\t').append(event).append('\n');
            }
            WORKER.execute(() -> flush(target));
        } catch (RuntimeException ignored) {
            // Events are best effort.
        }
    }

    private static void flush(Context context) {
        String batch;
        synchronized (PENDING) {
            if (PENDING.length() == 0) return;
            batch = PENDING.toString();
            PENDING.setLength(0);
        }
        try {
            context.getContentResolver().call(URI, "events", batch, null);
        } catch (RuntimeException ignored) {
            // Dropped when the provider is gone or refuses the caller.
        }
    }
}
