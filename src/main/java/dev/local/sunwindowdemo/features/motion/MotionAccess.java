/*
 * Runs in the system server to restrict or restore per-app sensor access according to a
 * configuration read from a content provider. install hooks ActivityRecord.setState to report
 * focused resumes to a MotionPolicy and every resume to IconLayerProvider as a launch, then connect waits for boot, obtains the system context and
 * starts polling and listening for configuration and package changes. reload turns the
 * configuration into per-uid rules and package names, and reconcile compares the desired block
 * state with the applied map and issues restrict or restore commands through SensorCommand. All
 * mutable state is touched only from the single worker thread, so no locking is used.
 */
package dev.local.sunwindowdemo.features.motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.features.iconlayers.IconLayerStore;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class MotionAccess {
    private final Consumer<String> log;
    private final MotionPolicy policy = new MotionPolicy();
    /**
     * Maps each uid to the package name chosen for its rule, replaced on every reload.
     */
    private final Map<Integer, String> targets = new HashMap<>();
    /**
     * Uids currently restricted, together with the package name the restriction was issued with;
     * that name is later used to restore them.
     */
    private final Map<Integer, String> applied = new HashMap<>();
    /**
     * Uids whose last command threw; they are revisited on the next reconcile even when the
     * desired and applied states already agree.
     */
    private final Set<Integer> retry = new HashSet<>();
    private final Handler worker;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending timer before a new one
     * is scheduled.
     */
    private final Runnable expiry = this::reconcile;
    private Context context;
    private SensorCommand sensors;
    private HostSnapshot snapshot;
    private boolean enabled;
    private boolean ready;
    /**
     * The last status string sent to the provider, used to suppress identical resends; null forces
     * the next status to be sent.
     */
    private String sentStatus;
    /**
     * elapsedRealtime of the last logged error, which limits error logs to one per 10 s.
     */
    private long lastFailure;

    private MotionAccess(Consumer<String> log) {
        this.log = log;
        HandlerThread thread = new HandlerThread("NativeComplements-Motion", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        try {
            Class<?> record = Class.forName("com.android.server.wm.ActivityRecord", false, loader);
            Class<?> state = Class.forName(record.getName() + "$State", false, loader);
            // setState(State, String) is the hook point; the other three methods are read from the
            // ActivityRecord inside the hook.
            Method set = record.getDeclaredMethod("setState", state, String.class);
            Method uid = record.getDeclaredMethod("getUid");
            Method pid = record.getDeclaredMethod("getPid");
            Method focused = record.getDeclaredMethod("isFocusedActivityOnDisplay");
            Field packageName = record.getDeclaredField("packageName");
            for (AccessibleObject value : new AccessibleObject[] {set, uid, pid, focused, packageName}) {
                value.setAccessible(true);
            }
            // Return types are checked so that a changed platform signature fails here, logging
            // MOTION_UNAVAILABLE, instead of failing inside the hook.
            if (set.getReturnType() != void.class || uid.getReturnType() != int.class
                    || pid.getReturnType() != int.class || focused.getReturnType() != boolean.class
                    || packageName.getType() != String.class) {
                throw new NoSuchMethodException("motion foreground signatures");
            }
            MotionAccess access = new MotionAccess(log);
            // Tracks the focused activity that just resumed so first-screen rules can start their window.
            module.hook(set).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // Any resume counts as a launch for icon layering.
                    if ("RESUMED".equals(String.valueOf(chain.getArg(0)))) {
                        String launched = (String) packageName.get(chain.getThisObject());
                        access.worker.post(() -> access.started(launched));
                    }
                    // The State value's string form must be RESUMED and the activity must be
                    // focused on its display, so resumes that do not take focus never start a
                    // window.
                    if ("RESUMED".equals(String.valueOf(chain.getArg(0)))
                            && Boolean.TRUE.equals(focused.invoke(chain.getThisObject()))) {
                        int targetUid = (Integer) uid.invoke(chain.getThisObject());
                        int targetPid = (Integer) pid.invoke(chain.getThisObject());
                        // The timestamp is taken on the hooking thread, so the window starts at
                        // the resume rather than when the worker gets to the posted task.
                        long now = SystemClock.elapsedRealtime();
                        // The policy update and reconcile run on the worker, which keeps all state
                        // on one thread and off the calling thread.
                        access.worker.post(() -> {
                            access.policy.foreground(targetUid, targetPid, now);
                            access.reconcile();
                        });
                    }
                } catch (Exception ignored) {
                }
                return result;
            });
            // connect is delayed 5 s; resumes seen before it succeeds only update the policy,
            // because reconcile returns while ready is false.
            access.worker.postDelayed(access::connect, 5000L);
            log.accept("MOTION_FOREGROUND_HOOK_READY");
        } catch (Throwable failure) {
            log.accept("MOTION_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
    }

    private void connect() {
        try {
            Method get = Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("getBoolean", String.class, boolean.class);
            // Until sys.boot_completed reads true, connect reschedules itself every 5 s and does
            // nothing else.
            if (!Boolean.TRUE.equals(get.invoke(null, "sys.boot_completed", false))) {
                worker.postDelayed(this::connect, 5000L);
                return;
            }
            context = systemContext();
            sensors = new SensorCommand();
            // A first command runs before ready is set; if it throws, ready stays false and
            // connect retries after 10 s.
            sensors.execute("get-uid-state", "android");
            ready = true;
            // Changes under the content URI and package adds or removes both trigger reload on the
            // worker handler, in addition to the periodic poll.
            context.getContentResolver().registerContentObserver(MotionStore.URI, true,
                    new ContentObserver(worker) {
                        @Override public void onChange(boolean selfChange) { reload(); }
                    });
            context.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context received, Intent intent) { reload(); }
            }, packageFilter(), null, worker, Context.RECEIVER_NOT_EXPORTED);
            poll();
        } catch (Exception failure) {
            failure(failure);
            status("系统传感器接口未就绪：" + reason(failure));
            worker.postDelayed(this::connect, 10_000L);
        }
    }

    private static Context systemContext() throws ReflectiveOperationException {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object current = activityThread.getDeclaredMethod("currentActivityThread").invoke(null);
        return (Context) activityThread.getDeclaredMethod("getSystemContext").invoke(current);
    }

    /**
     * Tells IconLayerProvider that an app was launched, so it generates layers for the app when
     * it is set to algorithmic colour; this needs no connect.
     */
    private void started(String launched) {
        try {
            (context != null ? context : systemContext()).getContentResolver()
                    .call(IconLayerStore.URI, "started", launched, null);
        } catch (Exception failure) {
            failure(failure);
        }
    }

    private static IntentFilter packageFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        return filter;
    }

    private void poll() {
        reload();
        // The next poll is always at least 30 s away; a larger snapshot.retryDelay lengthens it,
        // e.g. 60000 schedules the next poll in 60 s.
        worker.postDelayed(this::poll, snapshot == null ? 30_000L : Math.max(30_000L, snapshot.retryDelay(30_000L)));
    }

    private void reload() {
        // Clearing the calling identity makes the provider call and package queries run under this
        // process's identity instead of the caller's; it is restored in finally.
        long identity = Binder.clearCallingIdentity();
        try {
            if (snapshot == null) {
                snapshot = HostSnapshot.open(context, "motion",
                        "backend_version", "backend_error", "backend_seen");
            }
            // The snapshot wraps the provider's read call; the result reports whether the data is
            // live and whether to log, and supplies the bundle, which may be null.
            var result = snapshot.read(() -> context.getContentResolver().call(MotionStore.URI, "read", null, null));
            if (result.report()) {
                log.accept((result.live() ? "MOTION_CONFIG " : "MOTION_CONFIG_UNAVAILABLE ") + result.summary());
            }
            if (result.live()) {
                // A live read clears sentStatus so that the next status is sent to the provider
                // even if its text is unchanged.
                sentStatus = null;
            }
            Bundle bundle = result.config();
            if (bundle == null) {
                throw new IllegalStateException("motion config missing");
            }
            enabled = bundle.getBoolean("enabled");
            Map<Integer, Integer> next = new HashMap<>();
            Map<Integer, String> packages = new HashMap<>();
            String[] rulePackages = bundle.getStringArray("packages");
            int[] modes = bundle.getIntArray("modes");
            Map<String, Integer> overrides = new HashMap<>();
            if (rulePackages != null && modes != null) {
                // At most 300 package and mode pairs are read, bounded also by the shorter array;
                // entries with a null name or a mode outside 0..2 are dropped, e.g. mode 3 is
                // ignored and the default applies to that package.
                for (int i = 0;
                        i < Math.min(300, Math.min(rulePackages.length, modes.length)); i++) {
                    if (rulePackages[i] != null && modes[i] >= MotionPolicy.ALLOW
                            && modes[i] <= MotionPolicy.ALWAYS) {
                        overrides.put(rulePackages[i], modes[i]);
                    }
                }
            }
            if (enabled) {
                // An out-of-range default_mode resolves to ALLOW, so only the explicit overrides
                // then restrict anything.
                int fallback = MotionPolicy.resolve(bundle.getInt("default_mode"), null);
                List<MotionPolicy.App> applications = new ArrayList<>();
                // Installed applications are listed only when the feature is enabled; otherwise
                // next stays empty and every uid is released.
                for (ApplicationInfo application : context.getPackageManager().getInstalledApplications(0)) {
                    applications.add(new MotionPolicy.App(application.uid, application.packageName,
                            (application.flags & ApplicationInfo.FLAG_PERSISTENT) != 0));
                }
                MotionPolicy.Targets resolved = MotionPolicy.targets(applications, fallback, overrides);
                next.putAll(resolved.rules());
                packages.putAll(resolved.packages());
            }
            targets.clear();
            targets.putAll(packages);
            // The policy gets the new rules before reconcile runs, so blocked() already reflects
            // them.
            policy.configure(next, SystemClock.elapsedRealtime());
            reconcile();
        } catch (Exception failure) {
            // Without a usable configuration every restriction is released.
            boolean wasEnabled = enabled;
            enabled = false;
            policy.configure(Map.of(), SystemClock.elapsedRealtime());
            reconcile();
            // Errors are logged when the feature was enabled, when no snapshot exists yet, or when
            // the provider is reachable, so an unreachable provider with nothing enforced stays
            // quiet.
            if (wasEnabled || snapshot == null || snapshot.reachable()) {
                failure(failure);
            }
            status("配置暂不可用，已释放限制");
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private void reconcile() {
        // Before connect succeeds, context and sensors are unset, so nothing is applied.
        if (!ready) {
            return;
        }
        // Any pending expiry timer is cancelled; a new one is scheduled below from the current
        // windows.
        worker.removeCallbacks(expiry);
        long now = SystemClock.elapsedRealtime();
        String failure = "";
        // The union of applied and target uids means a uid dropped from the targets is still
        // visited and restored.
        Set<Integer> uids = new HashSet<>(applied.keySet());
        uids.addAll(targets.keySet());
        for (int uid : uids) {
            boolean desired = enabled && policy.blocked(uid, now);
            // Uids whose state is unchanged are skipped unless their last attempt failed.
            if (desired == applied.containsKey(uid) && !retry.contains(uid)) {
                continue;
            }
            try {
                // A restriction uses the configured package, while a restore uses the package
                // recorded when the uid was restricted.
                String target = desired ? targets.get(uid) : applied.get(uid);
                String[] current = context.getPackageManager().getPackagesForUid(uid);
                // A uid that no longer has any packages is skipped without changing applied or
                // retry.
                if (current == null || current.length == 0) {
                    continue;
                }
                // If the chosen name is absent or no longer belongs to the uid, the uid's first
                // package is used instead.
                if (!Arrays.asList(current).contains(target)) {
                    target = current[0];
                }
                if (desired) {
                    // applied is updated before restrict, and restore happens before removal, so a
                    // throwing command leaves applied and retry set up for another attempt.
                    applied.put(uid, target);
                    sensors.restrict(target);
                } else {
                    sensors.restore(target);
                    applied.remove(uid);
                }
                retry.remove(uid);
                log.accept("MOTION_UID " + (desired ? "BLOCK" : "RESTORE") + " uid=" + uid);
            } catch (Exception exception) {
                retry.add(uid);
                failure = "部分应用设置失败：" + reason(exception);
                failure(exception);
            }
        }
        // The earliest pending window end schedules the next pass; a window ending at now+7000
        // runs reconcile again in 7000 ms, and never sooner than 1 ms.
        long next = policy.nextExpiry(now);
        if (next > 0) {
            worker.postDelayed(expiry, Math.max(1L, next - now));
        }
        if (!failure.isEmpty()) {
            // After any failure another pass runs in 5 s.
            worker.postDelayed(expiry, 5000L);
        }
        // An empty string reports success and clears a previously sent error.
        status(failure);
    }

    private void status(String failure) {
        // A status is sent only when it differs from the last one sent; before connect the context
        // is null, and nothing is sent while the snapshot reports the provider unreachable.
        if (context == null || failure.equals(sentStatus)
                || snapshot != null && !snapshot.reachable()) {
            return;
        }
        long identity = Binder.clearCallingIdentity();
        try {
            Bundle extra = new Bundle();
            extra.putString("error", failure);
            context.getContentResolver().call(MotionStore.URI, "backend", "1.2fix", extra);
            // sentStatus is updated only after the call succeeds, so a failed send is repeated on
            // the next status.
            sentStatus = failure;
        } catch (Exception ignored) {
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private void failure(Exception exception) {
        long now = SystemClock.elapsedRealtime();
        // For example, failures at t, t+4 s and t+11 s log only the first and the third.
        if (now - lastFailure > 10_000L) {
            lastFailure = now;
            log.accept("MOTION_ERROR " + reason(exception));
        }
    }

    private static String reason(Throwable failure) {
        Throwable current = failure;
        // Reflection wrappers are unwrapped so that the log shows the underlying exception.
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }
}
