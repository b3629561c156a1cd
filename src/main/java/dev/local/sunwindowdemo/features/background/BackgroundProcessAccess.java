/*
 * Adjusts how the Android activity manager ranks, freezes and kills app processes through Xposed
 * hooks, following per-app BackgroundPolicy rules supplied by the host. install builds one
 * reflective accessor over the process record. It then hooks the OOM-adjust pass, the
 * freeze-policy query, the idle allowlist update, freeze scheduling, the freezability callback and
 * the process kill. Each optional group that fails is reported through host.unavailable while the
 * others stay installed. Every hook routes through decision(), which combines the app's rule with
 * work, foreground and allowlist signals; idleAccess and idleFreeze are published once during
 * install and read from hook threads.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class BackgroundProcessAccess {
    /**
     * The cached band is 900 to 999 inclusive; a kept process is moved to 850, just below it.
     */
    private static final int CACHED_MIN_ADJ = 900, CACHED_MAX_ADJ = 999, RETAINED_ADJ = 850;
    /**
     * In apply, a kept process whose state lies in 15 through 19 is rewritten to 10.
     */
    private static final int SERVICE_STATE = 10, LAST_ACTIVITY_STATE = 15, LAST_CACHED_STATE = 19;
    /**
     * At most six processes at once are spared from the cached and empty limit kills; a seventh
     * candidate is killed normally.
     */
    private static final int MAX_ORDINARY_CACHE_EXEMPTIONS = 6;
    /**
     * Freeze delays longer than this are clamped to 5,000 ms for processes whose decision is
     * FREEZE.
     */
    static final long FREEZE_DELAY_MS = 5_000;

    private final BackgroundHost host;
    private final Class<?> process;
    private final Field appInfo, realUid, name;
    private final Method getAdj, setAdj, getPid, getStartSequence, getThread, kill;
    private final CacheStateAccess cacheState;
    private final WorkAccess nativeWork;
    /**
     * Weak keys let a dropped process record leave the map on its own; the stored pid and start
     * sequence detect when a record no longer describes the same running process.
     */
    private final Map<Object, ProcessStart> cacheExemptions = new WeakHashMap<>();
    /**
     * Volatile because install writes these and hook callbacks on other threads read them; null
     * means the feature could not be installed.
     */
    private volatile IdleAccess idleAccess;
    private volatile BackgroundIdleFreezeAccess idleFreeze;

    /**
     * Resolves every required member before any hook exists, so a missing one throws and nothing
     * is hooked. The class check rejects builds where ProcessRecord does not extend
     * ProcessRecordInternal.
     */
    private BackgroundProcessAccess(ClassLoader loader, BackgroundHost host)
            throws ReflectiveOperationException {
        this.host = host;
        process = BackgroundHost.target(loader, "am.ProcessRecord");
        Class<?> record = BackgroundHost.target(loader, "am.psc.ProcessRecordInternal");
        if (!record.isAssignableFrom(process)) {
            throw new NoSuchMethodException("process state controller");
        }
        appInfo = BackgroundHost.field(process, "info", ApplicationInfo.class);
        realUid = BackgroundHost.field(record, "uid", int.class);
        name = BackgroundHost.field(record, "processName", String.class);
        getAdj = BackgroundHost.method(record, "getCurAdj", int.class);
        setAdj = BackgroundHost.method(record, "setCurAdj", void.class, int.class);
        getPid = BackgroundHost.method(process, "getPid", int.class);
        getStartSequence = BackgroundHost.method(process, "getStartSeq", long.class);
        getThread = BackgroundHost.method(process, "getThread",
                BackgroundHost.type(loader, "android.app.IApplicationThread"));
        kill = BackgroundHost.method(process, "killLocked", void.class, String.class, String.class,
                int.class, int.class, BackgroundHost.type(loader, "android.app.ApplicationExitInfo$AnrInfo"),
                boolean.class, boolean.class);
        // The cache-state and CPU-reason accessors are optional: a failure is reported and the
        // field stays null, and every user checks for null.
        CacheStateAccess state = null;
        try {
            state = new CacheStateAccess(BackgroundHost.method(record, "getCurProcState", int.class),
                    BackgroundHost.method(record, "setCurProcState", void.class, int.class));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("CACHE_STATE", failure);
        }
        cacheState = state;
        WorkAccess work = null;
        try {
            work = new WorkAccess(
                    BackgroundHost.method(record, "getCurCpuTimeReasons", int.class),
                    BackgroundHost.method(record, "getCurImplicitCpuTimeReasons", int.class));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("NATIVE_WORK", failure);
        }
        nativeWork = work;
    }

    /**
     * Core hooks go in first and any failure there aborts everything under PROCESS; later groups
     * fail independently. Smart idle freeze runs after the allowlist step because it needs
     * idleAccess.
     */
    static void install(XposedModule module, ClassLoader loader, BackgroundHost host,
            Consumer<String> log) {
        BackgroundProcessAccess access;
        try {
            access = new BackgroundProcessAccess(loader, host);
            Class<?> adjuster = BackgroundHost.target(loader, "am.psc.OomAdjuster");
            Class<?> record = BackgroundHost.target(loader, "am.psc.ProcessRecordInternal");
            Method apply = BackgroundHost.method(adjuster, "applyOomAdjLSP", void.class,
                    record, boolean.class);
            Method frozen = BackgroundHost.method(adjuster, "getFreezePolicy", boolean.class,
                    record);
            XposedInterface.HookHandle oom = BackgroundHost.hook(module, apply, chain -> {
                Object target = chain.getArg(0);
                // apply runs before proceed so the adjusted values are what applyOomAdjLSP then
                // applies.
                if (host.enabled()) access.apply(target);
                return chain.proceed();
            });
            try {
                BackgroundHost.hook(module, frozen, chain -> {
                    if (host.enabled()) {
                        Decision decision = access.decision(chain.getArg(0));
                        // Returning false reports the process as not freezable when it has running
                        // work or an ALLOW action; otherwise the original policy answers.
                        if (decision != null && decision.keepRunnable()) return false;
                    }
                    return chain.proceed();
                });
            } catch (RuntimeException failure) {
                // Removing the first hook keeps the OOM and freeze-policy hooks all-or-nothing.
                oom.unhook();
                throw failure;
            }
            log.accept("BACKGROUND_PROCESS_READY");
            try {
                access.installIdleAllowlist(module, loader);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                host.unavailable("SMART_IDLE_ALLOWLIST", failure);
            }
            try {
                access.installFreezeDelay(module, loader);
                log.accept("BACKGROUND_FREEZE_DELAY_READY");
            } catch (ReflectiveOperationException | RuntimeException failure) {
                host.unavailable("FREEZE_DELAY", failure);
            }
            try {
                // The freezer access is given shouldUseV2 and blockFreeze as callbacks, so its
                // choices use the same decision logic.
                host.freezerAccess(BackgroundFreezerAccess.install(module, loader, host,
                        access::shouldUseV2, access::blockFreeze));
                // allowsIdleFreeze calls idleAccess without a null check, so this step is only
                // attempted once the allowlist hook is in place and CPU reasons are readable.
                if (access.idleAccess != null && access.nativeWork != null) {
                    try {
                        access.installIdleFreeze(module, loader, record);
                        log.accept("BACKGROUND_SMART_IDLE_READY");
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        host.unavailable("SMART_IDLE", failure);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                host.unavailable("FREEZER_METHODS", failure);
            }
            try {
                // Only kills caused by the cached or empty process limits are considered.
                BackgroundHost.hook(module, access.kill, chain -> {
                    // Argument 2 must be 13 and argument 3 must pair with the reason text, 2 with
                    // cached and 3 with empty; any other kill passes through.
                    if (!host.enabled() || (int) chain.getArg(2) != 13) {
                        return chain.proceed();
                    }
                    Object reason = chain.getArg(1);
                    if (("too many cached".equals(reason) && (int) chain.getArg(3) == 2)
                            || ("too many empty".equals(reason) && (int) chain.getArg(3) == 3)) {
                        // Returning null skips the kill call entirely, leaving the process alive.
                        return access.keepForOrdinaryCacheLimit(chain.getThisObject())
                                ? null : chain.proceed();
                    }
                    return chain.proceed();
                });
                log.accept("BACKGROUND_CACHE_LIMIT_READY");
            } catch (RuntimeException failure) {
                host.unavailable("CACHE_LIMIT", failure);
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("PROCESS", failure);
        }
    }

    /**
     * proceed runs before the recompute so the new allowlist array is already stored when it is
     * read. idleAccess is published only after the hook is installed.
     */
    private void installIdleAllowlist(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> service = BackgroundHost.target(loader, "am.ActivityManagerService");
        IdleAccess access = new IdleAccess(
                BackgroundHost.field(service, "mProcLock",
                        BackgroundHost.target(loader, "am.ActivityManagerGlobalLock")),
                BackgroundHost.field(service, "mDeviceIdleAllowlist", int[].class));
        Method update = BackgroundHost.method(
                BackgroundHost.target(loader, "am.ActivityManagerService$LocalService"),
                "setDeviceIdleAllowlist", void.class, int[].class, int[].class);
        BackgroundHost.hook(module, update, chain -> {
            Object result = chain.proceed();
            if (host.enabled()) host.recomputeLater();
            return result;
        });
        idleAccess = access;
    }

    /**
     * For a process that smart rules would freeze, a call that reports it as not freezable is
     * rewritten to report true, and the process is remembered; arguments 2 to 5 pass through
     * unchanged. The hook exists before idleFreeze is built; until then it sees null and passes
     * through, and if construction fails the hook is removed.
     */
    private void installIdleFreeze(XposedModule module, ClassLoader loader, Class<?> record)
            throws ReflectiveOperationException {
        Class<?> callback = BackgroundHost.target(loader,
                "am.ActivityManagerService$OomAdjusterCallback");
        Method policy = BackgroundHost.method(callback, "onProcessFreezabilityChanged",
                void.class, record, boolean.class, int.class, boolean.class, int.class, int.class);
        XposedInterface.HookHandle handle = BackgroundHost.hook(module, policy, chain -> {
            BackgroundIdleFreezeAccess access = idleFreeze;
            Object app = chain.getArg(0);
            // Any rejected check leaves the call untouched, including calls that already report
            // true.
            if (Boolean.TRUE.equals(chain.getArg(1)) || access == null || !access.holdsLock()
                    || !allowsIdleFreeze(access, app)) return chain.proceed();
            access.remember(app);
            return chain.proceed(new Object[]{app, true, chain.getArg(2), chain.getArg(3),
                    chain.getArg(4), chain.getArg(5)});
        });
        try {
            idleFreeze = new BackgroundIdleFreezeAccess(module, loader, host);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            handle.unhook();
            throw failure;
        }
    }

    /**
     * Requires a real process record whose uid matches its ApplicationInfo, a process that
     * inherits smart behaviour, a FREEZE action and the idle freeze's own consent. Unlike
     * decision(), the allowlist exemption here is computed regardless of the rule's mode.
     */
    private boolean allowsIdleFreeze(BackgroundIdleFreezeAccess access, Object target)
            throws ReflectiveOperationException {
        if (!process.isInstance(target)) return false;
        ApplicationInfo info = (ApplicationInfo) appInfo.get(target);
        if (info == null || info.uid != realUid.getInt(target)) return false;
        BackgroundPolicy.AppRule rule = host.rule(info);
        String processName = (String) name.get(target);
        return rule != null && processName != null
                && BackgroundPolicy.inheritsSmart(rule, processName)
                && BackgroundPolicy.action(rule, info.packageName, processName,
                        info.processName != null ? info.processName : info.packageName,
                        idleAccess.exempt(host.manager(), info.uid))
                        == BackgroundPolicy.Action.FREEZE && access.allows(target, info.uid);
    }

    /**
     * While freezeAppAsyncLSP runs for a chosen process, that process is marked in a thread local.
     * A nested updateEarliestFreezableTime call on the same thread sees the marker and clamps the
     * delay: a 10,000 ms request becomes 5,000, while 3,000 stays 3,000.
     */
    private void installFreezeDelay(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> optimizer = BackgroundHost.target(loader, "am.CachedAppOptimizer");
        Method normalFreeze = BackgroundHost.method(optimizer, "freezeAppAsyncLSP",
                void.class, process);
        Method earliest = BackgroundHost.method(optimizer, "updateEarliestFreezableTime",
                long.class, process, long.class);
        // Marks the process whose freeze is being scheduled so its delay can be shortened.
        ThreadLocal<Object> scheduled = new ThreadLocal<>();
        XposedInterface.HookHandle request = BackgroundHost.hook(module, normalFreeze, chain -> {
            if (!host.enabled() || !host.strictSignalsReady() || nativeWork == null) {
                return chain.proceed();
            }
            Object target = chain.getArg(0);
            Decision decision = decision(target);
            // Processes that are still working are only shortened when the idle freeze extended
            // them and still allows freezing.
            if (decision == null || decision.mode == BackgroundPolicy.Mode.ALLOW
                    || decision.action != BackgroundPolicy.Action.FREEZE
                    || (decision.runningWork && !accessIdleFreeze(target))) return chain.proceed();
            // The previous marker is restored in finally so a nested call cannot clear an outer
            // one. The entry is removed when there was none, so no value stays on the thread.
            Object previous = scheduled.get();
            scheduled.set(target);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) {
                    scheduled.remove();
                } else {
                    scheduled.set(previous);
                }
            }
        });
        try {
            BackgroundHost.hook(module, earliest, chain -> {
                Object target = chain.getArg(0);
                // Identity comparison, so only the exact record marked by the outer call is
                // clamped.
                return host.enabled() && scheduled.get() == target
                        && (long) chain.getArg(1) > FREEZE_DELAY_MS
                        ? chain.proceed(new Object[]{target, FREEZE_DELAY_MS})
                        : chain.proceed();
            });
        } catch (RuntimeException failure) {
            request.unhook();
            throw failure;
        }
    }

    /**
     * Only processes the idle freeze has extended, checked while holding its lock, count as
     * idle-freezable.
     */
    private boolean accessIdleFreeze(Object target) throws ReflectiveOperationException {
        BackgroundIdleFreezeAccess access = idleFreeze;
        return access != null && access.holdsLock() && access.wasExtended(target)
                && allowsIdleFreeze(access, target);
    }

    /**
     * Returns null when the process is not a record, its uid does not match its ApplicationInfo,
     * there is no rule or process name, or there is nothing to act on. A foreground uid always
     * gets ALLOW with work set and keepActive false.
     */
    private Decision decision(Object target) throws ReflectiveOperationException {
        if (!process.isInstance(target)) return null;
        ApplicationInfo info = (ApplicationInfo) appInfo.get(target);
        if (info == null || realUid.getInt(target) != info.uid) return null;
        BackgroundPolicy.AppRule rule = host.rule(info);
        if (rule == null) return null;
        boolean work = host.working(info.uid, rule)
                || nativeWork != null && nativeWork.working(target);
        String processName = (String) name.get(target);
        if (processName == null) return null;
        String mainProcess = info.processName != null ? info.processName : info.packageName;
        IdleAccess idle = idleAccess;
        // The allowlist exemption applies only to SMART rules, and exempt returns false unless the
        // caller holds the process lock.
        boolean exempt = rule.mode() == BackgroundPolicy.Mode.SMART && idle != null
                && idle.exempt(host.manager(), info.uid);
        BackgroundPolicy.Action action = BackgroundPolicy.action(rule, info.packageName,
                processName, mainProcess, exempt);
        // A visible window only keeps the process alive long enough to reach the foreground check
        // below.
        if (action == null && !work && !host.visibleWindow(info.uid)) return null;
        boolean inheritsSmart = BackgroundPolicy.inheritsSmart(rule, processName);
        if (host.foreground(info.uid)) {
            return new Decision(BackgroundPolicy.Action.ALLOW, false, true, rule.mode(),
                    false, inheritsSmart);
        }
        if (action == null && !work) return null;
        // message marks SMART processes allowed to run that BackgroundPolicy names as messaging
        // processes; such processes are lifted out of the cached band and are eligible for
        // cache-limit exemptions.
        boolean message = rule.mode() == BackgroundPolicy.Mode.SMART
                && action == BackgroundPolicy.Action.ALLOW
                && BackgroundPolicy.messageProcess(info.packageName, processName, mainProcess);
        return new Decision(action, message, work, rule.mode(), BackgroundPolicy.keepRunning(
                rule, info.packageName, processName, mainProcess), inheritsSmart);
    }

    /**
     * True only for a plain FREEZE decision with no running work on a process that does not
     * inherit smart behaviour.
     */
    private boolean shouldUseV2(Object target) throws ReflectiveOperationException {
        Decision decision = decision(target);
        return decision != null && !decision.inheritsSmart
                && decision.action == BackgroundPolicy.Action.FREEZE
                && !decision.runningWork;
    }

    /**
     * An idle-extended process with native CPU protection is judged by the idle freeze check
     * alone. Otherwise the freeze is blocked when the process is runnable and either the rule is
     * SMART or strict signals are ready.
     */
    private boolean blockFreeze(Object target) throws ReflectiveOperationException {
        BackgroundIdleFreezeAccess access = idleFreeze;
        if (access != null && access.holdsLock() && access.wasExtended(target)
                && access.hasNativeCpuProtection(target)) return !allowsIdleFreeze(access, target);
        Decision decision = decision(target);
        return decision != null && (decision.mode == BackgroundPolicy.Mode.SMART
                || host.strictSignalsReady()) && decision.keepRunnable();
    }

    /**
     * First pass: the rule's background adjustment is written only while the process has an
     * application thread. The decision pass then re-reads the adjustment, so it sees the first
     * pass's result.
     */
    private void apply(Object target) throws ReflectiveOperationException {
        if (process.isInstance(target)) {
            ApplicationInfo info = (ApplicationInfo) appInfo.get(target);
            String processName = (String) name.get(target);
            if (info != null && processName != null && info.uid == realUid.getInt(target)) {
                BackgroundPolicy.AppRule customRule = host.rule(info);
                if (customRule != null) {
                    host.observeProcess(info.packageName, processName);
                    int originalAdj = (int) getAdj.invoke(target);
                    String mainProcess = info.processName != null ? info.processName
                            : info.packageName;
                    int adj = BackgroundPolicy.backgroundAdj(customRule, processName, mainProcess,
                            originalAdj);
                    if (adj != originalAdj && getThread.invoke(target) != null) {
                        setAdj.invoke(target, adj);
                    }
                }
            }
        }
        Decision decision = decision(target);
        if (decision == null) return;
        int adj = (int) getAdj.invoke(target);
        // Negative values and anything above the cached band are left alone.
        if (adj < 0 || adj > CACHED_MAX_ADJ) return;
        // For example, a kept process at 905 in state 17 becomes state 10 at 850. The check below
        // uses the value read before this write, so such a process still reaches the message step.
        if (decision.keepActive && cacheState != null && getThread.invoke(target) != null) {
            int state = (int) cacheState.getState.invoke(target);
            if (state >= LAST_ACTIVITY_STATE && state <= LAST_CACHED_STATE) {
                cacheState.setState.invoke(target, SERVICE_STATE);
            }
            if (adj >= CACHED_MIN_ADJ) setAdj.invoke(target, RETAINED_ADJ);
        }
        if (adj < CACHED_MIN_ADJ) return;
        if (decision.message) setAdj.invoke(target, RETAINED_ADJ);
    }

    /**
     * Only message or keepActive processes with a positive pid and start sequence qualify. Stale
     * entries are pruned before counting, and an existing entry keeps its slot even when all six
     * are taken.
     */
    private boolean keepForOrdinaryCacheLimit(Object target)
            throws ReflectiveOperationException {
        Decision decision = decision(target);
        if (decision == null || !decision.message && !decision.keepActive) return false;
        ProcessStart start = processStart(target);
        if (start.pid() <= 0 || start.sequence() <= 0) return false;
        cacheExemptions.entrySet().removeIf(
                entry -> !isCurrentMessageProcess(entry.getKey(), entry.getValue()));
        if (cacheExemptions.containsKey(target)) return true;
        if (cacheExemptions.size() >= MAX_ORDINARY_CACHE_EXEMPTIONS) return false;
        cacheExemptions.put(target, start);
        return true;
    }

    /**
     * An entry stays valid only while the process still qualifies, has the same pid and start
     * sequence, and has an application thread; a reflective failure drops it.
     */
    private boolean isCurrentMessageProcess(Object target, ProcessStart expected) {
        try {
            Decision decision = decision(target);
            return decision != null && (decision.message || decision.keepActive)
                    && processStart(target).equals(expected) && getThread.invoke(target) != null;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Pid and start sequence together tell a restarted process apart from the record's earlier
     * run.
     */
    private ProcessStart processStart(Object target) throws ReflectiveOperationException {
        return new ProcessStart((int) getPid.invoke(target),
                (long) getStartSequence.invoke(target));
    }

    private record CacheStateAccess(Method getState, Method setState) {}

    private record Decision(BackgroundPolicy.Action action, boolean message, boolean runningWork,
                            BackgroundPolicy.Mode mode, boolean keepActive, boolean inheritsSmart) {
        /**
         * Running work or an ALLOW action means the process must not be frozen.
         */
        boolean keepRunnable() {
            return runningWork || action == BackgroundPolicy.Action.ALLOW;
        }
    }

    private record ProcessStart(int pid, long sequence) {}

    /**
     * A process counts as working when either CPU-time reason mask is non-zero.
     */
    private record WorkAccess(Method direct, Method implicit) {
        boolean working(Object process) throws ReflectiveOperationException {
            return ((int) direct.invoke(process)) != 0 || ((int) implicit.invoke(process)) != 0;
        }
    }

    /**
     * Reads the allowlist only while the caller holds the process lock, returning false otherwise;
     * binarySearch needs the array sorted ascending.
     */
    private record IdleAccess(Field procLock, Field allowlist) {
        boolean exempt(Object manager, int uid) throws IllegalAccessException {
            if (manager == null || !Thread.holdsLock(procLock.get(manager))) return false;
            int[] values = (int[]) allowlist.get(manager);
            return values != null && Arrays.binarySearch(values, uid) >= 0;
        }
    }
}
