/*
 * Watches framework activity starts through Xposed hooks and reports to engine.launcherTaskStarted
 * when a launcher start or a restore from recents brings a task forward. The constructor looks up
 * every reflective member and checks its type, so an incompatible framework fails there and not
 * inside a hook. During one startActivityFromRecents call, the recents hook creates a per-thread
 * Recent record. The getOptions hook marks that record observed and judges its options, and either
 * the recents result or the post-start hook then reports the task. No hook reports anything until
 * ready is set.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;

import dev.local.sunwindowdemo.core.LauncherTargets;

import io.github.libxposed.api.XposedInterface.ExceptionMode;
import io.github.libxposed.api.XposedInterface.HookHandle;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class WindowLauncherLaunch {
    private final FrameworkAccess framework;
    private final WindowEngine engine;
    private final Consumer<String> log;
    private final Field doResume;
    private final Field balVerdict;
    private final Method avoidFront;
    private final Method balAllows;
    /**
     * Per-thread because the recents call, its getOptions call and the post-start hook all run on
     * one thread and must share one record. Nested calls save and restore the outer record.
     */
    final ThreadLocal<Recent> recent = new ThreadLocal<>();
    /**
     * Volatile because it is written by the installing thread and read inside hooks running on
     * other threads.
     */
    private volatile boolean ready;

    WindowLauncherLaunch(FrameworkAccess framework, WindowEngine engine, Class<?> starter,
            Consumer<String> log) throws Exception {
        this(framework, engine, starter, ActivityOptions.class,
                Class.forName("android.window.WindowContainerToken"), log);
    }

    WindowLauncherLaunch(FrameworkAccess framework, WindowEngine engine, Class<?> starter,
            Class<?> optionsType, Class<?> token, Consumer<String> log) throws Exception {
        this.framework = framework; this.engine = engine; this.log = log;
        doResume = framework.field(starter, "mDoResume");
        balVerdict = framework.field(starter, "mBalVerdict");
        // mDoResume is later read with getBoolean, so its type must be exactly boolean.
        if (doResume.getType() != boolean.class) throw new NoSuchFieldException("mDoResume");
        avoidFront = instance(framework.method(starter, "avoidMoveToFront"), boolean.class);
        balAllows = instance(framework.method(balVerdict.getType(), "allows"), boolean.class);
        // These getters are only checked here, so a missing method or a changed return type fails
        // construction.
        for (String method : new String[]{"getLaunchWindowingMode", "getLaunchActivityType",
                "getLaunchTaskId", "getLaunchDisplayId", "getCallerDisplayId",
                "getLaunchTaskDisplayAreaFeatureId"})
            instance(framework.method(optionsType, method), int.class);
        for (String method : new String[]{"getAvoidMoveToFront", "getTaskOverlay",
                "getLaunchTaskBehind", "getTransientLaunch", "getLaunchNextToBubble",
                "getTaskAlwaysOnTop"})
            instance(framework.method(optionsType, method), boolean.class);
        instance(framework.method(optionsType, "getLaunchRootTask"), token);
        instance(framework.method(optionsType, "getLaunchTaskDisplayArea"), token);
        instance(framework.method(optionsType, "getLaunchTaskFragmentToken"), IBinder.class);
        instance(framework.method(optionsType, "getLaunchBounds"), Rect.class);
    }

    /**
     * Classes are loaded without initializing them. Any lookup or install failure is logged and
     * turned into null, so callers get either a fully installed hook set or nothing.
     */
    static WindowLauncherLaunch install(XposedModule module, FrameworkAccess framework,
            WindowEngine engine, List<HookHandle> owner, Consumer<String> log) {
        try {
            ClassLoader loader = framework.task.getClassLoader();
            Class<?> starter = Class.forName("com.android.server.wm.ActivityStarter", false, loader);
            Class<?> supervisor = Class.forName("com.android.server.wm.ActivityTaskSupervisor", false, loader);
            Class<?> safeType = Class.forName("com.android.server.wm.SafeActivityOptions", false, loader);
            WindowLauncherLaunch hooks = new WindowLauncherLaunch(framework, engine, starter, log);
            Method recents = instance(framework.method(supervisor,
                    "startActivityFromRecents", int.class, int.class, int.class, safeType), int.class);
            Method getOptions = instance(framework.method(safeType, "getOptions", supervisor), ActivityOptions.class);
            Class<?> controller = Class.forName("com.android.server.wm.ActivityStartController", false, loader);
            Method postStart = instance(framework.method(controller,
                    "postStartActivityProcessingForLastStarter", framework.activity,
                    int.class, framework.task), void.class);
            return hooks.installRecents(module, recents, getOptions, postStart, owner) ? hooks : null;
        } catch (Throwable failure) {
            // The logger call is wrapped so that a failing logger cannot throw out of install.
            try { log.accept("MINI_LAUNCH_NATIVE_UNAVAILABLE " + failure.getClass().getSimpleName()); }
            catch (Throwable ignored) {}
            return null;
        }
    }

    boolean installRecents(XposedModule module, Method recents, Method getOptions,
            List<HookHandle> owner) {
        return installRecents(module, recents, getOptions, null, owner);
    }

    /**
     * Hooks collect in a local list and reach owner only after every step succeeds. On any
     * failure, each created handle is unhooked, so owner never holds a partial set.
     */
    boolean installRecents(XposedModule module, Method recents, Method getOptions, Method postStart,
            List<HookHandle> owner) {
        List<HookHandle> created = new ArrayList<>();
        try {
            if (!module.deoptimize(recents) || !module.deoptimize(getOptions))
                throw new IllegalStateException("recents deopt");
            hook(module, recents, getOptions, created);
            if (postStart != null) {
                if (!module.deoptimize(postStart)) throw new IllegalStateException("recents completion deopt");
                // Runs the original first, then reports only for the record of this thread's
                // recents call. The record must be observed and allowed, argument 1 must be 2, and
                // both the retained starter's task and argument 2 must be the record's task.
                // Setting completed keeps the recents hook from reporting the same task again.
                created.add(module.hook(postStart).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    Object result = chain.proceed();
                    Recent record = recent.get();
                    try {
                        Object retainedStarter = chain.getArg(0);
                        if (ready && record != null && !record.completed && record.observed
                                && record.allowed && record.task != null && Integer.valueOf(2).equals(chain.getArg(1))
                                && retainedStarter != null
                                && framework.call(retainedStarter, "getTask") == record.task
                                && chain.getArg(2) == record.task) {
                            record.completed = engine.launcherTaskStarted(record.task, record.uid);
                        }
                    } catch (Throwable ignored) { note("MINI_RECENTS_PREPLAYBACK_UNAVAILABLE"); }
                    return result;
                }));
            }
            owner.addAll(created);
            // Set only after owner holds every hook, so no hook reports during a partial install.
            ready = true;
            note("MINI_LAUNCH_NATIVE_READY");
            return true;
        } catch (Throwable failure) {
            ready = false;
            for (HookHandle handle : created) {
                try { handle.unhook(); } catch (Throwable ignored) {}
            }
            note("MINI_LAUNCH_NATIVE_UNAVAILABLE " + failure.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Reports a task only when the start result is one of the three listed below, the starter
     * resumes and does not avoid moving to front, and its background-launch verdict allows the
     * start. Any reflective failure is logged and swallowed, so the start itself is never
     * disturbed.
     */
    void beforeStartResult(Object starter, Object request, Object started, ActivityOptions options,
            int result, int uid) throws Exception {
        try {
            // Start results: success, task brought to front, delivered to top.
            if (!ready || request == null || started == null
                    || (result != 0 && result != 2 && result != 3)
                    || !doResume.getBoolean(starter) || (boolean) avoidFront.invoke(starter)) return;
            Object verdict = balVerdict.get(starter);
            if (verdict == null || !(boolean) balAllows.invoke(verdict)
                    || !optionsAllowed(framework, options, -1)) return;
            Object task = launcherTask(framework, request, started, uid);
            if (task != null) engine.launcherTaskStarted(task, uid);
        } catch (Throwable ignored) { note("MINI_LAUNCH_OBSERVE_UNAVAILABLE"); }
    }

    /**
     * Returns the started task only for a plain launcher intent launched by this uid from a
     * launcher package. The request and the started activity must share uid and package, and the
     * task must match the request's task when one is set. Display and user ids must line up, and
     * the task's top running activity must match the request's uid and package. Any mismatch
     * returns null.
     */
    static Object launcherTask(FrameworkAccess framework, Object request, Object started, int uid)
            throws Exception {
        Intent intent = (Intent) framework.field(request, "intent");
        // Rejects multiple-task, new-document, clear-task and launch-adjacent flags.
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || intent.hasCategory(Intent.CATEGORY_HOME)
                || intent.getData() != null || intent.getType() != null
                || (intent.getFlags() & 0x8089000) != 0
                || ((int) framework.field(request, "launchedFromUid")) != uid
                || !LauncherTargets.isLauncher((String) framework.field(request, "launchedFromPackage"))) return null;
        String packageName = (String) framework.field(request, "packageName");
        if (packageName == null || framework.integer(request, "getUid") != framework.integer(started, "getUid")
                || !packageName.equals(framework.field(started, "packageName"))) return null;
        Object task = framework.call(started, "getTask");
        if (task == null) return null;
        Object requestedTask = framework.call(request, "getTask");
        Object display = framework.call(task, "getDisplayContent");
        // A null requested task is accepted. Only a different, non-null task is refused.
        if (requestedTask != null && requestedTask != task) return null;
        Object requestedDisplay = framework.call(request, "getDisplayContent");
        Object resolved = framework.call(task, "topRunningActivity");
        // A request with no display content is accepted. Otherwise it must be the task's display,
        // which must also be the started activity's display.
        return display != null && framework.call(started, "getDisplayContent") == display
                && (requestedDisplay == null || requestedDisplay == display)
                && framework.field(task, "mUserId").equals(framework.field(request, "mUserId"))
                && framework.field(task, "mUserId").equals(framework.field(started, "mUserId")) && resolved != null
                && framework.integer(request, "getUid") == framework.integer(resolved, "getUid")
                && framework.field(request, "packageName").equals(framework.field(resolved, "packageName"))
                ? task : null;
    }

    /**
     * Null options impose no constraints and pass. Otherwise every option must be default or
     * fullscreen-compatible. For example, with expectedTask -1 an options task id of 5 fails. With
     * expectedTask 5 it passes that check, and an options task id of -1 always passes.
     */
    static boolean optionsAllowed(FrameworkAccess framework, Object options, int expectedTask)
            throws Exception {
        if (options == null) return true;
        int mode = framework.integer(options, "getLaunchWindowingMode");
        int type = framework.integer(options, "getLaunchActivityType");
        int task = framework.integer(options, "getLaunchTaskId");
        // Only undefined or fullscreen windowing mode, undefined or standard activity type.
        if ((mode != 0 && mode != 1)
                || (type != 0 && type != 1)
                || framework.call(options, "getLaunchBounds") != null
                || (task != -1 && (expectedTask < 0 || task != expectedTask))) return false;
        // Only the unset value -1 or display 0 is accepted for both launch and caller display.
        for (String method : new String[]{"getLaunchDisplayId", "getCallerDisplayId"}) {
            int display = framework.integer(options, method);
            if (display != -1 && display != 0) return false;
        }
        if (framework.integer(options, "getLaunchTaskDisplayAreaFeatureId")
                != -1) return false;
        // Any one of these flags being true rejects the options.
        for (String method : new String[]{"getAvoidMoveToFront", "getTaskOverlay",
                "getLaunchTaskBehind", "getTransientLaunch", "getLaunchNextToBubble",
                "getTaskAlwaysOnTop"})
            if (framework.bool(options, method)) return false;
        // Any non-null root task, task fragment token or display area rejects the options.
        for (String method : new String[]{"getLaunchRootTask", "getLaunchTaskFragmentToken",
                "getLaunchTaskDisplayArea"})
            if (framework.call(options, method) != null) return false;
        return true;
    }

    void hook(XposedModule module, Method recents, Method getOptions, List<HookHandle> owner)
            throws Throwable {
        owner.add(module.hook(getOptions).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            Object result = chain.proceed();
            Recent record = recent.get();
            if (record != null) {
                try {
                    // Matching both the SafeActivityOptions instance and the supervisor argument
                    // ties this call to the current recents record and ignores unrelated
                    // getOptions calls. The &= keeps allowed false once any check fails.
                    if (record.safe == chain.getThisObject() && record.supervisor == chain.getArg(0)) {
                        record.observed = true;
                        record.allowed &= optionsAllowed(framework, (ActivityOptions) result, record.taskId);
                    }
                } catch (Throwable ignored) { if (record != null) record.allowed = false;
                    note("MINI_RECENTS_OPTIONS_UNAVAILABLE"); }
            }
            return result;
        }));
        owner.add(module.hook(recents).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            // The outer record is saved so a nested recents call on this thread cannot overwrite
            // it.
            Recent previous = recent.get();
            try {
                Recent record = null;
                // Cleared first, so if building the new record fails, the hooks below see no
                // record and not a stale outer one.
                recent.remove();
                try {
                    int taskId = (int) chain.getArg(2);
                    int uid = (int) chain.getArg(1);
                    // Arguments map as this object to supervisor, argument 3 to the safe options
                    // and arguments 1 and 2 to uid and task id. The engine supplies the candidate
                    // task, and a null task means nothing is reported.
                    record = new Recent(chain.getThisObject(), chain.getArg(3),
                            engine.launcherTaskCandidate(taskId), uid, taskId);
                    recent.set(record);
                } catch (Throwable ignored) { note("MINI_RECENTS_CANDIDATE_UNAVAILABLE"); }
                Object result = chain.proceed();
                // Reports only when the original returned 2, getOptions was seen and allowed the
                // options, and the post-start hook has not already completed the record.
                if (ready && record != null && !record.completed && record.task != null && record.observed
                        && record.allowed && Integer.valueOf(2).equals(result)) {
                    try { engine.launcherTaskStarted(record.task, record.uid); }
                    catch (Throwable ignored) { note("MINI_RECENTS_RESTORE_UNAVAILABLE"); }
                }
                return result;
            } finally {
                // Restores the outer record, or clears the slot when there was none, so no record
                // stays on a pooled thread.
                if (previous == null) recent.remove(); else recent.set(previous);
            }
        }));
    }

    private void note(String message) {
        try { log.accept(message); } catch (Throwable ignored) {}
    }

    /**
     * Rejects static methods and any method whose return type is not exactly the expected one, by
     * throwing NoSuchMethodException.
     */
    private static Method instance(Method method, Class<?> returnType) throws NoSuchMethodException {
        if (method.getReturnType() != returnType || Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodException(method.getName());
        return method;
    }

    /**
     * Mutable state of one recents call, shared between the hooks on a single thread. Only that
     * thread touches it, so no locking is used.
     */
    static final class Recent {
        final Object safe;
        final Object supervisor;
        final Object task;
        final int taskId;
        final int uid;
        boolean observed;
        boolean allowed = true;
        boolean completed;
        Recent(Object supervisor, Object safe, Object task, int uid, int taskId) {
            this.supervisor = supervisor;
            this.safe = safe;
            this.task = task;
            this.uid = uid;
            this.taskId = taskId;
            // With no SafeActivityOptions, the getOptions hook can never match, so the record
            // counts as observed from the start. allowed starts true and can only be cleared.
            observed = safe == null;
        }
    }
}
