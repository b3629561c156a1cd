/*
 * Applies per-uid budgets to partial wake locks inside the system power manager service, forcing
 * over-budget locks into the disabled state until their owner's budget allows them again. install
 * resolves private fields and methods by reflection, then hooks four points: the disabled-state
 * decision, the power state update pass, work-source changes and systemReady. systemReady records
 * the service instance, and every other path checks against it before acting. Refreshes run on
 * host.worker under the service's own lock: reconcile samples the wake lock list, reruns the
 * service's disabled-state update so decide can apply budgets, samples again, and posts a timer
 * for the earliest budget deadline.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.WorkSource;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

final class BackgroundWakeLockAccess {
    /**
     * Only the low 16 bits of mFlags hold the wake lock level and the rest are option bits, so
     * masking lets a lock with flags 0x10000001 still compare equal to PARTIAL_WAKE_LOCK (1).
     */
    private static final int WAKE_LOCK_LEVEL_MASK = 0xffff;

    private final BackgroundHost host;
    private final Field powerLock;
    private final Field wakeLocks;
    private final Field flags;
    private final Field owner;
    private final Field pkg;
    private final Field workSource;
    private final Field disabled;
    private final Method updateDisabled;
    /**
     * Holds the lock that decide has judged over budget, so the setDisabled hook on the same
     * thread forces disabled=true for that one instance only.
     */
    private final ThreadLocal<Object> restrict = new ThreadLocal<>();
    /**
     * One budget per owner uid, shared by all of that uid's eligible locks.
     */
    private final Map<Integer, BackgroundWakeBudget> budgets = new HashMap<>();
    /**
     * Identity-based because wake locks are matched by instance. While it is non-empty, decide,
     * observe and reconcile keep running even after configuration is switched off, so limited
     * locks still get their normal state back.
     */
    private final Set<Object> limited = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Runnable refresh = this::reconcile;
    private final Runnable timer = this::onDeadline;
    /**
     * Stays null until systemReady returns; until then hooks pass through and requestRefresh does
     * nothing.
     */
    private volatile Object service;
    /**
     * Uptime at which timer is posted, or Long.MAX_VALUE when none is pending; lets sample skip
     * reposting an unchanged deadline.
     */
    private long scheduled = Long.MAX_VALUE;
    /**
     * Starts true, so no lock is limited until connect reads a real audio mode; if connect fails
     * or finds no AudioManager, it stays true.
     */
    private volatile boolean callProtected = true;
    /**
     * Cleared on the first reflective failure. After that lockBudget returns null for every lock,
     * so the next update lets the service re-enable everything.
     */
    private volatile boolean healthy = true;

    private BackgroundWakeLockAccess(BackgroundHost host, Class<?> power, Class<?> wake)
            throws ReflectiveOperationException {
        this.host = host;
        powerLock = BackgroundHost.field(power, "mLock", Object.class);
        wakeLocks = BackgroundHost.field(power, "mWakeLocks", ArrayList.class);
        flags = BackgroundHost.field(wake, "mFlags", int.class);
        owner = BackgroundHost.field(wake, "mOwnerUid", int.class);
        pkg = BackgroundHost.field(wake, "mPackageName", String.class);
        workSource = BackgroundHost.field(wake, "mWorkSource", WorkSource.class);
        disabled = BackgroundHost.field(wake, "mDisabled", boolean.class);
        updateDisabled = BackgroundHost.method(power, "updateWakeLockDisabledStatesLocked", void.class);
    }

    static BackgroundWakeLockAccess install(XposedModule module, ClassLoader loader, BackgroundHost host)
            throws ReflectiveOperationException {
        Class<?> power = BackgroundHost.target(loader, "power.PowerManagerService");
        Class<?> wake = BackgroundHost.target(
                loader, "power.PowerManagerService$WakeLock");
        BackgroundWakeLockAccess access = new BackgroundWakeLockAccess(host, power, wake);
        Method decide = BackgroundHost.method(
                power, "setWakeLockDisabledStateLocked", boolean.class, wake);
        Method setDisabled = disabledMethod(wake);
        Method update = BackgroundHost.method(power, "updatePowerStateLocked", void.class);
        Method source = BackgroundHost.method(
                wake, "updateWorkSource", void.class, WorkSource.class);
        Method systemReady = BackgroundHost.method(power, "systemReady", void.class);
        // The hook on the decision method must see every call, so install fails outright if the
        // runtime cannot deoptimize it.
        if (!module.deoptimize(decide)) {
            throw new IllegalStateException("wake lock decision deoptimization unavailable");
        }
        ArrayList<XposedInterface.HookHandle> handles = new ArrayList<>();
        try {
            // When restrict names this lock, the original call runs with its argument replaced by
            // true; any other lock keeps the service's own decision.
            handles.add(BackgroundHost.hook(module, setDisabled, chain -> access.restrict.get()
                    == chain.getThisObject()
                    ? chain.proceed(new Object[] {true})
                    : chain.proceed()));
            handles.add(BackgroundHost.hook(module, decide, access::decide));
            // After each power state pass, observe re-samples the lock list so holding time and
            // the next deadline follow the new state.
            handles.add(BackgroundHost.hook(module, update, chain -> {
                Object result = chain.proceed();
                access.observe(chain.getThisObject());
                return result;
            }));
            // lockBudget skips locks that carry a WorkSource, so gaining or losing one changes
            // eligibility; a refresh is requested only when that presence flips.
            handles.add(BackgroundHost.hook(module, source, chain -> {
                if (!host.wakeLocksConfigured()) return chain.proceed();
                Object lock = chain.getThisObject();
                boolean hadWorkSource = access.workSource.get(lock) != null;
                Object result = chain.proceed();
                boolean hasWorkSource = access.workSource.get(lock) != null;
                if (hadWorkSource != hasWorkSource) access.requestRefresh();
                return result;
            }));
            handles.add(BackgroundHost.hook(module, systemReady, chain -> {
                Object result = chain.proceed();
                access.service = chain.getThisObject();
                access.requestRefresh();
                return result;
            }));
        } catch (RuntimeException exception) {
            for (XposedInterface.HookHandle handle : handles) handle.unhook();
            throw exception;
        }
        return access;
    }

    static Method disabledMethod(Class<?> wake) throws NoSuchMethodException {
        return BackgroundHost.method(
                wake, "setDisabled", boolean.class, boolean.class);
    }

    void connect(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return;
        try {
            // The listener only reports later changes, so the current mode is applied right after
            // registering.
            audio.addOnModeChangedListener(host.worker::post, this::audioModeChanged);
            audioModeChanged(audio.getMode());
        } catch (RuntimeException exception) {
            host.unavailable("WAKE_LOCK_CALL_STATE", exception);
        }
    }

    private void audioModeChanged(int mode) {
        // Any mode other than MODE_NORMAL, such as ringing or in a call, suspends every budget
        // until the mode returns to normal.
        callProtected = mode != AudioManager.MODE_NORMAL;
        requestRefresh();
    }

    void requestRefresh() {
        if (service == null) return;
        // Removing before posting merges a burst of requests into one pending reconcile.
        host.worker.removeCallbacks(refresh);
        host.worker.post(refresh);
    }

    private Object decide(XposedInterface.Chain chain) throws Throwable {
        if (chain.getThisObject() != service) return chain.proceed();
        if (!host.wakeLocksConfigured() && limited.isEmpty()) return chain.proceed();
        Object wake = chain.getArg(0);
        long now = SystemClock.elapsedRealtime();
        BackgroundWakeBudget budget = lockBudget(wake, now);
        // Ineligible or under-budget locks leave limited and keep the service's own decision.
        if (budget == null || !budget.exhausted(now)) {
            limited.remove(wake);
            return chain.proceed();
        }
        limited.add(wake);
        // The outer value is saved and restored, so a nested decision on the same thread does not
        // lose the lock the outer call is restricting.
        Object previous = restrict.get();
        restrict.set(wake);
        try {
            return chain.proceed();
        } finally {
            if (previous == null) restrict.remove();
            else restrict.set(previous);
        }
    }

    private BackgroundWakeBudget lockBudget(Object wake, long now) throws IllegalAccessException {
        // A lock has a budget only while healthy, not in a call, configured, at partial level,
        // without a WorkSource, with a package name, and with a rule from host.
        if (!healthy || callProtected || !host.wakeLocksConfigured()
                || (flags.getInt(wake) & WAKE_LOCK_LEVEL_MASK) != PowerManager.PARTIAL_WAKE_LOCK
                || workSource.get(wake) != null) return null;
        String name = (String) pkg.get(wake);
        if (name == null) return null;
        int uid = owner.getInt(wake);
        BackgroundStore.WakeLockRule rule = host.wakeLockRule(uid, name);
        return rule == null ? null : budget(uid, rule, now);
    }

    private BackgroundWakeBudget budget(
            int uid, BackgroundStore.WakeLockRule rule, long now) {
        long foreground = host.foregroundChange(uid);
        BackgroundWakeBudget budget = budgets.get(uid);
        // A change in the uid's foreground stamp or its rule replaces the budget with a fresh one
        // starting at now, which resets its accounting.
        if (budget == null || budget.foregroundChange != foreground
                || !budget.rule.equals(rule)) {
            budget = new BackgroundWakeBudget(rule, foreground, now);
            budgets.put(uid, budget);
        }
        return budget;
    }

    private void observe(Object power) {
        if (power != service || (!host.wakeLocksConfigured() && limited.isEmpty()
                && budgets.isEmpty())) return;
        try {
            sample(power);
        } catch (IllegalAccessException exception) {
            healthy = false;
            host.unavailable("WAKE_LOCK", exception);
            requestRefresh();
        }
    }

    private void sample(Object power) throws IllegalAccessException {
        long now = SystemClock.elapsedRealtime();
        // Drops budgets during a call, after a failure, or once the uid no longer has a rule.
        budgets.keySet().removeIf(uid -> callProtected || !healthy
                || host.wakeLockRule(uid, null) == null);
        // held counts uids with eligible locks; active counts only those whose eligible lock is
        // currently enabled, and only that counts as holding time.
        HashSet<Integer> held = new HashSet<>();
        HashSet<Integer> active = new HashSet<>();
        Set<Object> retained = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean exhausted = false;
        @SuppressWarnings("unchecked")
        ArrayList<Object> all = (ArrayList<Object>) wakeLocks.get(power);
        for (Object wake : all) {
            boolean old = limited.contains(wake);
            if (old) retained.add(wake);
            BackgroundWakeBudget budget = lockBudget(wake, now);
            if (budget != null) {
                int uid = owner.getInt(wake);
                held.add(uid);
                if (!disabled.getBoolean(wake)) active.add(uid);
            }
            // Flags any lock whose limited state no longer matches its budget, so next becomes now
            // and the timer re-runs the decision at once.
            if (old != (budget != null && budget.exhausted(now))) exhausted = true;
        }
        // Forgets limited locks that are no longer in the service list.
        limited.retainAll(retained);
        long next = exhausted ? now : Long.MAX_VALUE;
        for (Map.Entry<Integer, BackgroundWakeBudget> entry : budgets.entrySet()) {
            int uid = entry.getKey();
            BackgroundWakeBudget budget = entry.getValue();
            budget.holding(active.contains(uid), now);
            next = Math.min(next, budget.deadline(now, held.contains(uid)));
        }
        // Deadlines are in elapsedRealtime but postAtTime uses uptime, so only the delay carries
        // over, clamped at zero: now 5000, next 8000 and uptime 4000 give due 7000.
        long due = next == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : SystemClock.uptimeMillis() + Math.max(0, next - now);
        // An unchanged due time keeps the timer that is already posted.
        if (due == scheduled) return;
        host.worker.removeCallbacks(timer);
        scheduled = due;
        if (due != Long.MAX_VALUE) host.worker.postAtTime(timer, due);
    }

    private void onDeadline() {
        reconcile(true);
    }

    private void reconcile() {
        reconcile(false);
    }

    private void reconcile(boolean timerRun) {
        Object power = service;
        if (power == null) return;
        try {
            synchronized (powerLock.get(power)) {
                // The posted timer has fired, so no timer is pending any more.
                if (timerRun) scheduled = Long.MAX_VALUE;
                if (!host.wakeLocksConfigured() && limited.isEmpty() && budgets.isEmpty()) {
                    return;
                }
                // An ordinary refresh creates budgets for every active uid that has a rule, so
                // accounting starts even before decide sees their locks.
                if (!timerRun && healthy && !callProtected) {
                    long now = SystemClock.elapsedRealtime();
                    for (int uid : host.activeUids()) {
                        BackgroundStore.WakeLockRule rule = host.wakeLockRule(uid, null);
                        if (rule != null) budget(uid, rule, now);
                    }
                }
                // The first sample books holding time up to now under the old states; the update
                // reruns decide for each lock; the second sample records the new disabled states
                // and reschedules.
                sample(power);
                updateDisabled.invoke(power);
                sample(power);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // On failure the timer is cancelled, and if any locks were limited the update runs
            // once more; with healthy now false, each lock gets its normal state back.
            healthy = false;
            host.unavailable("WAKE_LOCK", exception);
            host.worker.removeCallbacks(timer);
            try {
                synchronized (powerLock.get(power)) {
                    scheduled = Long.MAX_VALUE;
                    if (!limited.isEmpty()) updateDisabled.invoke(power);
                }
            } catch (ReflectiveOperationException | RuntimeException restoreException) {
                host.unavailable("WAKE_LOCK_RESTORE", restoreException);
            }
        }
    }

}
