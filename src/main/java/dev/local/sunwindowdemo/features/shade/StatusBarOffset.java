/*
 * Shifts status bar contents vertically and fans loaded shade settings out to the related
 * features. Constructor hooks on the phone status bar view, and on the keyguard one when it
 * exists, record each instance weakly. A hook on updateStatusBarHeight reapplies the offset after
 * the host recomputes the bar's height. connect registers a broadcast receiver and triggers load.
 * load reads settings on a single worker thread and then posts to the main thread, which sets the
 * offset, icon scales and other features. The main-thread step schedules a retry while the
 * snapshot is not live.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

// Shifts the status bar contents vertically by a configured offset.
public final class StatusBarOffset {
    /**
     * Weak references let recorded views be collected. Cleared entries are pruned in both remember
     * and applyNow.
     */
    private static final List<WeakReference<View>> bars = new ArrayList<>();
    /**
     * Keeps every placed hook so that a failure partway through install can undo the earlier ones.
     */
    private static final List<XposedInterface.HookHandle> hooks = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * offsetDp is written by set and read by applyNow. For contentId, -1 means not yet looked up
     * and 0 means the resource id was not found.
     */
    private static volatile int offsetDp, contentId = -1;
    private static boolean installed, connected;
    private static Runnable retryLoad;
    private static Consumer<String> logger = ignored -> {};
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private StatusBarOffset() {}

    public static synchronized void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        // The synchronized guard makes repeat calls no-ops, but the catch below resets installed
        // so a later call can try again.
        if (installed) return;
        installed = true;
        logger = log;
        try {
            Class<?> phone = Class.forName("com.android.systemui.statusbar.phone.PhoneStatusBarView", false, loader);
            for (Constructor<?> constructor : phone.getDeclaredConstructors())
                hooks.add(module.hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    // Proceeding first ensures the view's constructor has finished before it is
                    // recorded and an apply is posted.
                    Object result = chain.proceed();
                    remember((View) chain.getThisObject());
                    return result;
                }));
            Method update = phone.getDeclaredMethod("updateStatusBarHeight");
            hooks.add(module.hook(update).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                // Reapplying after the host's own height update keeps the translation in place.
                applyNow();
                return result;
            }));
            // The keyguard status bar is optional; its absence is only noted.
            try {
                Class<?> keyguard = Class.forName("com.android.systemui.statusbar.phone.KeyguardStatusBarView", false, loader);
                for (Constructor<?> constructor : keyguard.getDeclaredConstructors())
                    hooks.add(module.hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> { Object result = chain.proceed(); remember((View) chain.getThisObject()); return result; }));
            } catch (ClassNotFoundException absent) {
                note("STATUS_BAR_KEYGUARD_ABSENT");
            }
            // An icon-scale failure is only noted, and the offset feature still reports ready.
            try { StatusIconScale.install(module, loader); }
            catch (ReflectiveOperationException failure) { note("STATUS_ICON_SCALE_UNAVAILABLE " + failure); }
            note("STATUS_BAR_OFFSET_READY");
        } catch (Throwable failure) {
            // Rolls back every hook placed so far. Unhook errors are ignored so cleanup always
            // reaches clear.
            installed = false;
            for (XposedInterface.HookHandle hook : hooks) try { hook.unhook(); } catch (Throwable ignored) {}
            hooks.clear(); note("STATUS_BAR_OFFSET_UNAVAILABLE " + failure);
        }
    }

    public static void connect(Application app) {
        if (connected) return;
        connected = true;
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // Ignores any intent whose action differs before doing the more expensive
                    // sender check.
                    if (!"dev.nativecomplements.module.SHADE_CHANGED".equals(intent.getAction())) return;
                    try {
                        // Only reloads when the sending uid equals the uid of the named package.
                        // Any exception, including a missing package, is logged as a rejection.
                        int uid = app.getPackageManager().getApplicationInfo(ModuleIdentity.CURRENT.packageName(), 0).uid;
                        if (getSentFromUid() == uid) load(app);
                    } catch (Exception rejected) { note("STATUS_BAR_SENDER_REJECTED"); }
                }
            };
            // Passing the main Handler makes onReceive run on the main looper. The receiver is
            // exported, and the uid comparison is the gate.
            app.registerReceiver(receiver, new IntentFilter("dev.nativecomplements.module.SHADE_CHANGED"),
                    null, main, Context.RECEIVER_EXPORTED);
            // Performs an initial read immediately so settings apply without waiting for a
            // broadcast.
            load(app);
        } catch (Exception failure) {
            note("STATUS_BAR_CONNECT_FAILED " + failure.getClass().getSimpleName());
        }
    }

    private static void load(Context context) {
        // Cancels any pending retry so that an explicit load replaces it rather than adding a
        // second read.
        if (retryLoad != null) main.removeCallbacks(retryLoad);
        // The single-thread executor serializes reads, so two settings reads never run
        // concurrently.
        worker.execute(() -> readSettings(context));
    }

    private static void readSettings(Context context) {
        boolean pixelOs = PixelOsShade.supports(context);
        HostSnapshot snapshot = HostSnapshot.open(context, "shade");
        HostSnapshot.Result read = snapshot.read(() -> context.getContentResolver().call(
                Uri.parse("content://dev.nativecomplements.module.shade"), "read", null, null));
        if (read.report()) note("STATUS_BAR_SETTINGS " + read.summary());
        // Missing config means signal merging is off.
        boolean mergeSignals = read.config() != null && read.config().getBoolean("mergeSignalIcons");
        // All view and feature updates are posted to the main thread, because this method runs on
        // the worker.
        main.post(() -> {
            WifiSignalVisibility.update(context, mergeSignals, pixelOs);
            // Offset and scales change only when config exists. The calls outside this block
            // receive a possibly null config.
            if (read.config() != null) {
                set(read.config().getInt("statusBarOffset", 0));
                StatusIconScale.set(read.config().getInt("notificationIconScale", 100), read.config().getInt("systemIconScale", 100));
            }
            LockscreenFingerprintLayers.update(context, read.config(), pixelOs);
            // Removing again before any repost leaves at most one retry pending, even if another
            // load ran meanwhile.
            if (retryLoad != null) main.removeCallbacks(retryLoad);
            NativeQsSliders.update(read.config());
            if (!read.live()) {
                retryLoad = () -> load(context);
                // 3000 ms is passed as the base value, and the snapshot decides the actual delay.
                main.postDelayed(retryLoad, snapshot.retryDelay(3000L));
            }
            NativeQsGridHost.update(read.config());
        });
    }

    private static void set(int dp) {
        // The value goes through ShadePolicy.offset before being stored for applyNow to read.
        offsetDp = ShadePolicy.offset(dp);
        main.post(StatusBarOffset::applyNow);
    }

    /**
     * Duplicate registrations of the same view are caught by reference identity, and cleared
     * entries are dropped while scanning.
     */
    private static void remember(View view) {
        for (Iterator<WeakReference<View>> it = bars.iterator(); it.hasNext(); ) {
            View old = it.next().get();
            if (old == null) it.remove();
            else if (old == view) return;
        }
        bars.add(new WeakReference<>(view));
        // A newly recorded bar gets the current offset on the next main-looper turn.
        main.post(StatusBarOffset::applyNow);
    }

    private static void applyNow() {
        int dp = offsetDp;
        for (Iterator<WeakReference<View>> it = bars.iterator(); it.hasNext(); ) {
            View bar = it.next().get();
            if (bar == null) { it.remove(); continue; }
            try {
                View content = content(bar);
                // The offset converts dp to px, so 4 dp at density 2.75 gives 11 px.
                // setTranslationY sets an absolute value, so repeated applies never accumulate.
                content.setTranslationY(dp * bar.getResources().getDisplayMetrics().density);
            } catch (RuntimeException failure) { note("STATUS_BAR_OFFSET_FAILED " + failure.getClass().getSimpleName()); }
        }
    }

    private static View content(View bar) {
        // The keyguard bar is translated as a whole, with no inner lookup.
        if (bar.getClass().getName().endsWith("KeyguardStatusBarView")) return bar;
        // Looked up once and cached for every later bar.
        if (contentId == -1)
            contentId = bar.getResources().getIdentifier("status_bar_contents", "id", "com.android.systemui");
        View inner = contentId == 0 ? null : bar.findViewById(contentId);
        // When the id was not found or the bar lacks that child, the bar itself is translated.
        return inner == null ? bar : inner;
    }

    /**
     * Logger exceptions are swallowed so that logging can never break a hook or the install.
     */
    private static void note(String message) { try { logger.accept(message); } catch (Throwable ignored) {} }
}
