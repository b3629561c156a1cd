/*
 * Keeps invisible overlay windows that consume touches on the default display over the areas from
 * EdgeTouchGeometry, and broadcasts those areas. All mutable state is changed on the main looper:
 * settings, protected rectangles, environment flags and backend status arrive by posts or
 * main-handler receivers, and each path ends in rebuild. rebuild either clears the windows and
 * records a reason in state, or recreates one window per rectangle. Settings are read on a worker
 * thread through HostSnapshot and applied back on main. A heartbeat republishes regions every
 * second and drops the input backend after three seconds of silence. Under native_managed no
 * windows are drawn, and syncNative tells another component whether to suspend.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.ModuleIdentity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EdgeTouchHost implements ComponentCallbacks, AutoCloseable {
    private static final String USER_SWITCHED = "android.intent.action.USER_SWITCHED";
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ArrayList<View> windows = new ArrayList<>();
    /**
     * windowContext and wm stay null until initialize succeeds. rebuild is gated on initialized,
     * and removeWindows checks wm for null.
     */
    private Context windowContext;
    private WindowManager wm;
    private Bundle settings;
    /**
     * Read from any thread by blocks and blockingRects, so it is always replaced with a new array
     * and never changed in place.
     */
    private volatile int[] activeRects = new int[0];
    private volatile String state = "starting";
    private int[] protectedRects = new int[0];
    /**
     * Resolved once in initialize, then invoked on every window's layout params in rebuild.
     */
    private Method trustOverlay;
    private boolean initialized;
    /**
     * Set directly by close from any thread, so posted work that runs later sees it and stops.
     */
    private volatile boolean closed;
    private boolean registered;
    private boolean environmentReady;
    private boolean systemOverlay;
    private boolean imeVisible;
    private boolean nativePrimaryUser = true;
    private boolean inputBackend;
    /**
     * Uptime in milliseconds of the last backend broadcast. The heartbeat compares it against a
     * 3000 ms timeout.
     */
    private long backendSeen;
    /**
     * Starts at -1 so the first default-display change always counts as a rotation change and
     * syncs.
     */
    private int nativeRotation = -1;

    /**
     * Runs on main. If the backend hasn't reported for over 3000 ms, it is treated as gone and the
     * windows are rebuilt. The heartbeat only reschedules itself while the feature is enabled and
     * not native-managed; otherwise it stops until loadSettings runs it again.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (closed) {
                return;
            }
            if (inputBackend && SystemClock.uptimeMillis() - backendSeen > 3_000) {
                inputBackend = false;
                removeWindows();
                rebuild();
            }
            publishRegions();
            if (settings != null && settings.getBoolean("enabled")
                    && !settings.getBoolean("native_managed")) {
                main.postDelayed(this, 1_000L);
            }
        }
    };

    /**
     * Kept as one instance so removeCallbacks can cancel a pending retry before another is
     * scheduled.
     */
    private final Runnable retrySettings = this::loadSettings;

    /**
     * Registered with the main handler, so every branch runs on the same thread as rebuild.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (EdgeTouchStore.BACKEND.equals(intent.getAction())) {
                // getSentFromUid reports the sender only when it shared its identity, so BACKEND
                // is accepted only from a sender that shared it and runs as the system uid.
                if (getSentFromUid() != Process.SYSTEM_UID) {
                    return;
                }
                // Every report refreshes the timestamp, even when the active flag is unchanged, so
                // the heartbeat does not time the backend out.
                backendSeen = SystemClock.uptimeMillis();
                var active = intent.getBooleanExtra("active", false);
                // A mode switch tears down the windows. With the backend active, rebuild still
                // records and publishes the rectangles but adds no windows.
                if (inputBackend != active) {
                    inputBackend = active;
                    removeWindows();
                    rebuild();
                }
                return;
            }
            if (EdgeTouchStore.CHANGED.equals(intent.getAction())) {
                try {
                    // CHANGED is honoured only from the uid of this app's package. If
                    // that package can't be found, the broadcast is dropped without a reload.
                    var owner = context.getPackageManager()
                            .getApplicationInfo(ModuleIdentity.CURRENT.packageName(), 0).uid;
                    if (getSentFromUid() == owner) {
                        loadSettings();
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            // Screen off clears the windows, publishes an empty region set and forces the native
            // side to suspend, whatever the other flags are.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                removeWindows();
                publishRegions();
                state = "screen_off";
                syncNative(true);
                return;
            }
            if (EdgeTouchHost.USER_SWITCHED.equals(intent.getAction())) {
                // Only user handle 0 counts as primary. A missing extra reads as -1, which
                // suspends native handling.
                nativePrimaryUser = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1) == 0;
                syncNative();
                return;
            }
            // SCREEN_ON and USER_PRESENT reach this point and re-evaluate screen and keyguard
            // state in rebuild.
            rebuild();
            syncNative();
        }
    };

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            if (displayId == Display.DEFAULT_DISPLAY) {
                removeWindows();
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (displayId != Display.DEFAULT_DISPLAY) {
                return;
            }
            removeWindows();
            // The windows are removed at once, while the rebuild is posted to run after this
            // callback returns.
            main.post(EdgeTouchHost.this::rebuild);
            var display = windowContext.getDisplay();
            // Native sync happens only on an actual rotation change, not on every display change.
            if (display != null && nativeRotation != display.getRotation()) {
                nativeRotation = display.getRotation();
                syncNative();
            }
        }
    };

    /**
     * Setup is posted so it runs on the main looper, whichever thread constructs the host.
     */
    public EdgeTouchHost(Context context) {
        this.context = context.getApplicationContext();
        main.post(this::initialize);
    }

    /**
     * Sent to the android package with the sender's identity shared. Sent even when activeRects is
     * empty, so listeners drop stale regions.
     */
    private void publishRegions() {
        context.sendBroadcast(
                new Intent(EdgeTouchStore.REGIONS)
                        .setPackage("android")
                        .putExtra("rectangles", activeRects),
                null,
                BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true)
                        .toBundle());
    }

    private void syncNative() {
        syncNative(false);
    }

    /**
     * Does nothing unless settings mark the feature native-managed. suspended is true when any of
     * these holds: forced, non-primary user, environment not yet reported, system overlay showing,
     * or keyboard visible.
     */
    private void syncNative(boolean forceSuspend) {
        if (settings == null || !settings.getBoolean("native_managed")) {
            return;
        }
        var intent = new Intent(EdgeTouchStore.NATIVE_SYNC)
                .setClassName(ModuleIdentity.CURRENT.packageName(),
                        "dev.local.sunwindowdemo.features.edgetouch.NativeEdgeTouch$LifecycleReceiver")
                .putExtra("suspended",
                        forceSuspend
                                || !nativePrimaryUser
                                || !environmentReady
                                || systemOverlay
                                || imeVisible);
        context.sendBroadcast(intent, null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    /**
     * The first call always counts as a change because environmentReady starts false. Until then,
     * rebuild stays in waiting_environment.
     */
    public void setEnvironment(boolean hasSystemOverlay, boolean keyboardVisible) {
        main.post(() -> {
            if (closed) {
                return;
            }
            var changed = !environmentReady || systemOverlay != hasSystemOverlay
                    || imeVisible != keyboardVisible;
            environmentReady = true;
            systemOverlay = hasSystemOverlay;
            imeVisible = keyboardVisible;
            if (changed) {
                rebuild();
                syncNative();
            }
        });
    }

    public void setProtectedRects(int[] rectangles) {
        // Cloned on the caller's thread, so later changes by the caller can't reach the posted
        // state. An equal array skips the rebuild.
        var next = rectangles == null ? new int[0] : rectangles.clone();
        main.post(() -> {
            if (!closed && !Arrays.equals(protectedRects, next)) {
                protectedRects = next;
                rebuild();
            }
        });
    }

    /**
     * Rectangles are half-open. With 0, 280, 22, 1720, the point x = 21.9 is blocked and x = 22 is
     * not. A single read of activeRects gives one consistent set.
     */
    public boolean blocks(float x, float y) {
        var values = activeRects;
        for (var index = 0; index < values.length; index += 4) {
            if (x >= values[index] && y >= values[index + 1]
                    && x < values[index + 2] && y < values[index + 3]) {
                return true;
            }
        }
        return false;
    }

    public int[] blockingRects() {
        return activeRects.clone();
    }

    public String state() {
        return state;
    }

    /**
     * Order matters: display, overlay-typed window context, window manager, then the reflective
     * trust call tried on throwaway params, so a missing method fails here and not in rebuild.
     * initialized becomes true only after every registration succeeds. Any failure leaves state
     * unavailable with no retry.
     */
    private void initialize() {
        if (closed) {
            return;
        }
        try {
            var display = context.getSystemService(DisplayManager.class)
                    .getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) {
                throw new IllegalStateException("default display missing");
            }
            windowContext = context.createDisplayContext(display)
                    .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
            wm = windowContext.getSystemService(WindowManager.class);
            trustOverlay = WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay");
            trustOverlay.invoke(new WindowManager.LayoutParams());
            var filter = new IntentFilter(EdgeTouchStore.CHANGED);
            filter.addAction(EdgeTouchStore.BACKEND);
            filter.addAction(EdgeTouchHost.USER_SWITCHED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Exported because the actions come from other processes. The sender checks in the
            // receiver are what filter them.
            context.registerReceiver(receiver, filter, null, main, Context.RECEIVER_EXPORTED);
            registered = true;
            context.registerComponentCallbacks(this);
            context.getSystemService(DisplayManager.class).registerDisplayListener(displayListener, main);
            initialized = true;
            loadSettings();
        } catch (Exception failure) {
            state = "unavailable";
            removeWindows();
            Log.e("NativeComplements", "EDGE_TOUCH_INIT_FAILED", failure);
        }
    }

    /**
     * Cancels any pending retry, reads on the single worker thread, and applies the result on
     * main. The heartbeat is cancelled before it is run again, so only one chain of heartbeats
     * exists. Native sync is sent only for the first settings. When the result isn't live, a retry
     * is scheduled using the snapshot's delay, with 3000 ms passed as the base.
     */
    private void loadSettings() {
        if (closed) {
            return;
        }
        main.removeCallbacks(retrySettings);
        worker.execute(() -> {
            var snapshot = HostSnapshot.open(context, "edgetouch");
            var result = snapshot.read(() -> context.getContentResolver()
                    .call(Uri.parse("content://dev.nativecomplements.module.edgetouch"), "read", null, null));
            if (result.report()) {
                Log.w("NativeComplements", "EDGE_TOUCH_SETTINGS " + result.summary());
            }
            main.post(() -> {
                if (closed) {
                    return;
                }
                var initial = settings == null;
                settings = result.config();
                rebuild();
                main.removeCallbacks(heartbeat);
                heartbeat.run();
                if (initial) {
                    syncNative();
                }
                if (!result.live()) {
                    main.postDelayed(retrySettings, snapshot.retryDelay(3_000L));
                }
            });
        });
    }

    private void rebuild() {
        if (closed || !initialized) {
            return;
        }
        // The first matching reason wins: missing settings, native-managed, disabled, no
        // environment report, screen not interactive, keyguard locked, system overlay, then
        // keyboard.
        var block = settings == null
                ? "settings_unavailable"
                : settings.getBoolean("native_managed")
                    ? "native_managed"
                : !settings.getBoolean("enabled", false)
                        ? "disabled"
                        : !environmentReady
                            ? "waiting_environment"
                        : !context.getSystemService(PowerManager.class).isInteractive()
                                ? "screen_off"
                                : context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                                    ? "locked"
                                    : systemOverlay
                                        ? "system_overlay"
                                        : imeVisible
                                            ? "keyboard"
                                            : null;
        if (block != null) {
            removeWindows();
            publishRegions();
            state = block;
            return;
        }
        try {
            var metrics = wm.getCurrentWindowMetrics();
            var bounds = metrics.getBounds();
            // Insets are taken ignoring visibility, so the strips don't move when the system bars
            // hide or show.
            var insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            var rectangles = EdgeTouchGeometry.buildSuppression(bounds.width(), bounds.height(),
                    insets.top, insets.bottom, windowContext.getResources().getDisplayMetrics().density,
                    settings.getBoolean("left_enabled", true), settings.getBoolean("right_enabled", true),
                    settings.getInt("left_width_dp", 8), settings.getInt("right_width_dp", 8),
                    settings.getInt("height_percent", 80), settings.getInt("position_percent", 50),
                    protectedRects, windowContext.getDisplay().getRotation(),
                    settings.getInt("corner_dp", 24));
            // Identical rectangles leave the current windows in place and only refresh state,
            // avoiding remove and re-add churn. Regions are still republished by the heartbeat.
            if (Arrays.equals(activeRects, rectangles)) {
                state = rectangles.length == 0
                        ? "no_regions"
                        : inputBackend ? "input_filter" : "active";
                return;
            }
            removeWindows();
            // While the backend is active the loop adds no windows, but the rectangles are still
            // stored, published and reported as input_filter.
            for (var index = 0; !inputBackend && index < rectangles.length; index += 4) {
                var left = rectangles[index];
                var top = rectangles[index + 1];
                var width = rectangles[index + 2] - left;
                var height = rectangles[index + 3] - top;
                // The view consumes every touch it receives, which is what blocks the area.
                var view = new View(windowContext) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        return true;
                    }
                };
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                view.setFilterTouchesWhenObscured(false);
                // The whole view is marked as system gesture exclusion, updated on every layout,
                // so edge gestures are not started inside it either.
                view.addOnLayoutChangeListener((ignored, changedLeft, changedTop, changedRight, changedBottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> view.setSystemGestureExclusionRects(List.of(new Rect(
                                0, 0, changedRight - changedLeft, changedBottom - changedTop))));
                // Not focusable and not touch-modal, so keys and touches outside the window go to
                // whatever is beneath. Split touch lets other pointers go elsewhere.
                var params = new WindowManager.LayoutParams(width, height,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                        PixelFormat.TRANSLUCENT);
                // Top-left gravity makes x and y absolute screen offsets matching the geometry's
                // coordinates.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = left;
                params.y = top;
                params.setFitInsetsTypes(0);
                params.windowAnimations = 0;
                params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                params.setTitle("NativeComplements-edge-touch-" + (index / 4));
                trustOverlay.invoke(params);
                wm.addView(view, params);
                windows.add(view);
            }
            // activeRects is only published once every window has been added. On failure, the
            // catch clears it instead.
            activeRects = rectangles;
            publishRegions();
            state = rectangles.length == 0
                    ? "no_regions"
                    : inputBackend ? "input_filter" : "active";
        } catch (Exception failure) {
            removeWindows();
            state = "unavailable";
            Log.e("NativeComplements", "EDGE_TOUCH_WINDOWS_FAILED", failure);
        }
    }

    /**
     * Clears activeRects first, so blocks returns false at once. It also works before initialize,
     * since wm may still be null.
     */
    private void removeWindows() {
        activeRects = new int[0];
        if (wm != null) {
            for (var view : windows) {
                try {
                    wm.removeViewImmediate(view);
                } catch (RuntimeException ignored) {
                }
            }
        }
        windows.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Posted so the rebuild reads the new metrics on main, in order with the other updates.
        main.post(() -> {
            removeWindows();
            rebuild();
        });
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void close() {
        // closed is set right away so queued posts, receivers and the heartbeat stop. The teardown
        // itself runs on main: native suspend (syncNative doesn't check closed), cancel callbacks,
        // clear and publish empty regions, unregister, then stop the worker.
        closed = true;
        main.post(() -> {
            syncNative(true);
            main.removeCallbacks(retrySettings);
            main.removeCallbacks(heartbeat);
            removeWindows();
            publishRegions();
            if (registered) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (RuntimeException ignored) {
                }
                registered = false;
            }
            context.unregisterComponentCallbacks(this);
            context.getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
            // Interrupts any settings read still in progress. A result that is posted anyway sees
            // closed and returns.
            worker.shutdownNow();
            state = "closed";
        });
    }
}
