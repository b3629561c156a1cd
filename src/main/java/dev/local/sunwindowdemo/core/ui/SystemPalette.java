/*
 * Watches the fifteen system accent and neutral palette colors and runs a callback when any of
 * them change. A snapshot is taken at construction. After that, configuration changes and
 * overlay-changed broadcasts for the "android" package schedule rereads on the main thread. Each
 * reread compares with the last snapshot and calls `changed` only on a difference. `close` cancels
 * pending rereads and unregisters both listeners.
 */
package dev.local.sunwindowdemo.core.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import java.util.Arrays;

public final class SystemPalette implements AutoCloseable {
    private static final String OVERLAY_CHANGED =
            "android.intent.action.OVERLAY_CHANGED";
    private static final int[] COLORS = {
            android.R.color.system_accent1_100,
            android.R.color.system_accent1_500,
            android.R.color.system_accent1_800,
            android.R.color.system_accent2_100,
            android.R.color.system_accent2_500,
            android.R.color.system_accent2_800,
            android.R.color.system_accent3_100,
            android.R.color.system_accent3_500,
            android.R.color.system_accent3_800,
            android.R.color.system_neutral1_100,
            android.R.color.system_neutral1_500,
            android.R.color.system_neutral1_800,
            android.R.color.system_neutral2_100,
            android.R.color.system_neutral2_500,
            android.R.color.system_neutral2_800
    };

    private final Context resourcesContext;
    /**
     * Listeners are registered on the application context when there is one, while colors are
     * always read from the context passed in.
     */
    private final Context callbacksContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable changed;
    private final Runnable refresh = this::read;
    private final ComponentCallbacks configuration = new ComponentCallbacks() {
        @Override public void onConfigurationChanged(Configuration unused) { recheck(); }
        @Override public void onLowMemory() {}
    };
    private final BroadcastReceiver overlays = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) {
            // Rechecks action, data and package even though the filter already limits them, so
            // only a change to the "android" package triggers a reread.
            if (OVERLAY_CHANGED.equals(intent.getAction())
                    && intent.getData() != null
                    && "android".equals(intent.getData().getSchemeSpecificPart()))
                recheck();
        }
    };
    /**
     * The last snapshot, in the same order as COLORS, compared against each new read.
     */
    private int[] palette;
    private boolean receiving;
    private boolean closed;

    public SystemPalette(Context context, Runnable changed) {
        this.resourcesContext = context;
        Context application = context.getApplicationContext();
        this.callbacksContext = application != null ? application : context;
        this.changed = changed;
        palette = snapshot();
        callbacksContext.registerComponentCallbacks(configuration);
        IntentFilter filter = new IntentFilter(OVERLAY_CHANGED);
        filter.addDataScheme("package");
        filter.addDataSchemeSpecificPart("android", PatternMatcher.PATTERN_LITERAL);
        // Registration failure is tolerated, and `receiving` records success so `close` only
        // unregisters a receiver that was registered.
        try {
            callbacksContext.registerReceiver(overlays, filter, Context.RECEIVER_NOT_EXPORTED);
            receiving = true;
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Cancels pending reads, then reads now and again at 150 ms and 600 ms, so a burst of events
     * collapses into one set of three reads.
     */
    public void recheck() {
        if (closed) return;
        main.removeCallbacks(refresh);
        main.post(refresh);
        main.postDelayed(refresh, 150L);
        main.postDelayed(refresh, 600L);
    }

    private void read() {
        if (closed) return;
        int[] next = snapshot();
        // Equal snapshots skip the callback, so the repeated reads of one recheck call `changed`
        // at most once for each actual change.
        if (Arrays.equals(palette, next)) return;
        palette = next;
        changed.run();
    }

    private int[] snapshot() {
        int[] result = new int[COLORS.length];
        for (int index = 0; index < COLORS.length; index++)
            result[index] = resourcesContext.getColor(COLORS[index]);
        return result;
    }

    @Override
    public void close() {
        // Idempotent; a second close does nothing.
        if (closed) return;
        closed = true;
        // Pending reads are removed, and any read already running still stops at its own `closed`
        // check.
        main.removeCallbacks(refresh);
        callbacksContext.unregisterComponentCallbacks(configuration);
        if (receiving) callbacksContext.unregisterReceiver(overlays);
    }
}
