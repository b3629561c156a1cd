/*
 * Watches whether the launcher's ThemeManager has a theme controller and reports that boolean to
 * the IconLayerStore provider. install hooks verifyIconState and Application.attach; attach calls
 * connect, which creates a worker thread and schedules a first refresh. Each refresh reads the
 * state and passes it to the listener on the main thread and to report on the worker. report calls
 * the provider only when the value differs from the last acknowledged one, and retries failures
 * with backoff until close tears everything down.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class LauncherThemeReporter {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<Boolean> listener;
    /**
     * Handles of the hooks placed so far, unhooked by close.
     */
    private final List<XposedInterface.HookHandle> hooks = new ArrayList<>();
    private Handler worker;
    private HandlerThread thread;
    private Context context;
    /**
     * ThemeManager.INSTANCE and its get(Context) method, used when read receives no instance.
     */
    private Object singleton;
    private java.lang.reflect.Method get;
    /**
     * Cached iconState and themeController fields; both are null when either is absent, which
     * makes read fall back to LauncherIconAccess.
     */
    private Field state;
    private Field controller;
    /**
     * Last value the provider acknowledged; it stays null until the first success, so the first
     * report always calls the provider.
     */
    private Boolean reported;
    private boolean retryPending;
    private boolean lastThemed;
    /**
     * Next retry delay in milliseconds; it doubles after each scheduled retry up to 30000 and
     * resets to 3000 on success.
     */
    private long retryDelay = 3_000;
    private long lastDeferredLog;
    /**
     * Runs on the main thread but hands the report to the worker, sending lastThemed, so a retry
     * carries the newest value rather than the one that failed.
     */
    private final Runnable retryReport = () -> {
        retryPending = false;
        if (worker != null) {
            worker.post(() -> {
                if (context != null) report(lastThemed);
            });
        }
    };

    LauncherThemeReporter(Consumer<Boolean> listener) {
        this.listener = listener;
    }

    void install(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        // Loaded without initialization through the launcher's class loader; a missing class or
        // INSTANCE field throws to the caller.
        Class<?> manager = Class.forName(
                "com.android.launcher3.graphics.ThemeManager", false, loader);
        singleton = manager.getField("INSTANCE").get(null);
        get = singleton.getClass().getMethod("get", Context.class);
        try {
            state = manager.getDeclaredField("iconState");
            state.setAccessible(true);
            controller = state.getType().getDeclaredField("themeController");
            controller.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
            state = null;
            controller = null;
        }
        // Looked up before any hook is placed, so a failure here leaves nothing to undo.
        Method verify = manager.getDeclaredMethod("verifyIconState");
        verify.setAccessible(true);
        try {
            hooks.add(module.hook(verify).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                // Runs after the original, so the check sees the state verifyIconState just set,
                // and it reads the hooked instance directly.
                refresh(chain.getThisObject());
                return result;
            }));
            hooks.add(module.hook(Application.class.getDeclaredMethod(
                            "attach", Context.class)).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // connect runs after the original attach returns; if it fails, everything is
                    // unhooked rather than left half connected.
                    connect((Context) chain.getThisObject());
                } catch (RuntimeException error) {
                    close();
                    Log.w("NcLauncherTheme", "theme connection failed", error);
                }
                return result;
            }));
        } catch (RuntimeException | ReflectiveOperationException error) {
            // Removes whichever hook was already placed, then rethrows.
            close();
            throw error;
        }
        Log.i("NcLauncherTheme", "installed");
    }

    synchronized void connect(Context value) {
        // Only the first attach connects; later calls keep the existing context and worker.
        if (context != null) return;
        Context application = value.getApplicationContext();
        context = application != null ? application : value;
        thread = new HandlerThread("NcLauncherTheme");
        thread.start();
        worker = new Handler(thread.getLooper());
        Log.i("NcLauncherTheme", "connected");
        // Initial check with no instance, so read fetches the ThemeManager through get.
        main.post(() -> refresh(null));
    }

    /**
     * Themed means a non-null theme controller; a missing theme or any reflective failure counts
     * as not themed.
     */
    private boolean read(Object instance) {
        try {
            Object theme = instance != null ? instance : get.invoke(singleton, context);
            if (theme == null) return false;
            if (state != null && controller != null) {
                Object iconState = state.get(theme);
                return iconState != null && controller.get(iconState) != null;
            }
            return LauncherIconAccess.themeController(theme) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads on the calling thread, then sends listener calls to main and provider calls to the
     * worker, so the provider call never runs inside the hooked method.
     */
    private void refresh(Object instance) {
        if (context == null || worker == null) return;
        boolean themed = read(instance);
        main.post(() -> listener.accept(themed));
        worker.post(() -> report(themed));
    }

    private void report(boolean themed) {
        lastThemed = themed;
        // Matching the acknowledged value cancels any pending retry, since nothing is left to
        // send.
        if (Boolean.valueOf(themed).equals(reported)) {
            main.removeCallbacks(retryReport);
            retryPending = false;
            return;
        }
        try {
            Bundle request = new Bundle();
            request.putBoolean("systemThemed", themed);
            // A null reply is treated like a thrown error, so it takes the retry path.
            if (context.getContentResolver().call(
                    IconLayerStore.URI, "report", null, request) == null) {
                throw new IllegalStateException("theme report not acknowledged");
            }
            reported = themed;
            retryPending = false;
            retryDelay = 3_000;
            main.removeCallbacks(retryReport);
            Log.i("NcLauncherTheme", "reported systemThemed=" + themed);
        } catch (RuntimeException error) {
            long now = SystemClock.elapsedRealtime();
            // Failure logs are limited to one per minute while retries continue.
            if (now - lastDeferredLog > 60_000) {
                lastDeferredLog = now;
                Log.w("NcLauncherTheme", "theme report deferred", error);
            }
            // Only one retry is queued at a time. Example: repeated failures wait 3, 6, 12 and 24
            // seconds, then 30 seconds each time after that.
            if (!retryPending) {
                retryPending = true;
                main.postDelayed(retryReport, retryDelay);
                retryDelay = Math.min(30_000, retryDelay * 2);
            }
        }
    }

    /**
     * After close, context and worker are null, so refresh and any retry that still fires do
     * nothing.
     */
    synchronized void close() {
        for (XposedInterface.HookHandle hook : hooks) {
            try {
                hook.unhook();
            } catch (Throwable ignored) {
            }
        }
        hooks.clear();
        main.removeCallbacks(retryReport);
        // With a null token, this clears everything posted through this reporter's own main
        // Handler, queued listener calls included.
        main.removeCallbacksAndMessages(null);
        if (worker != null) {
            worker.removeCallbacks(retryReport);
            worker.removeCallbacksAndMessages(null);
        }
        // quitSafely lets messages that are already due finish before the worker looper stops.
        if (thread != null) thread.quitSafely();
        worker = null;
        thread = null;
        context = null;
    }
}
