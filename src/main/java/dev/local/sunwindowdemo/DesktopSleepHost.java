/*
 * Runs only inside the SystemUI process and lets the current home launcher put the device to sleep
 * when the desktopDoubleTapSleep setting is on. reload reads that setting on a worker thread and,
 * back on the main thread, broadcasts the state to the home package, adding a Binder channel while
 * enabled. A launcher call on that channel carries an event time and display id; it is checked
 * once on the binder thread and again on the main thread before execute invokes
 * PowerManager.goToSleep through reflection. enabled is shared across threads, while revision and
 * lastSleep are only touched on the main thread.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityManager;
import android.app.Application;
import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.Consumer;

final class DesktopSleepHost {
    static final String STATE = Wire.PKG + ".DESKTOP_SLEEP_STATE";
    static final String QUERY = Wire.PKG + ".QUERY_DESKTOP_SLEEP_STATE";
    /**
     * Interface descriptor the caller must write first; enforceInterface rejects a parcel carrying
     * any other descriptor.
     */
    static final String CHANNEL = Wire.PKG + ".desktopSleep.v1";
    /**
     * Set only after start succeeds, under the class lock held by connect, so a second connect
     * returns early.
     */
    private static DesktopSleepHost live;

    private final Application app;
    private final Consumer<String> log;
    private final HostSnapshot snapshot;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler worker;
    private final Method sleep;
    private final PowerManager power;
    /**
     * Volatile because the binder thread reads it in authorized while the main thread writes it.
     */
    private volatile boolean enabled;
    /**
     * Bumped by every reload so that a slower, older settings read can be recognised and dropped.
     */
    private int revision;
    /**
     * Event time of the last sleep that was sent; starting at -1 lets an event time of 0 through,
     * and any repeated or older time is ignored.
     */
    private long lastSleep = -1;
    private final Binder sleepChannel = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Only the first transaction code is served; any other code is reported as not
            // handled.
            if (code != IBinder.FIRST_CALL_TRANSACTION)
                return false;
            // Captured before clearCallingIdentity, which would make later calls see SystemUI's
            // own uid.
            int uid = Binder.getCallingUid();
            try {
                data.enforceInterface(CHANNEL);
                long time = data.readLong();
                int display = data.readInt();
                // The parcel must hold exactly the descriptor, a long and an int; extra data
                // throws, which is swallowed below so nothing happens.
                data.enforceNoDataAvail();
                // System service queries in authorized run under SystemUI's identity; the finally
                // block restores the caller's identity even on early return.
                long token = Binder.clearCallingIdentity();
                try {
                    if (!authorized(uid, time, display))
                        return true;
                } finally {
                    Binder.restoreCallingIdentity(token);
                }
                // execute repeats the whole check on the main thread, because enabled or the
                // foreground task may change before the posted call runs.
                main.post(() -> execute(uid, time, display));
            } catch (RuntimeException ignored) {
            }
            return true;
        }
    };
    private final Runnable retry = this::reload;

    /**
     * False for a null result, a non-live read or missing config, and false when the key is
     * absent.
     */
    static boolean configEnabled(HostSnapshot.Result result) {
        return result != null && result.live() && result.config() != null
                && result.config().getBoolean("desktopDoubleTapSleep", false);
    }

    private DesktopSleepHost(Application app, Consumer<String> log) throws Exception {
        this.app = app;
        this.log = log;
        power = app.getSystemService(PowerManager.class);
        if (power == null)
            throw new IllegalStateException("power service");
        sleep = PowerManager.class.getDeclaredMethod("goToSleep", long.class, int.class, int.class);
        // A static or non-void method with that signature is treated as missing, so connect logs
        // the host as unavailable.
        if (sleep.getReturnType() != void.class || Modifier.isStatic(sleep.getModifiers()))
            throw new NoSuchMethodException("goToSleep");
        sleep.setAccessible(true);
        snapshot = HostSnapshot.open(app, "desktop_sleep");
        HandlerThread thread = new HandlerThread("NativeDesktopSleep");
        thread.start();
        // Settings reads go through a content provider call, which can block, so they run on this
        // dedicated thread.
        worker = new Handler(thread.getLooper());
    }

    static synchronized void connect(Application app, Consumer<String> log) {
        if (live != null || !"com.android.systemui".equals(app.getPackageName()))
            return;
        try {
            DesktopSleepHost host = new DesktopSleepHost(app, log);
            try {
                host.start();
                live = host;
            } catch (RuntimeException failure) {
                // Stops the new worker thread when start fails, then rethrows so the failure is
                // logged below.
                host.worker.getLooper().quitSafely();
                throw failure;
            }
        } catch (Exception unavailable) {
            log.accept("DESKTOP_SLEEP_UNAVAILABLE " + unavailable.getClass().getSimpleName());
        }
    }

    private void start() {
        IntentFilter filter = new IntentFilter(QUERY);
        filter.addAction("dev.nativecomplements.module.SHADE_CHANGED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sender uid is known only when the sender shared its identity; otherwise
                // neither uid check below can match.
                int uid = getSentFromUid();
                if (QUERY.equals(intent.getAction())) {
                    if (LauncherTargets.isLauncherUid(app, uid))
                        publish(LauncherTargets.home(app));
                } else if ("dev.nativecomplements.module.SHADE_CHANGED".equals(intent.getAction())) {
                    try {
                        if (uid == app.getPackageManager().getApplicationInfo(Wire.PKG, 0).uid)
                            reload();
                    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                    }
                }
            }
        }, filter, null, main, Context.RECEIVER_EXPORTED);
        reload();
    }

    private void reload() {
        main.removeCallbacks(retry);
        int version = ++revision;
        // While a new read is pending, launchers are told at once that the feature is off, so they
        // stop using the old channel.
        if (enabled) {
            enabled = false;
            for (String target : LauncherTargets.targets(app))
                publish(target);
        }
        worker.post(() -> {
            HostSnapshot.Result read = snapshot.read(() ->
                    app.getContentResolver().call(Uri.parse(
                            "content://dev.nativecomplements.module.shade"), "read", null, null));
            boolean next = configEnabled(read);
            if (read.report())
                log.accept("DESKTOP_SLEEP_SETTINGS " + read.summary());
            main.post(() -> {
                // A newer reload has started meanwhile: with reload A holding version 3 and reload
                // B holding 4, A's result sees 3 != 4 and is dropped.
                if (version != revision)
                    return;
                enabled = next;
                for (String target : LauncherTargets.targets(app))
                    publish(target);
                main.removeCallbacks(retry);
                if (!read.live())
                    main.postDelayed(retry, snapshot.retryDelay(3000));
            });
        });
    }

    private void publish(String target) {
        // Only the package LauncherTargets.home currently reports gets a broadcast; other targets
        // are skipped.
        if (target == null || !target.equals(LauncherTargets.home(app)))
            return;
        Bundle extras = new Bundle();
        extras.putBoolean("enabled", enabled);
        // The channel Binder is handed out only while enabled, so a disabled broadcast carries
        // none.
        if (enabled)
            extras.putBinder("sleepChannel", sleepChannel);
        Intent state = new Intent(STATE).setPackage(target).putExtras(extras);
        app.sendBroadcast(state, null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
    }

    static boolean requestAllowed(boolean enabled, boolean trustedCallerAndTarget,
            int displayId, long eventTime, long now,
            boolean interactive, boolean locked) {
        // With now = 10000, eventTime 9500 passes, 8900 fails (1100 ms old) and 10100 fails (in
        // the future); the default display, an awake screen and no keyguard are also required.
        return enabled && trustedCallerAndTarget && displayId == Display.DEFAULT_DISPLAY
                && eventTime >= 0 && eventTime <= now && now - eventTime <= 1000 && interactive && !locked;
    }

    static boolean foregroundHome(Context context, ActivityManager.RunningTaskInfo task) {
        if (task == null || task.topActivity == null)
            return false;
        try {
            if (ActivityManager.RunningTaskInfo.class.getField("displayId").getInt(task) != Display.DEFAULT_DISPLAY
                    || ActivityManager.RunningTaskInfo.class.getField("userId").getInt(task)
                    != android.os.Process.myUid() / 100000)
                return false;
            String home = LauncherTargets.home(context);
            if (home == null)
                return false;
            // Both the package and the exact top activity must match the default HOME activity;
            // any reflection or runtime error counts as not home.
            ResolveInfo resolved = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            return resolved != null && resolved.activityInfo != null
                    && home.equals(resolved.activityInfo.packageName)
                    && task.topActivity.equals(new ComponentName(home, resolved.activityInfo.name));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private boolean authorized(int uid, long time, int displayId) {
        try {
            KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
            if (!requestAllowed(enabled, LauncherTargets.isLauncherUid(app, uid), displayId, time,
                    SystemClock.uptimeMillis(), power.isInteractive(),
                    keyguard == null || keyguard.isKeyguardLocked())) {
                diagnostic("desktop_sleep_context");
                return false;
            }
            ActivityManager activities = app.getSystemService(ActivityManager.class);
            if (activities == null)
                return false;
            // The first entry returned is the top task, which must be the home activity.
            List<ActivityManager.RunningTaskInfo> tasks = activities.getRunningTasks(1);
            boolean home = !tasks.isEmpty() && foregroundHome(app, tasks.get(0));
            if (!home)
                diagnostic("desktop_sleep_home");
            return home;
        } catch (RuntimeException e) {
            diagnostic("desktop_sleep_failed");
            return false;
        }
    }

    private void execute(int uid, long time, int displayId) {
        // Runs on the main thread, so the lastSleep comparison and update never race.
        if (time <= lastSleep || !authorized(uid, time, displayId))
            return;
        try {
            // 4 is the hidden power-button sleep reason
            sleep.invoke(power, SystemClock.uptimeMillis(), 4, 0);
            // Recorded only after the invoke succeeds.
            lastSleep = time;
            diagnostic("desktop_sleep_sent");
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // A failed call disables the feature until the next reload and tells launchers so.
            enabled = false;
            diagnostic("desktop_sleep_failed");
            log.accept("DESKTOP_SLEEP_FAILED " + unavailable.getClass().getSimpleName());
            for (String target : LauncherTargets.targets(app))
                publish(target);
        }
    }

    private void diagnostic(String event) {
        Diagnostics.event(app, "systemui", event);
    }

}
