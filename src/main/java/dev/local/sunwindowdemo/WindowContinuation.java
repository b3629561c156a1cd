/*
 * Keeps chosen hidden tasks and activities running instead of letting the window manager put them
 * to sleep or hide them. install() hooks the sleep predicate and sleep completion on TaskFragment
 * and Task, plus the activity visibility predicate. Each hook asks the engine, per object, whether
 * to keep something running or to park a visible activity hidden. An instance handles the power
 * side separately: update() receives the uids and package names that should keep running, renews a
 * temporary power-exemption entry and a timed partial wake lock for each, and releases locks for
 * uids no longer listed.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class WindowContinuation {

    private final Context context;
    private final Object exemptions;
    private final Method allow;
    private final int reason;
    private final Consumer<String> log;
    /**
     * These plain HashMaps have no locking, and update() adds none of its own.
     */
    private final Map<Integer, PowerManager.WakeLock> locks =
            new HashMap<>();
    private final Map<Integer, Long> renewed = new HashMap<>();

    /**
     * PowerExemptionManager is resolved by name, and addToTemporaryAllowList takes package, reason
     * code, reason text and duration in milliseconds. The constructor throws if the service is
     * unavailable.
     */
    WindowContinuation(Context context, Consumer<String> log)
            throws Exception {
        this.context = context;
        this.log = log;
        Class<?> exemptionType = Class.forName(
                "android.os.PowerExemptionManager"
        );
        allow = exemptionType.getDeclaredMethod(
                "addToTemporaryAllowList",
                String.class, int.class, String.class, long.class
        );
        exemptions = context.getSystemService(exemptionType);
        reason = exemptionType
                .getField("REASON_OTHER").getInt(null);
        if (exemptions == null) {
            throw new IllegalStateException("power exemption service");
        }
    }

    /**
     * desired maps each uid to its package name. First every lock whose uid is absent is released,
     * then each listed uid is renewed when due.
     */
    void update(Map<Integer, String> desired) {
        for (int uid : new ArrayList<>(locks.keySet())) {
            if (!desired.containsKey(uid)) {
                PowerManager.WakeLock lock = locks.remove(uid);
                renewed.remove(uid);
                try {
                    // A lock can already have timed out, hence the isHeld check; any
                    // RuntimeException from release is swallowed so the other uids are still
                    // processed.
                    if (lock.isHeld()) lock.release();
                } catch (RuntimeException ignored) {
                }
                log.accept("EDGE_CONTINUATION_RELEASE uid=" + uid);
            }
        }
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<Integer, String> entry : desired.entrySet()) {
            int uid = entry.getKey();
            // Uids below 10000, Android's system range, are skipped, as is any uid renewed less
            // than 30 s ago. The -90000 default makes a never-seen uid due at once; for example,
            // at now 5000 the difference is 95000.
            if (uid < Process.FIRST_APPLICATION_UID
                    || now - renewed.getOrDefault(uid, -90_000L)
                    < 30_000L) {
                continue;
            }
            PowerManager.WakeLock lock = locks.get(uid);
            try {
                // The 60 s allow-list entry and the 90 s wake lock both outlast the 30 s renewal
                // interval, so regular update() calls keep them continuous.
                allow.invoke(
                        exemptions,
                        entry.getValue(),
                        reason,
                        "NativeComplements edge-hidden",
                        60_000L
                );
                if (lock == null) {
                    PowerManager power = context.getSystemService(
                            PowerManager.class
                    );
                    lock = power.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "NativeComplements:edge:" + uid
                    );
                    // Not reference-counted, so each renewal's acquire only resets the timeout,
                    // and a single release always frees it.
                    lock.setReferenceCounted(false);
                    locks.put(uid, lock);
                }
                lock.acquire(90_000L);
                renewed.put(uid, now);
                log.accept("EDGE_CONTINUATION_RENEW uid=" + uid);
            } catch (Exception | LinkageError e) {
                // The lock is dropped so the next attempt creates a fresh one.
                if (lock != null && lock.isHeld()) lock.release();
                locks.remove(uid);
                // Record the attempt so a failing power path is retried only after the renewal interval.
                renewed.put(uid, now);
                log.accept("EDGE_CONTINUATION_POWER_FAILED "
                        + FrameworkAccess.reason(e));
            }
        }
    }

    /**
     * Every method is resolved and checked before the first hook. Any failure unhooks what was
     * added, logs, and leaves the engine without continuationReady.
     */
    static void install(
            XposedModule module,
            FrameworkAccess access,
            WindowEngine engine,
            Consumer<String> log
    ) {
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Class<?> taskFragment = Class.forName(
                    "com.android.server.wm.TaskFragment", false,
                    access.task.getClassLoader()
            );
            // Sets hook a method only once if the lookup returns the same Method for both types.
            Set<Method> sleep = new HashSet<>();
            Set<Method> possible = new HashSet<>();
            for (Class<?> type : new Class<?>[]{
                    taskFragment, access.task
            }) {
                sleep.add(access.method(
                        type, "shouldSleepActivities"
                ));
                possible.add(access.method(
                        type, "sleepIfPossible", boolean.class
                ));
            }
            Method visible = access.method(
                    access.activity, "shouldBeVisibleUnchecked"
            );
            for (Method method : sleep) {
                if (method.getReturnType() != boolean.class) {
                    throw new NoSuchMethodException("sleep predicate");
                }
            }
            for (Method method : possible) {
                if (method.getReturnType()
                        != boolean.class) {
                    throw new NoSuchMethodException("sleep completion");
                }
            }
            if (visible.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("visibility predicate");
            }
            Class<?> atmService = Class.forName(
                    "com.android.server.wm.ActivityTaskManagerService",
                    false, access.task.getClassLoader()
            );
            access.field(atmService, "mShuttingDown");
            for (Method method : sleep) {
                hooks.add(module.hook(method)
                        .setExceptionMode(
                                XposedInterface.ExceptionMode.PROTECTIVE
                        )
                        .intercept(chain -> {
                    // Kept tasks report that their activities should not sleep.
                    if (engine.continueHiddenTask(
                            chain.getThisObject()
                    )) {
                        return false;
                    }
                    return chain.proceed();
                }));
            }
            for (Method method : possible) {
                hooks.add(module.hook(method)
                        .setExceptionMode(
                                XposedInterface.ExceptionMode.PROTECTIVE
                        )
                        .intercept(chain -> {
                    // For kept tasks, true is returned without running the framework's sleep
                    // logic.
                    if (engine.continueHiddenTask(
                            chain.getThisObject()
                    )) {
                        return true;
                    }
                    return chain.proceed();
                }));
            }
            hooks.add(module.hook(visible)
                    .setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE
                    )
                    .intercept(chain -> {
                // The framework's own answer is always computed first, then adjusted per activity
                // by the engine.
                boolean nativeVisible = (boolean) chain.proceed();
                Object thisObject = chain.getThisObject();
                // Visible activities may be parked hidden; invisible ones may be kept visible.
                return nativeVisible
                        ? !engine.parkHiddenActivity(thisObject)
                        : engine.continueHiddenActivity(thisObject);
            }));
            // Deoptimize the caller so the visibility hook is not bypassed by inlining.
            if (!module.deoptimize(access.method(
                    access.activity,
                    "updateAndCheckVisibility",
                    boolean.class, boolean.class
            ))) {
                throw new IllegalStateException("visibility caller deoptimization");
            }
            // Signalled only after every primary hook and the deoptimization are in place.
            engine.continuationReady();
            log.accept("EDGE_CONTINUATION_READY hooks=" + hooks.size());
            // Optional extra path: passiveHiddenReady is called only when the helper method
            // exists, returns void and deoptimizes.
            try {
                Class<?> visibilityHelper = Class.forName(
                        "com.android.server.wm.EnsureActivitiesVisibleHelper",
                        false,
                        access.task.getClassLoader()
                );
                Method setVisibility = access.method(
                        visibilityHelper,
                        "setActivityVisibilityState",
                        access.activity,
                        access.activity,
                        boolean.class
                );
                if (setVisibility.getReturnType() == void.class
                        && module.deoptimize(setVisibility)) {
                    engine.passiveHiddenReady();
                }
            } catch (Exception | LinkageError e) {
                // The primary continuation stays installed when the helper is unavailable.
                log.accept("EDGE_BACKGROUND_UNAVAILABLE "
                        + FrameworkAccess.reason(e));
            }
        } catch (Throwable e) {
            // Unhooks in insertion order and ignores individual failures, so one failure does not
            // leave the other hooks active.
            for (XposedInterface.HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            log.accept("EDGE_CONTINUATION_UNAVAILABLE "
                    + FrameworkAccess.reason(e));
        }
    }
}
