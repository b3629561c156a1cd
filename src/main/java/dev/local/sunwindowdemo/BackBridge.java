/*
 * Runs inside the SystemUI process as an Xposed module and ties several SystemUI hooks to one
 * host. Once SystemUI's Application has finished onCreate, the main looper connects to
 * SystemUiHost and registers broadcast receivers. One receiver supplies the binder sink and the
 * immersive flag that later steps read. Edge-back gesture callbacks are intercepted so the live
 * host can claim corner swipes or block edge touches before the native back gesture sees them.
 * Screenshot window hooks track whether a screenshot UI is attached and send each change of that
 * state as a one-way binder call to the sink.
 */
package dev.local.sunwindowdemo;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackBridge extends XposedModule {
    /**
     * Both process eligibility and the app-start hook compare against this package, so the module
     * acts only in SystemUI's own process.
     */
    static final String PACKAGE = "com.android.systemui";
    /**
     * Interface token written at the head of every parcel sent to sink.
     */
    static final String CHANNEL = Wire.PKG + ".backLong.v1";
    /**
     * Static and volatile because hook callbacks read it without a lock. It becomes true only
     * after a callback hook is installed with a resolved pilferPointers method, and it goes back
     * to false on any corner-input failure.
     */
    static volatile boolean cornerReady;

    /**
     * Invoke methods already hooked, so a second constructor capture of the same callback class
     * does not hook it twice. Access is guarded by the synchronized installEdgeCallback.
     */
    private final Set<Method> edgeCallbacks = new HashSet<>();
    /**
     * Weakly held screenshot decor views. Entries disappear when a view is collected, and each
     * view gets exactly one attach listener.
     */
    private final Set<View> screenshotViews =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null once both receivers are registered, so later connect calls never register them
     * again.
     */
    private Context context;
    /**
     * The single pending retry. It is removed before each attempt so only one retry is ever
     * queued.
     */
    private Runnable reconnect;
    /**
     * Binder taken from the LauncherGuard.STATE broadcast. It is null until that broadcast arrives
     * or when it carries no extras, and while it is null screenshot signals are dropped.
     */
    private volatile IBinder sink;
    private volatile boolean preserveBars;
    /**
     * True only in the SystemUI process outside system_server, and checked before any hook is
     * installed.
     */
    private boolean eligible;
    /**
     * Makes hook installation happen at most once per process, even if the package-loaded callback
     * repeats.
     */
    private boolean attempted;
    /**
     * Last visibility value passed to screenshot(), used to suppress repeated signals.
     */
    private boolean screenshotShown;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        eligible = !param.isSystemServer() && PACKAGE.equals(param.getProcessName());
    }

    @Override
    public synchronized void onPackageLoaded(PackageLoadedParam param) {
        // Guard order matters: attempted is set before anything can throw, so a failed
        // installation is not retried.
        if (!eligible || attempted || !PACKAGE.equals(param.getPackageName())) return;
        attempted = true;
        try {
            // Hooking Instrumentation.callApplicationOnCreate lets SystemUI's own onCreate run
            // first through proceed, so connecting starts only after the application is
            // initialised.
            hook(Instrumentation.class.getDeclaredMethod(
                            "callApplicationOnCreate", Application.class))
                    .setExceptionMode(ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Application app = (Application) chain.getArg(0);
                        if (PACKAGE.equals(app.getPackageName())) {
                            // Posted to the main looper so connect runs after onCreate returns, on
                            // the same thread its handler-based retries use. A failure that
                            // escapes connect is only logged.
                            main.post(() -> {
                                ProductFeatures.connectSystemUi(
                                        app, BackBridge.this::note);
                                try {
                                    connect(app);
                                } catch (Exception failure) {
                                    note("HOST_FAILED " + failure);
                                }
                            });
                        }
                        return result;
                    });
        } catch (Exception failure) {
            note("HOST_BOOT_HOOK_FAILED " + failure);
        }
        // These installers run even when the app-start hook could not be installed, and each one
        // logs through note.
        ProductFeatures.installNotifications(
                this, param.getDefaultClassLoader(), this::note);
        ProductFeatures.installSystemUi(
                this, param.getDefaultClassLoader(), this::note);
        installEdgeTouchAdmission(param.getDefaultClassLoader());
        WindowTools.install(this, param.getDefaultClassLoader(), this::note);
        NotificationWindow.install(this, param.getDefaultClassLoader(), this::note);
        installScreenshotHooks(param.getDefaultClassLoader());
    }

    /**
     * Resolves the reflective pieces and checks their shapes. It then prefers a synthetic callback
     * that can be hooked at once, and otherwise hooks the handler constructors so callbacks are
     * captured as proxies are created. Any failure ends with one UNAVAILABLE note, and the
     * constructor path leaves no partial hooks behind.
     */
    private void installEdgeTouchAdmission(ClassLoader classLoader) {
        try {
            Class<?> handler = Class.forName(
                    "com.android.systemui.navigationbar.gestural"
                            + ".DisplayBackGestureHandlerImpl",
                    false, classLoader);
            Class<?> edgeHandler = Class.forName(
                    "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler",
                    false, classLoader);
            Field displays = field(edgeHandler, "mDisplayBackGestureHandlers");
            Method cancel = edgeHandler.getDeclaredMethod("cancelGesture", MotionEvent.class);
            Method displayId = MotionEvent.class.getDeclaredMethod("getDisplayId");
            Class<?> unitType = Class.forName("kotlin.Unit", false, classLoader);
            Field unitField = unitType.getField("INSTANCE");
            // Rejects any member whose shape differs from what the hook later invokes, such as a
            // non-Map handler field, a static cancelGesture or a non-static Unit.INSTANCE, before
            // any hook is installed.
            if (displays.getType() != Map.class
                    || cancel.getReturnType() != void.class
                    || displayId.getReturnType() != int.class
                    || Modifier.isStatic(cancel.getModifiers())
                    || unitField.getType() != unitType
                    || !Modifier.isStatic(unitField.getModifiers())) {
                throw new NoSuchMethodException("edge admission signature mismatch");
            }
            // Returning Kotlin's Unit.INSTANCE from a hook lets it skip the original callback
            // while still returning the value the function type expects.
            Object continueGesture = unitField.get(null);
            if (continueGesture == null) {
                throw new IllegalStateException("missing Unit.INSTANCE");
            }
            Field inputCompat = null;
            Field inputMonitor = null;
            Method pilfer = null;
            // Corner input is optional. If any of its members are missing, only corner handling is
            // off, and edge admission still installs with null monitor fields.
            if (!ModuleIdentity.CURRENT.standalone()) {
                try {
                    Class<?> compatType = Class.forName(
                            "com.android.systemui.shared.system.InputMonitorCompat",
                            false, classLoader);
                    Class<?> monitorType =
                            Class.forName("android.view.InputMonitor");
                    Field compatField = field(handler, "inputMonitorCompat");
                    Field monitorField = field(compatType, "mInputMonitor");
                    Method pilferMethod =
                            monitorType.getDeclaredMethod("pilferPointers");
                    if (compatField.getType() != compatType
                            || monitorField.getType() != monitorType
                            || pilferMethod.getReturnType() != void.class) {
                        throw new NoSuchMethodException(
                                "corner input monitor signature mismatch");
                    }
                    pilferMethod.setAccessible(true);
                    inputCompat = compatField;
                    inputMonitor = monitorField;
                    pilfer = pilferMethod;
                } catch (Throwable unavailable) {
                    note("CORNER_INPUT_UNAVAILABLE "
                            + unavailable.getClass().getSimpleName());
                }
            }
            // Effectively final copies so the lambdas below can capture them.
            Field cornerCompat = inputCompat;
            Field cornerMonitor = inputMonitor;
            Method cornerPilfer = pilfer;
            cancel.setAccessible(true);
            displayId.setAccessible(true);
            // Shared by every callback installed from this call, so one blocking failure turns
            // edge blocking off in all of them.
            AtomicBoolean active = new AtomicBoolean(true);
            EdgeBackHookTarget.Callback syntheticCallback = null;
            try {
                syntheticCallback =
                        EdgeBackHookTarget.synthetic(handler, edgeHandler, classLoader);
            } catch (ReflectiveOperationException mismatch) {
                note("EDGE_BACK_ADMISSION_SYNTHETIC_UNAVAILABLE "
                        + mismatch.getClass().getSimpleName());
            }
            // Synthetic path: the callback is known in advance, so it is hooked directly and
            // corner readiness is set right after.
            if (syntheticCallback != null) {
                installEdgeCallback(
                        syntheticCallback, displays, cancel, displayId,
                        continueGesture, cornerCompat, cornerMonitor, cornerPilfer,
                        active);
                note("EDGE_BACK_ADMISSION_READY");
                cornerReady = cornerPilfer != null;
                if (cornerReady) {
                    note("CORNER_INPUT_READY native monitor; "
                            + "pilfer only after diagonal threshold");
                }
                return;
            }
            // Fallback: each constructor's original runs first, then the proxy argument's runtime
            // class is used to locate the callback to hook.
            List<EdgeBackHookTarget.ConstructorCallback> callbacks =
                    EdgeBackHookTarget.constructors(handler);
            List<HookHandle> established = new ArrayList<>();
            try {
                for (EdgeBackHookTarget.ConstructorCallback target : callbacks) {
                    established.add(hook(target.constructor())
                            .setExceptionMode(ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                Object proxy = chain.getArg(target.argument());
                                if (proxy != null) {
                                    try {
                                        EdgeBackHookTarget.Callback captured =
                                                EdgeBackHookTarget.captured(
                                                        proxy.getClass(), edgeHandler);
                                        installEdgeCallback(
                                                captured, displays, cancel,
                                                displayId, continueGesture,
                                                cornerCompat, cornerMonitor,
                                                cornerPilfer, active);
                                        cornerReady = cornerPilfer != null;
                                        // The host refresh runs on the main thread so it sees the
                                        // updated cornerReady value.
                                        main.post(() -> {
                                            SystemUiHost current = SystemUiHost.live;
                                            if (current != null) current.refresh();
                                        });
                                    } catch (Throwable failure) {
                                        note("EDGE_BACK_ADMISSION_CALLBACK_UNAVAILABLE "
                                                + failure.getClass().getSimpleName());
                                    }
                                }
                                return result;
                            }));
                }
            } catch (Throwable failure) {
                for (HookHandle hook : established) {
                    try {
                        hook.unhook();
                    } catch (Throwable ignored) {
                    }
                }
                throw failure;
            }
            note("EDGE_BACK_ADMISSION_READY callback-constructor");
        } catch (Throwable failure) {
            note("EDGE_BACK_ADMISSION_UNAVAILABLE "
                    + failure.getClass().getSimpleName());
        }
    }

    /**
     * Hooks one callback method at most once. Per event, corner handling runs first, then
     * edge-touch blocking on touch-down, and otherwise the original callback runs.
     */
    private synchronized void installEdgeCallback(
            EdgeBackHookTarget.Callback target,
            Field displays,
            Method cancel,
            Method displayId,
            Object continueGesture,
            Field inputCompat,
            Field inputMonitor,
            Method pilfer,
            AtomicBoolean active) throws Exception {
        Method invoke = target.invoke();
        Field owner = target.owner();
        if (edgeCallbacks.contains(invoke)) return;
        hook(invoke)
                .setExceptionMode(ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object event = chain.getArg(0);
                    // The native handler is read through the owner field of the intercepted
                    // object. Its display map is then looked up with the boxed key
                    // Display.DEFAULT_DISPLAY, and no per-display handler means no corner
                    // handling.
                    if (cornerReady && event instanceof MotionEvent) {
                        MotionEvent motion = (MotionEvent) event;
                        try {
                            if ((int) displayId.invoke(motion) == Display.DEFAULT_DISPLAY) {
                                SystemUiHost host = SystemUiHost.live;
                                Object nativeHandler = owner.get(chain.getThisObject());
                                Object nativeHandlers =
                                        displays.get(nativeHandler);
                                Object display = nativeHandlers instanceof Map<?, ?>
                                        ? ((Map<?, ?>) nativeHandlers).get(Display.DEFAULT_DISPLAY)
                                        : null;
                                if (host != null && display != null
                                        && inputCompat != null && inputMonitor != null
                                        && pilfer != null) {
                                    // Reaches the display handler's InputMonitor through the
                                    // compat wrapper and calls pilferPointers. Failures are
                                    // wrapped so they reach the outer catch and turn corner input
                                    // off.
                                    Runnable pilferCorner = () -> {
                                        try {
                                            Object compat =
                                                    inputCompat.get(display);
                                            Object monitor =
                                                    inputMonitor.get(compat);
                                            pilfer.invoke(monitor);
                                        } catch (Exception failure) {
                                            throw new IllegalStateException(
                                                    "gesture pilfer", failure);
                                        }
                                    };
                                    // The host receives a runnable that cancels the native back
                                    // gesture and then pilfers. A returned state of 3 swallows the
                                    // event, 0 gives cornerInput a chance to swallow it, and any
                                    // other value falls through to the edge check.
                                    int cornerState = host.gameHandleInput(
                                            motion, () -> {
                                            try {
                                                cancel.invoke(
                                                        nativeHandler, motion);
                                            } catch (Exception failure) {
                                                throw new IllegalStateException(
                                                        "cancel native Back", failure);
                                            }
                                            pilferCorner.run();
                                            });
                                    if (cornerState == GameHandleSwipe.CONSUME) {
                                        return continueGesture;
                                    }
                                    if (cornerState == GameHandleSwipe.PASS
                                            && host.cornerInput(
                                            motion, pilferCorner)) {
                                        return continueGesture;
                                    }
                                }
                            }
                        } catch (Throwable failure) {
                            // Turns corner handling off for every hooked callback, because the
                            // flag is static, and tells the live host to drop any corner gesture
                            // already in progress.
                            cornerReady = false;
                            note("CORNER_INPUT_DISABLED "
                                    + failure.getClass().getSimpleName());
                            SystemUiHost host = SystemUiHost.live;
                            if (host != null) host.cancelCornerInput();
                        }
                    }
                    if (active.get() && event instanceof MotionEvent) {
                        MotionEvent motion = (MotionEvent) event;
                        // Edge blocking is decided only on touchscreen ACTION_DOWN, so later
                        // events of an unblocked gesture are never checked here.
                        if (motion.getActionMasked() == MotionEvent.ACTION_DOWN
                                && motion.isFromSource(
                                        InputDevice.SOURCE_TOUCHSCREEN)) {
                            try {
                                boolean defaultDisplay = (int) displayId.invoke(motion)
                                        == Display.DEFAULT_DISPLAY;
                                SystemUiHost host = SystemUiHost.live;
                                // When the host reports the point as blocked, native back is
                                // cancelled and the event is swallowed. If the map has no
                                // default-display handler, the event still reaches the original.
                                if (defaultDisplay && host != null
                                        && host.blocksEdgeTouch(
                                        motion.getX(), motion.getY())) {
                                    Object nativeHandler = owner.get(chain.getThisObject());
                                    Object nativeHandlers = displays.get(nativeHandler);
                                    if (nativeHandlers instanceof Map<?, ?>) {
                                        Object display =
                                                ((Map<?, ?>) nativeHandlers)
                                                        .get(Display.DEFAULT_DISPLAY);
                                        if (display != null) {
                                            cancel.invoke(nativeHandler, motion);
                                            return continueGesture;
                                        }
                                    }
                                }
                            } catch (Throwable failure) {
                                // Edge blocking is off from then on for every callback that shares
                                // this flag.
                                active.set(false);
                                note("EDGE_BACK_ADMISSION_DISABLED "
                                        + failure.getClass().getSimpleName());
                            }
                        }
                    }
                    return chain.proceed();
                });
        // Recorded only after hook returns, so a hook attempt that throws can be retried on a
        // later capture.
        edgeCallbacks.add(invoke);
        note("EDGE_BACK_ADMISSION_CALLBACK_READY "
                + invoke.getDeclaringClass().getSimpleName());
    }

    /**
     * Returns early when already connected with a live host. A RuntimeException, including a host
     * that failed to start, schedules connect(app) again in 3000 ms. Because context is set only
     * after both receivers exist, a retry after host failure skips registration, and a retry after
     * registration failure starts it over.
     */
    private synchronized void connect(Context value) {
        if (context != null && SystemUiHost.live != null) return;
        if (reconnect != null) {
            main.removeCallbacks(reconnect);
            reconnect = null;
        }
        Context app = value.getApplicationContext();
        try {
            if (context == null) {
                android.content.BroadcastReceiver visuals =
                        new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context received, Intent intent) {
                        // BackVisual.receive is given the sender's uid, read through
                        // getSentFromUid, along with the intent.
                        BackVisual.receive(app, intent, getSentFromUid());
                    }
                };
                app.registerReceiver(visuals, new IntentFilter(BackVisual.STATE),
                        null, main, Context.RECEIVER_EXPORTED);
                try {
                    app.registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context received, Intent intent) {
                    // Configuration broadcasts are accepted only from this same uid.
                    if (getSentFromUid() != android.os.Process.myUid()) return;
                    configure(intent);
                }
            }, new IntentFilter(LauncherGuard.STATE), null, main,
                            Context.RECEIVER_EXPORTED);
                } catch (RuntimeException failure) {
                    // Removes the first receiver when the second fails, so a retry registers both
                    // again from scratch.
                    app.unregisterReceiver(visuals);
                    throw failure;
                }
                context = app;
            }
            SystemUiHost.start(app);
            if (SystemUiHost.live == null) throw new IllegalStateException(
                    "host initialization failed");
            // Runs on every successful connect, including the call after registration on the first
            // success.
            SystemUiHost.live.publish(true);
            note("BACK_CONNECTED");
        } catch (RuntimeException failure) {
            note("BACK_CONNECT_RETRY " + failure.getClass().getSimpleName());
            reconnect = () -> connect(app);
            main.postDelayed(reconnect, 3000L);
        }
    }

    /**
     * Each broadcast replaces both values. Missing extras clear sink, and a missing immersive
     * extra means bars are not preserved.
     */
    private synchronized void configure(Intent intent) {
        android.os.Bundle extras = intent.getExtras();
        sink = extras == null ? null : extras.getBinder("dropChannel");
        preserveBars = intent.getBooleanExtra("immersive", false);
    }

    /**
     * Requires exactly one handleScreenshot whose three parameters begin with ScreenshotData. It
     * installs an entry hook and a removeWindow hook, and if either fails the hooks already made
     * are removed.
     */
    private void installScreenshotHooks(ClassLoader classLoader) {
        List<HookHandle> hooks = new ArrayList<>();
        try {
            Class<?> controller = Class.forName(
                    "com.android.systemui.screenshot.ScreenshotController",
                    false, classLoader);
            Class<?> window = Class.forName(
                    "com.android.systemui.screenshot.ScreenshotWindow",
                    false, classLoader);
            Method handle = null;
            for (Method method : controller.getDeclaredMethods()) {
                if (method.getName().equals("handleScreenshot")
                        && method.getParameterCount() == 3
                        && method.getParameterTypes()[0].getName().equals(
                                "com.android.systemui.screenshot.ScreenshotData")) {
                    if (handle != null) {
                        throw new NoSuchMethodException("ambiguous screenshot entry");
                    }
                    handle = method;
                }
            }
            if (handle == null) throw new NoSuchMethodException("screenshot entry");
            handle.setAccessible(true);
            SystemUiWindowTargets.Screenshot windowTarget =
                    SystemUiWindowTargets.screenshot(window);
            hooks.add(hook(handle).setExceptionMode(ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The window field is resolved again on every screenshot by walking the
                        // class hierarchy.
                        Object owner = field(controller, "window")
                                .get(chain.getThisObject());
                        Window value = windowTarget.get(owner);
                        // Watching starts before proceed, so the shown signal goes out before the
                        // original handles the screenshot.
                        watchScreenshot(value);
                        return chain.proceed();
                    }));
            hooks.add(hook(window.getDeclaredMethod("removeWindow"))
                    .setExceptionMode(ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Window value = windowTarget.get(chain.getThisObject());
                        View decor = value.peekDecorView();
                        // Recomputes visibility only once the decor is gone or detached, since a
                        // window still attached after removeWindow must keep the shown state.
                        if (decor == null || !decor.isAttachedToWindow()) {
                            updateScreenshotVisibility();
                        }
                        return result;
                    }));
            note("SCREENSHOT_READY hooks=2");
        } catch (Throwable failure) {
            for (HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            note("SCREENSHOT_DISABLED " + failure.getClass().getSimpleName());
        }
    }

    /**
     * Connects if needed, marks the screenshot as shown, and adds one attach listener per decor. A
     * check 1500 ms later clears the shown state if the decor never attached, for example when the
     * window is not added.
     */
    private synchronized void watchScreenshot(Window value) {
        connect(value.getContext());
        View decor = value.getDecorView();
        screenshot(true);
        if (screenshotViews.add(decor)) {
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    screenshot(true);
                    preserveScreenshotBars(value);
                    // Applied again after the current attach pass, in addition to right away.
                    view.post(() -> preserveScreenshotBars(value));
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    updateScreenshotVisibility();
                }
            });
        }
        if (decor.isAttachedToWindow()) preserveScreenshotBars(value);
        main.postDelayed(() -> {
            if (!decor.isAttachedToWindow()) updateScreenshotVisibility();
        }, 1500L);
    }

    private synchronized void updateScreenshotVisibility() {
        // Shown while any tracked decor is attached. With one attached view and one detached view
        // the result is true.
        screenshot(screenshotViews.stream().anyMatch(View::isAttachedToWindow));
    }

    private void preserveScreenshotBars(Window value) {
        // Does nothing unless the latest configuration asked for immersive mode. Otherwise it
        // hides the system bars and lets a swipe show them for a short time.
        if (!preserveBars) return;
        android.view.WindowInsetsController controller =
                value.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(
                    android.view.WindowInsetsController
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(android.view.WindowInsets.Type.systemBars());
        }
    }

    private synchronized void screenshot(boolean shown) {
        // The state is updated before the sink check, so a sink that arrives later hears only the
        // next change, not the current state.
        if (screenshotShown == shown) return;
        screenshotShown = shown;
        if (sink == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeBoolean(shown);
            // Transaction code 4, one-way with no reply parcel. The parcel holds the CHANNEL token
            // followed by one boolean.
            sink.transact(4, data, null, IBinder.FLAG_ONEWAY);
            note("SCREENSHOT_PRIORITY shown=" + shown);
        } catch (RemoteException failure) {
            note("SCREENSHOT_SIGNAL_FAILED");
        } finally {
            data.recycle();
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with this name, made accessible. If none is found, it throws NoSuchFieldException carrying
     * the name.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Class<?> current = type;
        while (current != null) {
            try {
                Field result = current.getDeclaredField(name);
                result.setAccessible(true);
                return result;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Writes to both the Xposed log and logcat and swallows any failure, so logging can never
     * break a hook.
     */
    private void note(String message) {
        try {
            log(Log.INFO, "BackLong", message);
            Log.i("BackLong", message);
        } catch (Throwable ignored) {
        }
    }
}
