/*
 * Installs a window backend into the Android system server through the libxposed API. In
 * system_server only, onSystemServerStarting hooks the static WindowManagerService.main factory.
 * On the first call to main, that hook reads eligibility and claims ownership, then either
 * installs a conflict handler or runs installBackend before letting main proceed. installBackend
 * resolves framework methods by reflection and wraps each one in a PROTECTIVE interceptor that
 * forwards to one shared WindowEngine, keeping every handle so that an uncaught failure unhooks
 * them all. Optional hooks sit in their own try blocks and only log when their target is missing.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceControl;

import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.core.WindowBackendEligibility;
import dev.local.sunwindowdemo.core.WindowBackendOwnership;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class SunWindowModule extends XposedModule {
    /**
     * Set from onModuleLoaded and true only when the module is loaded into system_server.
     */
    private boolean eligible;
    /**
     * Makes onSystemServerStarting install the startup hook at most once per process, even if the
     * callback fires again.
     */
    private boolean attempted;

    /**
     * Only records eligibility here; every hook below uses the class loader handed to
     * onSystemServerStarting.
     */
    @Override public void onModuleLoaded(ModuleLoadedParam p) {
        eligible = p.isSystemServer();
        note("MODULE_LOADED process=" + p.getProcessName() + " systemServer=" + eligible + " version=1.2fix");
    }

    @Override public void onSystemServerStarting(SystemServerStartingParam p) {
        note("SYSTEM_SERVER_START eligible=" + eligible + " attempted=" + attempted);
        if (!eligible || attempted) return;
        // Set before any work, so a failure further down still prevents a second attempt.
        attempted = true;
        // Runs outside the try below, so its failures are not reported as
        // WINDOW_STARTUP_UNAVAILABLE and are not followed by the unhook in that catch.
        ProductFeatures.installServer(this, p.getClassLoader(), this::note);
        HookHandle startup = null;
        try {
            final ClassLoader loader = p.getClassLoader();
            // Classes are loaded with initialize=false, so resolving them runs no static
            // initializers; they are needed only to build the exact parameter list of main.
            Class<?> wms = Class.forName("com.android.server.wm.WindowManagerService", false, loader);
            Class<?> im = Class.forName("com.android.server.input.InputManagerService", false, loader);
            Class<?> policy = Class.forName("com.android.server.policy.WindowManagerPolicy", false, loader);
            Class<?> atm = Class.forName("com.android.server.wm.ActivityTaskManagerService", false, loader);
            // getDeclaredMethod matches the full signature, so a framework whose main takes other
            // parameters throws NoSuchMethodException and lands in the catch below.
            Method main = wms.getDeclaredMethod("main", Context.class, im, boolean.class, policy, atm);
            // Accepts main only as a static factory returning WindowManagerService; anything else
            // is treated like a missing method.
            if (!Modifier.isStatic(main.getModifiers()) || main.getReturnType() != wms) {
                throw new NoSuchMethodException("WMS startup");
            }
            // A one-element array lets the lambda change the flag, so selection runs on the first
            // call to main only and later calls just proceed.
            final boolean[] selected = new boolean[] {false};

            // The window backend is selected once, when WindowManagerService is created.
            startup = hook(main).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Set only when eligibility is 0 and this module's package equals one fixed name;
                // it is passed to the conflict installer and unused on the owned path.
                boolean continuationOwner = false;
                if (!selected[0]) {
                    selected[0] = true;
                    try {
                        // Eligibility is read with the server class loader before ownership is
                        // claimed, and the claim returns the package that owns the backend.
                        int eligibility = WindowBackendEligibility.readSystem(loader, Wire.PKG);
                        String owner = WindowBackendOwnership.claimEligible(Wire.PKG, eligibility);
                        if (eligibility == 0 && "dev.nativecomplements.module".equals(Wire.PKG)) {
                            continuationOwner = true;
                        }
                        note("WINDOW_BACKEND_SELECTED eligibility=" + eligibility + " owner=" + owner);
                        // If another package owns the backend, only the conflict handler is
                        // installed; installBackend runs only when this package is the owner.
                        if (!Wire.PKG.equals(owner)) {
                            WindowBackendConflict.install(this, loader, owner, continuationOwner, this::note);
                        } else installBackend(p);
                    } catch (Throwable ownershipError) {
                        // A failure during selection is logged and swallowed so that main still
                        // proceeds and the window manager is created as usual.
                        note("WINDOW_STARTUP_UNAVAILABLE " + FrameworkAccess.reason(ownershipError));
                    }
                }
                // Selection finishes before the original main runs, so any hooks installBackend
                // adds exist before the new WindowManagerService instance is returned.
                return chain.proceed();
            });
            Class<?> caller = Class.forName("com.android.server.SystemServer", false, loader);
            Class<?> timings = Class.forName("com.android.server.utils.TimingsTraceAndSlog", false, loader);
            // startOtherServices is the framework method that calls main; deoptimizing it keeps an
            // inlined call from bypassing the hook.
            Method target = caller.getDeclaredMethod("startOtherServices", timings);
            // If deoptimize returns false, the exception sends control to the catch, which removes
            // the main hook again.
            if (!deoptimize(target)) throw new IllegalStateException("WMS caller deoptimize");
            note("WINDOW_STARTUP_READY");
        } catch (Throwable startupError) {
            // Removes the main hook when a later step failed, so a partial setup leaves main
            // unhooked.
            if (startup != null) {
                try { startup.unhook(); } catch (Throwable ignored) { }
            }
            note("WINDOW_STARTUP_UNAVAILABLE " + FrameworkAccess.reason(startupError));
        }
    }

    /**
     * Builds every backend hook around one WindowEngine. Required hooks are added directly, so a
     * throw reaches the outer catch, which closes the audio bridge and unhooks everything
     * collected so far. Optional groups catch their own errors and only log. All-or-nothing groups
     * first collect their hooks in a local list and move them into handles only after every step
     * has succeeded.
     */
    private void installBackend(SystemServerStartingParam p) {
        // The rollback list: every hook that must be undone on failure ends up here.
        final List<HookHandle> handles = new ArrayList<>();
        // Declared outside the try so the outer catch can close it.
        WindowAudioContinuation audioBridge = null;
        try {
            final FrameworkAccess a = new FrameworkAccess(p.getClassLoader());
            final WindowEngine engine = new WindowEngine(a, this::note);
            engine.installCleanupGuard(this, p.getClassLoader());
            WindowContinuation.install(this, a, engine, this::note);
            // The bridge receives the shared handles list and is handed to the engine right after
            // creation.
            audioBridge = WindowAudioContinuation.install(this, a, handles, this::note);
            engine.audioContinuation(audioBridge);
            // The engine attaches to the WindowManagerService instance only after the original
            // systemReady has returned.
            handles.add(hook(a.systemReady).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                Object r = c.proceed();
                note("WMS_READY_SEEN"); engine.attach(c.getThisObject()); return r;
            }));
            // prepare and changed notify the engine only after the original has run.
            handles.add(hook(a.prepare).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                Object r = c.proceed(); engine.prepared(c.getThisObject()); return r;
            }));
            handles.add(hook(a.changed).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                Object r = c.proceed(); engine.configurationChanged(c.getThisObject()); return r;
            }));
            handles.add(hook(a.freeform).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // For tasks the engine owns, the bounds argument goes to the engine, the original
                // freeform setter is skipped, and null is returned as its result.
                if (engine.owns(c.getThisObject())) { engine.bounds(c.getThisObject(), (Rect) c.getArg(0)); return null; }
                return c.proceed();
            }));
            handles.add(hook(a.recentVisible).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // Returning false reports the recent entry as not visible without calling the
                // original.
                if (engine.hideRecent(c.getArg(0))) return false; return c.proceed();
            }));
            handles.add(hook(a.systemBars).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // Argument 3 is a boolean request flag. When it is true and the engine keeps
                // immersive for argument 0, the original runs with only that flag forced to false.
                // For example, (x, y, z, true) becomes (x, y, z, false).
                boolean request = (Boolean) c.getArg(3);
                if (request && engine.preserveImmersive(c.getThisObject(), c.getArg(0)))
                    return c.proceed(new Object[] { c.getArg(0), c.getArg(1), c.getArg(2), false });
                return c.proceed();
            }));
            handles.add(hook(a.method(a.task, "moveTaskToBack", a.task))
                    .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                        // When the engine handles the back move for this task, true is returned
                        // and the original moveTaskToBack never runs.
                        if (engine.backToClose(c.getThisObject())) return true;
                        return c.proceed();
                    }));
            Class<?> ws = Class.forName("com.android.server.wm.WindowState", false, p.getClassLoader());
            boolean overlayHook = false;
            // A null target skips this hook and logs native-list. overlayHook records success
            // because audioWindowHooksReady is called later only when it is true.
            if (a.overlayVisibilityChanged != null) try {
                handles.add(hook(a.overlayVisibilityChanged).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    Object r = c.proceed(); engine.priorityWindowsChanged(); return r;
                }));
                overlayHook = true; note("SYSTEM_PRIORITY_HOOK_READY");
            } catch (Exception error) {
                note("SYSTEM_PRIORITY_HOOK_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            else note("SYSTEM_PRIORITY_HOOK_UNAVAILABLE native-list");
            try {
                Method finishDrawing = a.method(ws, "finishDrawing", SurfaceControl.Transaction.class, int.class);
                // Both parameters and a boolean return must match; a mismatch throws, so the hook
                // is skipped rather than placed on another overload.
                if (finishDrawing.getReturnType() != boolean.class)
                    throw new NoSuchMethodException("finishDrawing(Transaction,int)");
                handles.add(hook(finishDrawing).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    // The engine sees the transaction before the original consumes it and is told
                    // drawing finished afterwards, with the same int argument both times.
                    engine.drawingTransaction(c.getThisObject(), (SurfaceControl.Transaction) c.getArg(0), (Integer) c.getArg(1));
                    Object drawn = c.proceed(); engine.drawingFinished(c.getThisObject(), (Integer) c.getArg(1)); return drawn;
                }));
                note("TASK_COVER_DRAW_HOOK_READY");
            } catch (Exception error) {
                note("TASK_COVER_DRAW_HOOK_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            handles.add(hook(a.method(ws, "canReceiveTouchInput")).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // Touch is refused when either block check holds; otherwise the original decides.
                if (engine.blockContentTouch(c.getThisObject()) || engine.blockBackgroundTouch(c.getThisObject())) return false;
                return c.proceed();
            }));
            try {
                // Key input uses only the content-touch check, not the background one.
                Method canReceiveKeys = a.method(ws, "canReceiveKeys", boolean.class);
                if (canReceiveKeys.getReturnType() != boolean.class)
                    throw new NoSuchMethodException("canReceiveKeys(boolean)");
                handles.add(hook(canReceiveKeys).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    if (engine.blockContentTouch(c.getThisObject())) return false;
                    return c.proceed();
                }));
                // resumeTopActivity is probed without being hooked. visibleResumeReady runs only
                // if the lookup and the boolean check pass. The canReceiveKeys hook above stays in
                // handles even if this probe fails.
                Class<?> taskFragment = Class.forName("com.android.server.wm.TaskFragment", false, p.getClassLoader());
                Method resumeTopActivity = a.method(taskFragment, "resumeTopActivity", a.activity, ActivityOptions.class, boolean.class);
                if (resumeTopActivity.getReturnType() != boolean.class)
                    throw new NoSuchMethodException("resumeTopActivity(ActivityRecord,ActivityOptions,boolean)");
                engine.visibleResumeReady();
                note("VISIBLE_MULTI_RESUME_READY nonfocusableMini=true");
            } catch (Exception error) {
                note("VISIBLE_MULTI_RESUME_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            try {
                Class<?> inputSink = Class.forName("com.android.server.wm.ActivityRecordInputSink", false, p.getClassLoader());
                Field sinkRecord = a.field(inputSink, "mActivityRecord");
                Method getInputHandle = a.method(inputSink, "getInputWindowHandleWrapper", boolean.class);
                // The wrapper class is taken from the return type of getInputWindowHandleWrapper,
                // so setInputConfigMasked is resolved on whatever type this framework returns.
                Method setMaskedInput = a.method(getInputHandle.getReturnType(), "setInputConfigMasked", int.class, int.class);
                handles.add(hook(getInputHandle).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    // The original builds the wrapper first, and the mask is then applied to the
                    // returned object.
                    Object wrapper = c.proceed();
                    // Sets input config bit 8 on the sink while the activity's content touch is blocked.
                    if (engine.blockContentTouch(sinkRecord.get(c.getThisObject())))
                        setMaskedInput.invoke(wrapper, 8, 8);
                    return wrapper;
                }));
                note("PARKED_INPUT_SINK_HOOK_READY");
            } catch (Exception error) {
                note("PARKED_INPUT_SINK_HOOK_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            handles.add(hook(a.method(ws, "canAffectSystemUiFlags")).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // While the engine is not idle, windows in tasks the engine owns may not change
                // system UI flags; the window's task is fetched by a reflective getTask call.
                if (!engine.idle() && engine.owns(a.call(c.getThisObject(), "getTask"))) return false;
                return c.proceed();
            }));
            Class<?> transition = Class.forName("com.android.server.wm.Transition", false, p.getClassLoader());
            Class<?> fragment = Class.forName("com.android.server.wm.TaskFragment", false, p.getClassLoader());
            handles.add(hook(a.method(fragment, "canBeResumed", a.activity))
                    .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                        boolean resumed = (Boolean) c.proceed();
                        // Can only turn a false result into true; a true from the original is
                        // never overridden.
                        if (!resumed && engine.keepVisibleResumed(c.getThisObject(), c.getArg(0))) return true;
                        return resumed;
                    }));
            // Holds the lifecycle hooks until the whole group succeeds, so they can be undone
            // together if a later step fails.
            List<HookHandle> residentResumeHooks = new ArrayList<>();
            try {
                Method shouldResume = a.method(a.activity, "shouldBeResumed", a.activity);
                Method shouldPause = a.method(a.activity, "shouldPauseActivity", a.activity);
                Method shouldMakeActive = a.method(a.activity, "shouldMakeActive", a.activity);
                Method canResume = a.method(a.activity, "canResumeByCompat");
                // All four predicates must return boolean; shouldMakeActive and canResumeByCompat
                // are only checked here, never hooked.
                for (Method probe : new Method[] { shouldResume, shouldPause, shouldMakeActive, canResume })
                    if (probe.getReturnType() != boolean.class)
                        throw new NoSuchMethodException("mini lifecycle boolean predicate");
                // The result is discarded; the call stands only as a lookup inside this
                // all-or-nothing group.
                a.method(a.activity, "getTaskFragment");
                residentResumeHooks.add(hook(shouldResume).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    boolean nativeResult = (Boolean) c.proceed();
                    // Can only raise a false result to true, and only when the engine resumes this
                    // mini activity.
                    if (!nativeResult && engine.shouldResumeMiniActivity(c.getThisObject(), c.getArg(0))) return true;
                    return nativeResult;
                }));
                residentResumeHooks.add(hook(shouldPause).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    boolean nativeResult = (Boolean) c.proceed();
                    // Can only lower true to false: the pause still happens unless the engine
                    // retains the activity.
                    return nativeResult && !engine.retainMiniActivity(c.getThisObject(), c.getArg(0));
                }));
                // The callers of the hooked predicates are deoptimized so their calls reach the
                // hooks. Each result is only logged, so a false return does not abort the group.
                for (Method caller : new Method[] {
                        a.method(a.activity, "makeActiveIfNeeded", a.activity),
                        a.method(a.activity, "shouldResumeActivity", a.activity),
                        a.method(a.activity, "relaunchActivityLocked", boolean.class, int.class)
                })
                    note("MINI_LIFECYCLE_DEOPT method=" + caller.getName() + " result=" + deoptimize(caller));
                handles.addAll(residentResumeHooks);
                note("MINI_LIFECYCLE_READY resumeAndPause=true taskFocus=false");
            } catch (Throwable lifecycleUnavailable) {
                // These hooks were never added to handles, so they must be removed here; the outer
                // rollback would not reach them.
                for (HookHandle pending : residentResumeHooks) {
                    try { pending.unhook(); } catch (Throwable ignored) { }
                }
                note("MINI_LIFECYCLE_UNAVAILABLE " + FrameworkAccess.reason(lifecycleUnavailable));
            }
            handles.add(hook(a.method(transition, "onTransactionReady", int.class, SurfaceControl.Transaction.class))
                    .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                        // The engine is notified before the original runs.
                        engine.transitionReady(c.getThisObject()); return c.proceed();
                    }));
            Class<?> transitionInfo = Class.forName("android.window.TransitionInfo", false, p.getClassLoader());
            // The third parameter is an array of the display-content class, built with
            // Array.newInstance because that class is known only by reflection.
            handles.add(hook(a.method(transition, "buildFinishTransaction", SurfaceControl.Transaction.class, transitionInfo, Array.newInstance(a.dc, 0).getClass()))
                    .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                        Object r = c.proceed();
                        // Runs after the original; argument 1 is the TransitionInfo and argument 0
                        // the finish transaction.
                        engine.transitionBuilt(c.getThisObject(), c.getArg(1), (SurfaceControl.Transaction) c.getArg(0));
                        return r;
                    }));
            handles.add(hook(a.method(transition, "collect", a.wc))
                    .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                        // The engine brackets collect, with one call before the container is
                        // collected and one after.
                        engine.displayTransitionCollecting(c.getThisObject(), c.getArg(0));
                        Object r = c.proceed();
                        engine.collected(c.getThisObject(), c.getArg(0));
                        return r;
                    }));
            handles.add(hook(a.method(a.task, "moveTaskToBackInner", a.task, transition))
                    .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                        // Argument 1 is the Transition passed to moveTaskToBackInner, and the
                        // engine is called again after the original.
                        engine.beforeBackInner(c.getThisObject(), c.getArg(1));
                        Object r = c.proceed(); engine.afterBackInner(c.getThisObject()); return r;
                    }));
            handles.add(hook(a.requestTransition).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // Observes the first two arguments and always proceeds unchanged.
                engine.requesting(c.getArg(0), c.getArg(1)); return c.proceed();
            }));
            try {
                Class<?> backAnimationAdapter = Class.forName(
                        "android.window.BackAnimationAdapter", false, p.getClassLoader());
                Method isAnimatable = a.method(backAnimationAdapter, "isAnimatable", int.class);
                handles.add(hook(isAnimatable).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    // When the engine suppresses the linked back preview, the adapter reports
                    // itself as not animatable.
                    if (engine.suppressLinkedBackPreview()) return false; return c.proceed();
                }));
            } catch (Exception error) {
                note("LINKED_BACK_PREVIEW_HOOK_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            // LinkedBack receives the shared handles list, and a throw from it reaches the outer
            // rollback.
            LinkedBack.install(this, a, engine, handles, this::note);

            List<HookHandle> scopedResizeHooks = new ArrayList<>();
            try {
                // The task predicate comes from WindowServerTargets; both predicates must return
                // boolean or the group is undone.
                Method taskResizeable = WindowServerTargets.taskResize(a.task);
                Method activityResizeable = a.method(a.activity, "isResizeable");
                if (taskResizeable.getReturnType() != boolean.class
                        || activityResizeable.getReturnType() != boolean.class)
                    throw new NoSuchMethodException("scoped resize signatures");
                scopedResizeHooks.add(hook(taskResizeable).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    // Resizing is forced only when both mayAllowResize and allowResize for this
                    // task are true; otherwise the original answers.
                    if (engine.mayAllowResize() && engine.allowResize(c.getThisObject())) return true;
                    return c.proceed();
                }));
                scopedResizeHooks.add(hook(activityResizeable).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                    // For an activity, the decision is made on its task, fetched by a reflective
                    // getTask call.
                    if (engine.mayAllowResize() && engine.allowResize(a.call(c.getThisObject(), "getTask"))) return true;
                    return c.proceed();
                }));
                handles.addAll(scopedResizeHooks);
                note("SCOPED_RESIZE_HOOK_READY hooks=" + scopedResizeHooks.size());
            } catch (Throwable resizeUnavailable) {
                for (HookHandle pending : scopedResizeHooks) {
                    try { pending.unhook(); } catch (Throwable ignored) { }
                }
                note("SCOPED_RESIZE_HOOK_UNAVAILABLE " + FrameworkAccess.reason(resizeUnavailable));
            }

            try {
                handles.add(hook(a.method(a.dc,
                        "onRequestedOverrideConfigurationChanged", Configuration.class))
                        .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                            // The engine sees the new override configuration before the display's
                            // original handler runs.
                            engine.displayConfigurationChanging(c.getThisObject(), (Configuration) c.getArg(0));
                            return c.proceed();
                        }));
                note("ROTATION_VISIBILITY_HOOK_READY");
            } catch (Exception error) {
                note("ROTATION_VISIBILITY_HOOK_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            // Receives the shared handles list outside any local try, so a throw here disables the
            // whole backend.
            ServerViewport.install(this, a, engine, handles);
            // Called only when the overlay visibility hook was installed above.
            if (overlayHook) engine.audioWindowHooksReady();
            try {
                handles.add(hook(a.method(a.activity, "setRequestedOrientation", int.class))
                        .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                            Object r = c.proceed();
                            // Reports the requested orientation after the original has run.
                            engine.orientationRequested(c.getThisObject(), (Integer) c.getArg(0));
                            return r;
                        }));
            } catch (Exception error) {
                note("APP_ORIENTATION_OBSERVER_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            try {
                handles.add(hook(a.method(a.activity, "finishRelaunching"))
                        .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                            Object r = c.proceed();
                            engine.trace.state("SERVER_FINISH_RELAUNCH", c.getThisObject());
                            return r;
                        }));
            } catch (Exception error) {
                note("ENTRY_LAYOUT_CALLBACK_UNAVAILABLE " + FrameworkAccess.reason(error));
            }
            try {
                handles.add(hook(a.method(a.activity, "activityResumedLocked",
                        IBinder.class, boolean.class))
                        .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                            Object r = c.proceed();
                            // Argument 0 is the token of the resumed activity; it is traced first
                            // and then passed to the engine.
                            IBinder resumedToken = (IBinder) c.getArg(0);
                            engine.trace.resumed(resumedToken);
                            engine.appResumed(resumedToken);
                            return r;
                        }));
            } catch (Exception error) {
                note("ACTIVITY_RESUME_OBSERVER_UNAVAILABLE " + FrameworkAccess.reason(error));
            }

            ShareWindow.install(this, a, engine, this::note);

            final Class<?> starterClass = Class.forName(
                    "com.android.server.wm.ActivityStarter", false, p.getClassLoader());
            // Resolved outside any local try, so an exception here aborts installBackend and rolls
            // back every hook.
            final Field sourceRecord = a.field(starterClass, "mSourceRecord");
            final Field lastStarted = a.field(starterClass, "mLastStartActivityRecord");
            final Field realCallingUid = a.field(starterClass, "mRealCallingUid");
            final Field activityIntent = a.field(a.activity, "intent");
            // A partly failed probe can leave slot 0 set and slot 1 null, so the start hook checks
            // both slots before using them.
            final Field[] launchOriginFields = new Field[2];
            try {
                Class<?> startRequestClass = Class.forName(
                        "com.android.server.wm.ActivityStarter$Request", false, p.getClassLoader());
                launchOriginFields[0] = a.field(starterClass, "mRequest");
                launchOriginFields[1] = a.field(startRequestClass, "originatingPendingIntent");
                // Only checks that PendingIntent.getTarget exists; if it is absent,
                // launchRoutingReady is not called.
                PendingIntent.class.getDeclaredMethod("getTarget");
                engine.launchRoutingReady();
                note("WINDOW_LAUNCH_IDENTITY_READY");
            } catch (Exception launchIdentityUnavailable) {
                note("WINDOW_LAUNCH_IDENTITY_UNAVAILABLE " +
                        FrameworkAccess.reason(launchIdentityUnavailable));
            }
            // This is the ActivityStarter method wrapped below: argument 0 is the activity record,
            // 1 the ActivityOptions and 2 an int start format.
            final Method startResult = WindowServerTargets.startResult(
                    p.getClassLoader(), starterClass, a.activity, transition, a.task);
            // launcherGesture may be null, and the start hook checks it before use.
            WindowLauncherLaunch launcherGesture = WindowLauncherLaunch.install(
                    this, a, engine, handles, this::note);
            HookHandle guardedStart = hook(startResult).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(c -> {
                // Only formats 0 to 3 are observed; other values skip the origin lookup and ticket
                // creation, but the original still runs.
                int startFormat = (Integer) c.getArg(2);
                Object shortcutTicket = null;
                // A shortcut ticket is looked up from the request's originatingPendingIntent
                // together with the starter's source record.
                if (startFormat >= 0 && startFormat <= 3 && launchOriginFields[0] != null
                        && launchOriginFields[1] != null) try {
                    Object request = launchOriginFields[0].get(c.getThisObject());
                    Object origin = request == null ? null : launchOriginFields[1].get(request);
                    shortcutTicket = engine.shortcutLaunchTicket(
                            origin, sourceRecord.get(c.getThisObject()));
                } catch (Exception observeFailure) {
                    note("WINDOW_LAUNCH_OBSERVE_FAILED " + FrameworkAccess.reason(observeFailure));
                }
                // The launcher gesture is consulted only when no shortcut ticket was found.
                if (shortcutTicket == null && launcherGesture != null) try {
                    launcherGesture.beforeStartResult(c.getThisObject(), c.getArg(0),
                            lastStarted.get(c.getThisObject()), (ActivityOptions) c.getArg(1),
                            startFormat, realCallingUid.getInt(c.getThisObject()));
                } catch (Exception observeFailure) {
                    note("LAUNCHER_MINI_NATIVE " + FrameworkAccess.reason(observeFailure));
                }
                // Stays null for a shortcut launch or a format outside 0 to 3, and
                // activityStartResult still receives it in the finally block.
                Object ticket = null;
                if (startFormat >= 0 && startFormat <= 3) try {
                    Intent launchIntent = (Intent) activityIntent.get(c.getArg(0));
                    // A pending owner attempt is reused only when it was made for this very
                    // activity record (reference equality) and holds a ticket, and it is then
                    // marked consumed. Otherwise activityStarting makes a new ticket, passing
                    // flags 0 when the intent is null.
                    if (shortcutTicket == null) {
                        WindowEngine.LaunchAttempt ownerAttempt =
                                engine.launchAttempt.get();
                        if (ownerAttempt != null && ownerAttempt.request == c.getArg(0)
                                && ownerAttempt.ticket != null) {
                            ticket = ownerAttempt.ticket;
                            ownerAttempt.consumed = true;
                        } else ticket = engine.activityStarting(
                                sourceRecord.get(c.getThisObject()), c.getArg(0),
                                lastStarted.get(c.getThisObject()),
                                launchIntent == null ? 0 : launchIntent.getFlags(),
                                realCallingUid.getInt(c.getThisObject()));
                    }
                } catch (Exception observeFailure) { note("HANDOFF_OBSERVE_FAILED " + FrameworkAccess.reason(observeFailure)); }
                boolean started = false;
                try {
                    Object created = c.proceed();
                    // A non-null result from the original counts as a started activity.
                    started = created != null;
                    // Covers formats 0, 2 and 3; format 1 gets no screenshot-editor notice.
                    if (started && (startFormat == 0
                            || startFormat == 2 || startFormat == 3)) try {
                        engine.screenshotEditorStarted(c.getArg(0), lastStarted.get(c.getThisObject()), created,
                                realCallingUid.getInt(c.getThisObject()));
                    } catch (Exception observeFailure) {
                        note("SCREENSHOT_EDITOR_OBSERVE_FAILED "
                                + FrameworkAccess.reason(observeFailure));
                    }
                    if (started && shortcutTicket != null) try {
                        Object targetActivity = lastStarted.get(c.getThisObject());
                        // If the last started record is missing or has no task and the result is a
                        // Task, its top running activity is used instead.
                        if (targetActivity == null || a.call(targetActivity, "getTask") == null)
                            if (a.task.isInstance(created))
                                targetActivity = a.call(created, "topRunningActivity");
                        engine.shortcutActivityStarted(shortcutTicket, targetActivity);
                    } catch (Exception observeFailure) {
                        note("SHORTCUT_OBSERVE_FAILED " + FrameworkAccess.reason(observeFailure));
                    }
                    // The finally block still reports the ticket if the original throws, with
                    // started left false.
                    return created;
                } finally { engine.activityStartResult(ticket, started); }
            });
            // A throw from creating this hook rolls back everything collected so far.
            handles.add(guardedStart);

            // Reached only after every required hook above was installed.
            engine.preflightReady();
            handles.addAll(WindowAudio.install(this, p.getClassLoader(), this::note));
            // Corner bars are installed only when the module identity is not standalone.
            if (!ModuleIdentity.CURRENT.standalone())
                engine.cornerBars.install(this, p.getClassLoader(), handles, this::note);
            note("HOOKS_READY count=" + handles.size() + " version=1.2fix; system scopes only");
        } catch (Throwable failure) {
            // The audio bridge is closed first, then every collected hook is unhooked. Each unhook
            // failure is ignored so the remaining ones still run.
            if (audioBridge != null) audioBridge.close();
            for (HookHandle h : handles) { try { h.unhook(); } catch (Throwable ignored) { } }
            note("DISABLED signature-preflight " + FrameworkAccess.reason(failure));
        }
    }

    /**
     * Each log sink has its own try, so one failing never stops the other and note itself never
     * throws.
     */
    private void note(String message) {
        try { Log.i("SunWindowDemo5", message); }
        catch (Throwable ignored) { }
        try { log(Log.INFO, "SunWindowDemo5", message); }
        catch (Throwable ignored) { }
    }
}
