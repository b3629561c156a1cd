/*
 * Hooks the system server's activity start path so that share-chooser and installer launches can
 * proceed with options prepared by the WindowEngine, and so the engine can stop a new task from
 * inheriting its source's windowing mode. The hooked start method saves several per-thread values
 * and restores them afterwards, so a nested start on the same thread sees its own state: the
 * engine's launch attempt, its foreground snapshot and its share launch, plus a local
 * NativeLaunch. The computeLaunchParams hook runs inside that start. It fills in the NativeLaunch
 * target and may swap the starter's mOptions, and the inheritance check later reads that
 * NativeLaunch. While a share launch is active, task reuse and target-task lookup return no task
 * for its request. Any failure during setup unhooks everything installed so far.
 */
package dev.local.sunwindowdemo;

import static io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// Hooks the system activity start path so share and installer launches start with engine-prepared options.
final class ShareWindow {
    /**
     * Per-thread record of a start the engine did not take over. It holds the start request, the
     * source record, the options and the int stored as callerUid. The target starts as null and is
     * set by the computeLaunchParams hook once the new task is known. inheritSourceMode compares
     * these fields by object identity.
     */
    record NativeLaunch(
            Object request,
            Object source,
            Object target,
            ActivityOptions options,
            int callerUid
    ) {
    }

    // Lets the engine veto native windowing mode inheritance for the tracked launch on the same display area.
    static boolean inheritSourceMode(
            FrameworkAccess access,
            WindowEngine engine,
            NativeLaunch launch,
            boolean current,
            Object dc,
            Object tda,
            Object source,
            Object target
    ) throws Exception {
        // Only a true native answer can be overridden, and only for the launch this thread
        // recorded. The source must be the same object, and the target must be the one
        // computeLaunchParams stored. In every other case the native answer stands.
        if (!current || launch == null || source != launch.source
                || target == null || target != launch.target) return current;
        // Also requires the target task and the source's task to be in the display content and
        // task display area that the check was asked about.
        if (access.call(target, "getDisplayContent") != dc
                || access.call(target, "getTaskDisplayArea") != tda
                || access.call(access.call(source, "getTask"), "getTaskDisplayArea") != tda) {
            return current;
        }
        // Inheritance stays allowed unless the engine wants native fullscreen kept. A true from
        // keepNativeFullscreen turns the result to false.
        return !engine.keepNativeFullscreen(
                launch.request,
                source,
                target,
                launch.options,
                launch.callerUid
        );
    }

    // Copies the options and launches freeform (windowing mode 5) within the given bounds.
    static ActivityOptions launchOptions(ActivityOptions base, Rect bounds) throws Exception {
        // The copy round-trips through a Bundle via the hidden fromBundle, so the setters below
        // change a new object and not the caller's options. Null input starts from basic options.
        ActivityOptions out = base == null
                ? ActivityOptions.makeBasic()
                : (ActivityOptions) ActivityOptions.class
                .getDeclaredMethod("fromBundle", Bundle.class)
                .invoke(null, base.toBundle());
        ActivityOptions.class.getDeclaredMethod("setLaunchWindowingMode", int.class)
                .invoke(out, 5);
        // The bounds are copied into a new Rect, so later changes to the caller's Rect do not
        // reach the options.
        out.setLaunchBounds(new Rect(bounds));
        return out;
    }

    // Copies the options as fullscreen (windowing mode 1) without bounds, launch task, root task or task fragment.
    static ActivityOptions installerOptions(ActivityOptions base) throws Exception {
        ActivityOptions out = base == null
                ? ActivityOptions.makeBasic()
                : (ActivityOptions) ActivityOptions.class
                .getDeclaredMethod("fromBundle", Bundle.class)
                .invoke(null, base.toBundle());
        ActivityOptions.class.getDeclaredMethod("setLaunchWindowingMode", int.class)
                .invoke(out, 1);
        // Clears the bounds and any explicit task id, root task or task fragment, so the launch is
        // not routed into an existing container. explicitTask reads back these same three
        // settings.
        out.setLaunchBounds(null);
        ActivityOptions.class.getDeclaredMethod("setLaunchTaskId", int.class).invoke(out, -1);
        // The null is wrapped in an Object array because a bare null passed to invoke's varargs
        // would be taken as the whole argument array, not as one null argument.
        ActivityOptions.class.getDeclaredMethod(
                "setLaunchRootTask",
                Class.forName("android.window.WindowContainerToken")
        ).invoke(out, new Object[] { null });
        ActivityOptions.class.getDeclaredMethod("setLaunchTaskFragmentToken", IBinder.class)
                .invoke(out, new Object[] { null });
        return out;
    }

    /**
     * True when the options pin the launch to a task id of 0 or more, to a root task or to a task
     * fragment. Null options count as none. For example, a task id of -1 with both tokens null
     * yields false.
     */
    static boolean explicitTask(ActivityOptions options) throws Exception {
        return options != null && ((int) ActivityOptions.class
                .getDeclaredMethod("getLaunchTaskId")
                .invoke(options) >= 0
                || ActivityOptions.class.getDeclaredMethod("getLaunchRootTask")
                .invoke(options) != null
                || ActivityOptions.class.getDeclaredMethod("getLaunchTaskFragmentToken")
                .invoke(options) != null);
    }

    /**
     * Matches only a chooser whose wrapped EXTRA_INTENT is a single or multiple send. A missing
     * extra gives null, which rejects the launch.
     */
    static boolean shareChooserIntent(Intent intent) {
        // 472567808 masks the launch flags that start or rearrange a separate task.
        if (intent == null
                || !Intent.ACTION_CHOOSER.equals(intent.getAction())
                || (intent.getFlags() & 472567808) != 0) return false;
        Intent wanted = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return wanted != null && (Intent.ACTION_SEND.equals(wanted.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(wanted.getAction()));
    }

    // Installer launches by APK type or install action, excluding send actions.
    static boolean installerIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        // The APK MIME type matches case-insensitively. A send action carrying that type still
        // does not count as an installer.
        return !Intent.ACTION_SEND.equals(action)
                && !Intent.ACTION_SEND_MULTIPLE.equals(action)
                && ("application/vnd.android.package-archive".equalsIgnoreCase(intent.getType())
                || Intent.ACTION_INSTALL_PACKAGE.equals(action)
                || "android.content.pm.action.CONFIRM_INSTALL".equals(action));
    }

    // Installer, settings, permission, credential and picker launches that keep their native fullscreen handling.
    static boolean nativeFullscreenIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        // Every installer intent also counts here, so eligibleIntent rejects installers too.
        // Settings actions match by the "android.settings." prefix, so any action under it
        // qualifies.
        return installerIntent(intent)
                || (action != null && (action.startsWith("android.settings.")
                || "android.content.pm.action.REQUEST_PERMISSIONS".equals(action)
                || "android.app.action.CONFIRM_DEVICE_CREDENTIAL".equals(action)
                || "android.app.action.CONFIRM_DEVICE_CREDENTIAL_WITH_USER".equals(action)
                || Intent.ACTION_OPEN_DOCUMENT.equals(action)
                || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
                || Intent.ACTION_CREATE_DOCUMENT.equals(action)
                || Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_PICK.equals(action)
                || Intent.ACTION_PICK_ACTIVITY.equals(action)
                || "android.provider.action.PICK_IMAGES".equals(action)));
    }

    // Excludes home, chooser, dialer, call and uninstall launches and tel or voicemail data.
    static boolean eligibleIntent(Intent intent, boolean chooser) {
        // Native-fullscreen intents are rejected first, so an installer, settings or picker launch
        // is never eligible whatever its other fields are.
        if (intent == null || nativeFullscreenIntent(intent)) return false;
        String action = intent.getAction();
        if (intent.hasCategory(Intent.CATEGORY_HOME)
                || Intent.ACTION_CHOOSER.equals(action)
                || Intent.ACTION_DIAL.equals(action)
                || Intent.ACTION_CALL.equals(action)
                || "android.intent.action.CALL_EMERGENCY".equals(action)
                || "android.intent.action.CALL_PRIVILEGED".equals(action)
                || Intent.ACTION_UNINSTALL_PACKAGE.equals(action)) return false;
        // A null data URI gives a null scheme, which passes both scheme checks below.
        String scheme = intent.getData() == null ? null : intent.getData().getScheme();
        return !"tel".equalsIgnoreCase(scheme)
                && !"voicemail".equalsIgnoreCase(scheme);
    }

    /**
     * Resolves each reflective target before hooking anything that depends on it. All hooks share
     * the engine and the nativeLaunch ThreadLocal created below. Any throwable before the ready
     * log unhooks whatever was added to handles.
     */
    static void install(
            XposedModule module,
            FrameworkAccess access,
            WindowEngine engine,
            Consumer<String> log
    ) {
        // Collects every installed hook so the outer catch can undo a partial install.
        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        try {
            // Framework classes are loaded through the task class's loader, and passing false
            // keeps them uninitialized.
            ClassLoader loader = access.task.getClassLoader();
            Class<?> startClass = Class.forName(
                    "com.android.server.wm.ActivityStarter",
                    false,
                    loader
            );
            // startUnchecked supplies the start method together with the task and flags argument
            // indexes and the argument count used by the start hook.
            WindowServerTargets.StartUnchecked unchecked = WindowServerTargets
                    .startUnchecked(loader, startClass);
            Method start = unchecked.method();
            Field realCaller = access.field(startClass, "mRealCallingUid");

            // This hook is optional: if startActivityLocked cannot be found, the failure is only
            // logged and the rest of the install continues.
            try {
                Method earlyResume = access.method(
                        access.task,
                        "startActivityLocked",
                        access.activity,
                        access.task,
                        boolean.class,
                        boolean.class,
                        ActivityOptions.class,
                        access.activity
                );
                handles.add(module.hook(earlyResume)
                        .setExceptionMode(PROTECTIVE)
                        .intercept(chain -> {
                            // The engine sees argument 0 before the native call runs, and the
                            // original arguments pass through unchanged.
                            engine.beforeNativeResume(chain.getArg(0));
                            return chain.proceed();
                        }));
                log.accept("LAUNCH_CHAIN_EARLY_HOOK_READY");
            } catch (Exception error) {
                log.accept("LAUNCH_CHAIN_EARLY_HOOK_UNAVAILABLE "
                        + FrameworkAccess.reason(error));
            }

            int startTask = unchecked.task();
            int startFlags = unchecked.flags();
            int startCount = unchecked.count();
            Field optionsField = access.field(startClass, "mOptions");
            // Holds a value per thread, since starts may run on several threads. The start hook
            // sets it for each call and restores the outer value afterwards.
            ThreadLocal<NativeLaunch> nativeLaunch = new ThreadLocal<>();
            Class<?> paramsModifier = Class.forName(
                    "com.android.server.wm.TaskLaunchParamsModifier",
                    false,
                    loader
            );
            Method canInherit = access.method(
                    paramsModifier,
                    "canInheritWindowingModeFromSource",
                    access.dc,
                    access.tda,
                    access.activity,
                    access.task
            );
            // The return type is checked so the hook's cast of proceed() to boolean cannot fail at
            // run time on a changed signature.
            if (canInherit.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("native source window mode");
            }
            Class<?> paramsClass = Class.forName(
                    "com.android.server.wm.LaunchParamsController$LaunchParams",
                    false,
                    loader
            );
            Class<?> request = Class.forName(
                    "com.android.server.wm.ActivityStarter$Request",
                    false,
                    loader
            );
            XposedInterface.HookBuilder nativeBuilder = module.hook(canInherit)
                    .setExceptionMode(PROTECTIVE);
            handles.add(nativeBuilder.intercept(chain -> {
                // The native answer is computed first, and the override can only turn it from true
                // to false.
                boolean current = (boolean) chain.proceed();
                try {
                    boolean replacement = inheritSourceMode(
                            access,
                            engine,
                            nativeLaunch.get(),
                            current,
                            chain.getArg(0),
                            chain.getArg(1),
                            chain.getArg(2),
                            chain.getArg(3)
                    );
                    // Logs only when the override flipped true to false, naming the target task's
                    // mTaskId.
                    if (current && !replacement) log.accept("NATIVE_FULLSCREEN_KEEP target="
                            + access.field(chain.getArg(3), "mTaskId"));
                    return replacement;
                } catch (Exception | LinkageError error) {
                    // Any failure, including a linkage error from the reflective calls, falls back
                    // to the native answer.
                    return current;
                }
            }));
            // The callers of the hooked check are deoptimized so the hook is not bypassed by inlining.
            for (String name : new String[] { "calculate", "onCalculate" }) {
                Method member = access.method(
                        paramsModifier,
                        name,
                        access.task,
                        ActivityInfo.WindowLayout.class,
                        access.activity,
                        access.activity,
                        ActivityOptions.class,
                        request,
                        int.class,
                        paramsClass,
                        paramsClass
                );
                // A failed deoptimize throws, so the outer catch rolls back every hook instead of
                // running with an inheritance hook that may be skipped.
                if (!module.deoptimize(member)) {
                    throw new IllegalStateException("native inheritance caller deopt "
                            + name);
                }
            }
            // The arguments are the starting record, the source record and the target task. The
            // hook body runs before proceed, so a replaced mOptions is already in place when the
            // native method runs.
            handles.add(module.hook(access.method(
                            startClass,
                            "computeLaunchParams",
                            access.activity,
                            access.activity,
                            access.task
                    ))
                    .setExceptionMode(PROTECTIVE)
                    .intercept(chain -> {
                        try {
                            NativeLaunch pending = nativeLaunch.get();
                            // Only the NativeLaunch recorded for this very request and source gets
                            // its target filled in. This lets inheritSourceMode match the task by
                            // identity later.
                            if (pending != null && pending.request == chain.getArg(0)
                                    && pending.source == chain.getArg(1)) {
                                nativeLaunch.set(new NativeLaunch(
                                        pending.request,
                                        pending.source,
                                        chain.getArg(2),
                                        pending.options,
                                        pending.callerUid
                                ));
                            }
                            // The engine learns the target task and may return its own options. A
                            // null return keeps the starter's current mOptions.
                            engine.shareTarget(chain.getArg(0), chain.getArg(2));
                            ActivityOptions owned = engine.ownedLaunchOptions(
                                    chain.getArg(0),
                                    chain.getArg(1),
                                    chain.getArg(2),
                                    (ActivityOptions) optionsField.get(chain.getThisObject())
                            );
                            if (owned != null) optionsField.set(chain.getThisObject(), owned);
                        } catch (Exception error) {
                            // Errors are logged, and the native call still proceeds with whatever
                            // mOptions holds.
                            log.accept("OWNED_LAUNCH_NATIVE "
                                    + FrameworkAccess.reason(error));
                        }
                        return chain.proceed();
                    }));
            if (start.getReturnType() != int.class) {
                throw new NoSuchMethodException("share start result");
            }
            // These lookups only confirm up front that the members exist. A missing one throws
            // here and rolls back every hook already installed, instead of failing during a
            // launch.
            access.field(startClass, "mLastStartActivityRecord");
            access.method(access.activity, "isResolverOrDelegateActivity");
            access.method(PackageManager.class, "getPermissionControllerPackageName");
            access.method(ActivityOptions.class, "fromBundle", Bundle.class);
            access.method(ActivityOptions.class, "getLaunchWindowingMode");
            access.method(
                    ActivityOptions.class,
                    "setLaunchWindowingMode",
                    int.class
            );
            access.method(ActivityOptions.class, "setLaunchTaskId", int.class);
            access.method(ActivityOptions.class, "getLaunchTaskId");
            access.method(
                    ActivityOptions.class,
                    "setLaunchRootTask",
                    Class.forName("android.window.WindowContainerToken", false, loader)
            );
            access.method(ActivityOptions.class, "getLaunchRootTask");
            access.method(ActivityOptions.class, "getLaunchTaskFragmentToken");
            access.method(
                    ActivityOptions.class,
                    "setLaunchTaskFragmentToken",
                    IBinder.class
            );
            Field starting = access.field(startClass, "mStartActivity");
            Method computeTargetTask = access.method(startClass, "computeTargetTask");
            // The two task hooks below return either the native result or null, so both methods
            // are required to return a task.
            if (computeTargetTask.getReturnType() != access.task) {
                throw new NoSuchMethodException("handoff target task");
            }
            Method resolveReusableTask = access.method(
                    startClass,
                    "resolveReusableTask",
                    boolean.class
            );
            if (resolveReusableTask.getReturnType() != access.task) {
                throw new NoSuchMethodException("handoff reusable task");
            }
            // For the active share request, a reusable task that equals the share's source task is
            // replaced by null, so the share is not put into its source task. Other results pass
            // through.
            handles.add(module.hook(resolveReusableTask)
                    .setExceptionMode(PROTECTIVE)
                    .intercept(chain -> {
                        Object selected = chain.proceed();
                        WindowEngine.ShareLaunch share = engine.shareLaunch.get();
                        return share != null && starting.get(chain.getThisObject())
                                == share.request()
                                && selected == share.sourceTask()
                                ? null : selected;
                    }));
            // For the active share request, the native lookup is skipped and null is returned
            // instead of any existing task.
            handles.add(module.hook(computeTargetTask)
                    .setExceptionMode(PROTECTIVE)
                    .intercept(chain -> {
                        WindowEngine.ShareLaunch share = engine.shareLaunch.get();
                        if (share != null && starting.get(chain.getThisObject())
                                == share.request()) return null;
                        return chain.proceed();
                    }));
            // The three engine ThreadLocals and nativeLaunch are saved first and restored in the
            // outer finally. This way a nested start on the same thread cannot leave its state
            // behind for the outer call.
            handles.add(module.hook(start)
                    .setExceptionMode(PROTECTIVE)
                    .intercept(chain -> {
                        WindowEngine.NativeForeground previousForeground
                                = engine.launchForeground.get();
                        NativeLaunch previousNative = nativeLaunch.get();
                        WindowEngine.LaunchAttempt previousAttempt
                                = engine.launchAttempt.get();
                        // The intent field of the request (argument 0) supplies the flags for the
                        // attempt. A missing intent gives 0.
                        Intent requestIntent = (Intent) access.field(
                                chain.getArg(0),
                                "intent"
                        );
                        // The attempt carries argument 0, argument 1, the real calling uid from
                        // mRealCallingUid and those flags. Its ticket and consumed fields are read
                        // in the finally below.
                        WindowEngine.LaunchAttempt attempt
                                = new WindowEngine.LaunchAttempt(
                                chain.getArg(0),
                                chain.getArg(1),
                                realCaller.getInt(chain.getThisObject()),
                                requestIntent == null ? 0 : requestIntent.getFlags()
                        );
                        engine.launchAttempt.set(attempt);
                        try {
                            // Cleared so that an outer start's value is not taken for this one
                            // before this call records its own.
                            nativeLaunch.remove();
                            try {
                                // A failed foreground snapshot clears the slot instead of keeping
                                // the outer call's value, and the start continues.
                                engine.launchForeground.set(engine.nativeForeground());
                            } catch (Exception | LinkageError error) {
                                engine.launchForeground.remove();
                                log.accept("WINDOW_FOREGROUND_SNAPSHOT_FAILED "
                                        + FrameworkAccess.reason(error));
                            }
                            WindowEngine.ShareLaunch launch = null;
                            // The engine is offered the launch only when both the task argument
                            // and the one after it are null. Installer handling is tried before
                            // share handling, and a failure is logged and leads to the native
                            // path.
                            if (chain.getArg(startTask) == null
                                    && chain.getArg(startTask + 1) == null) {
                                try {
                                    launch = engine.prepareInstaller(
                                            chain.getArg(0),
                                            chain.getArg(1),
                                            (ActivityOptions) chain.getArg(5),
                                            (Integer) chain.getArg(startFlags)
                                    );
                                    if (launch == null) launch = engine.prepareShare(
                                            chain.getArg(0),
                                            chain.getArg(1),
                                            (ActivityOptions) chain.getArg(5),
                                            (Integer) chain.getArg(startFlags)
                                    );
                                } catch (Exception error) {
                                    log.accept("SHARE_WINDOW_NATIVE "
                                            + FrameworkAccess.reason(error));
                                }
                            }
                            // A launch the engine did not take is recorded for the inheritance
                            // check and proceeds with its original arguments.
                            if (launch == null) {
                                nativeLaunch.set(new NativeLaunch(
                                        chain.getArg(0),
                                        chain.getArg(1),
                                        null,
                                        (ActivityOptions) chain.getArg(5),
                                        realCaller.getInt(chain.getThisObject())
                                ));
                                return chain.proceed();
                            }
                            // The prepared share is made active for the duration of the call, so
                            // the two task hooks above recognise its request.
                            WindowEngine.ShareLaunch previous = engine.shareLaunch.get();
                            engine.shareLaunch.set(launch);
                            // All startCount arguments are copied because proceed(args) needs the
                            // full list. Only the options argument at index 5 is replaced.
                            Object[] args = new Object[startCount];
                            for (int index = 0; index < args.length; ++index) {
                                args[index] = chain.getArg(index);
                            }
                            args[5] = launch.options();
                            try {
                                return chain.proceed(args);
                            } finally {
                                // shareFinished runs whether the start returns or throws, and it
                                // runs before the outer share value is restored.
                                engine.shareFinished(launch, chain.getThisObject());
                                if (previous == null) engine.shareLaunch.remove();
                                else engine.shareLaunch.set(previous);
                            }
                        } finally {
                            // If a ticket exists but the start never consumed it, a false result
                            // is reported for it, even when the start threw.
                            if (!attempt.consumed && attempt.ticket != null) {
                                engine.activityStartResult(attempt.ticket, false);
                            }
                            if (previousAttempt == null) engine.launchAttempt.remove();
                            else engine.launchAttempt.set(previousAttempt);
                            if (previousNative == null) nativeLaunch.remove();
                            else nativeLaunch.set(previousNative);
                            if (previousForeground == null) {
                                engine.launchForeground.remove();
                            } else engine.launchForeground.set(previousForeground);
                        }
                    }));
            log.accept("SHARE_WINDOW_READY inter-app source/result/URI chain preserved");
        } catch (Throwable error) {
            // Each unhook failure is ignored so every remaining handle is still tried.
            for (XposedInterface.HookHandle handle : handles) {
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                    // Best-effort rollback.
                }
            }
            log.accept("SHARE_WINDOW_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
    }
}
