/*
 * Redirects the app's back handling on the window engine's linked back root. An app-owned back
 * callback there records a short-lived pending ticket, and a matching onBackPressed or plain
 * finishActivity call is then handed to the engine's returnLinkedBack instead of the framework.
 * The constructor resolves all reflective members first, install hooks the callback setter and
 * both activity calls, and wrap swaps in a forwarding Binder. One ticket is shared through an
 * atomic reference and cleared by back start or cancel, a later finger-down, a failed forward, its
 * timer, or consumption.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class LinkedBack {
    private final FrameworkAccess frameworks;
    private final WindowEngine engine;
    private final Consumer<String> log;
    private final Method callbackSetter;
    private final Method asInterface;
    private final Method backPressed;
    private final Method finishActivity;
    private final Method registerPointer;
    private final Class<?> pointerType;
    private final String descriptor;
    private final int invokeCode;
    private final int cancelCode;
    private final int startCode;
    /**
     * Keyed by identity, so each display object counts once regardless of its equals; only touched
     * inside the synchronized observe.
     */
    private final Set<Object> observed =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds at most one ticket; every clear uses compareAndSet so a stale clear never removes a
     * newer ticket set in between.
     */
    private final AtomicReference<Pending> pending = new AtomicReference<>();

    /**
     * Any missing class, member or field throws here, and install then leaves no hook in place;
     * lookups whose results are discarded only prove those members exist before any hook goes
     * live.
     */
    private LinkedBack(FrameworkAccess access, WindowEngine windows,
            Consumer<String> logger) throws Exception {
        frameworks = access;
        engine = windows;
        log = logger;
        ClassLoader loader = frameworks.task.getClassLoader();
        Class<?> callbackType = Class.forName(
                "android.window.IOnBackInvokedCallback", false, loader);
        Class<?> stubType = Class.forName(
                "android.window.IOnBackInvokedCallback$Stub", false, loader);
        Class<?> builderType = Class.forName(
                "android.window.BackNavigationInfo$Builder", false, loader);
        callbackSetter = frameworks.method(
                builderType, "setOnBackInvokedCallback", callbackType);
        asInterface = frameworks.method(stubType, "asInterface", IBinder.class);
        descriptor = (String) frameworks.field(callbackType, "DESCRIPTOR")
                .get(null);
        invokeCode = frameworks.field(stubType, "TRANSACTION_onBackInvoked")
                .getInt(null);
        cancelCode = frameworks.field(stubType, "TRANSACTION_onBackCancelled")
                .getInt(null);
        startCode = frameworks.field(stubType, "TRANSACTION_onBackStarted")
                .getInt(null);
        Class<?> activityClient = Class.forName(
                "com.android.server.wm.ActivityClientController", false, loader);
        Class<?> requestCallback = Class.forName(
                "android.app.IRequestFinishCallback", false, loader);
        backPressed = frameworks.method(
                activityClient, "onBackPressed", IBinder.class, requestCallback);
        finishActivity = frameworks.method(activityClient, "finishActivity",
                IBinder.class, int.class, Intent.class, int.class);
        // The codes must differ because onTransact tests start, cancel and invoke with separate
        // checks; the return types must match what the hooks return when they consume a call (null
        // for void, false for boolean).
        if (backPressed.getReturnType() != void.class
                || finishActivity.getReturnType() != boolean.class
                || invokeCode == cancelCode || invokeCode == startCode) {
            throw new NoSuchMethodException("root Back signatures");
        }
        frameworks.method(frameworks.activity, "forTokenLocked", IBinder.class);
        frameworks.method(frameworks.activity, "findMainWindow", boolean.class);
        Class<?> windowType = Class.forName(
                "com.android.server.wm.WindowState", false, loader);
        Class<?> callbackInfo = frameworks.method(
                windowType, "getOnBackInvokedCallbackInfo").getReturnType();
        frameworks.method(callbackInfo, "getCallback");
        frameworks.method(callbackInfo, "isSystemCallback");
        frameworks.method(windowType, "isVisible");
        frameworks.field(windowType, "mActivityRecord");
        pointerType = Class.forName(
                "android.view.WindowManagerPolicyConstants$PointerEventListener",
                false, loader);
        registerPointer = frameworks.method(
                frameworks.dc, "registerPointerEventListener", pointerType);
    }

    /**
     * All or nothing: the caller's handle list grows only after all three hooks are installed,
     * otherwise every hook already added is unhooked.
     */
    static void install(XposedModule module, FrameworkAccess access,
            WindowEngine engine, List<XposedInterface.HookHandle> handles,
            Consumer<String> log) {
        List<XposedInterface.HookHandle> added = new ArrayList<>();
        try {
            LinkedBack route = new LinkedBack(access, engine, log);
            added.add(module.hook(route.callbackSetter)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object source = chain.getArg(0);
                        Object wrapped = source;
                        try {
                            wrapped = route.wrap(source);
                        } catch (Exception failure) {
                            log.accept("LINKED_BACK_WRAP_FAILED "
                                    + FrameworkAccess.reason(failure));
                        }
                        // When wrap fails or returns the same object, the builder receives its
                        // original argument untouched.
                        return wrapped == source ? chain.proceed()
                                : chain.proceed(new Object[]{wrapped});
                    }));
            added.add(module.hook(route.backPressed)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Returning null skips the void onBackPressed entirely once the call is
                        // consumed.
                        if (route.consume((IBinder) chain.getArg(0),
                                "root-back")) return null;
                        return chain.proceed();
                    }));
            added.add(module.hook(route.finishActivity)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Only finish requests with result code 0 and no result Intent qualify; a
                        // consumed finish reports false to its caller.
                        if (((Integer) chain.getArg(1)) == 0
                                && chain.getArg(2) == null
                                && route.consume((IBinder) chain.getArg(0),
                                "root-finish")) return false;
                        return chain.proceed();
                    }));
            handles.addAll(added);
            log.accept("LINKED_ROOT_BACK_HOOK_READY hooks=" + added.size());
        } catch (Throwable failure) {
            for (XposedInterface.HookHandle handle : added) {
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            }
            log.accept("LINKED_ROOT_BACK_HOOK_UNAVAILABLE "
                    + FrameworkAccess.reason(failure));
        }
    }

    /**
     * Returns the callback unchanged unless its binder equals the callback currently registered on
     * the linked back root's window; otherwise returns an interface built by Stub.asInterface over
     * a forwarding bridge Binder.
     */
    private Object wrap(Object callback) throws Exception {
        if (!(callback instanceof IInterface originalInterface)) {
            return callback;
        }
        WindowEngine.BackRoot root = engine.linkedBackRoot();
        if (root == null) {
            return callback;
        }
        Object info = frameworks.call(root.window(), "getOnBackInvokedCallbackInfo");
        if (info == null) {
            return callback;
        }
        Object registered = frameworks.call(info, "getCallback");
        if (!(registered instanceof IInterface nativeInterface)
                || !nativeInterface.asBinder().equals(
                originalInterface.asBinder())) {
            return callback;
        }
        boolean system = frameworks.bool(info, "isSystemCallback");
        // Only app callbacks create tickets, so only they need a pointer listener to drop a ticket
        // on a new touch.
        if (!system) observe(root.display());
        Binder bridge = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data,
                    Parcel reply, int flags) throws RemoteException {
                // Transactions from callers rejected by backCaller skip all ticket bookkeeping and
                // are just forwarded.
                if (engine.backCaller(Binder.getCallingUid())) {
                    // A back start or cancel for the same activity (compared by reference)
                    // discards its ticket, so an older commit cannot later swallow a new back.
                    if (code == startCode || code == cancelCode) {
                        Pending current = pending.get();
                        if (current != null
                                && current.root().activity() == root.activity()) {
                            pending.compareAndSet(current, null);
                        }
                    }
                    if (code == invokeCode) {
                        // A malformed invoke parcel throws before any routing or forwarding; the
                        // finally restores the read position the checks moved.
                        int start = data.dataPosition();
                        try {
                            data.enforceInterface(descriptor);
                            data.enforceNoDataAvail();
                        } finally {
                            data.setDataPosition(start);
                        }
                        // A system callback is routed at once with no token; if routing declines,
                        // the invoke falls through and is forwarded normally.
                        if (system && route(root, null, "system-callback")) {
                            return true;
                        }
                        // The app still receives the invoke; the ticket only lets its next back
                        // press or finish be consumed within 1200 ms, e.g. committed at 5000
                        // expires at 6200, so a finish at 6100 is routed and one at 6300 is not.
                        if (!system && engine.sameBackRoot(root)) {
                            long now = SystemClock.uptimeMillis();
                            Pending ticket = new Pending(
                                    root, now, now + 1200L, this);
                            pending.set(ticket);
                            // The timer clears only this exact ticket, leaving any newer one in
                            // place.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> pending.compareAndSet(ticket, null),
                                    1200L);
                            log.accept("LINKED_BACK_COMMITTED task="
                                    + root.taskId() + " callback=app");
                        }
                    }
                }
                // The whole incoming parcel, interface header included, is copied and rewound so
                // the original binder reads it from the start.
                Parcel forwarded = Parcel.obtain(originalInterface.asBinder());
                try {
                    forwarded.appendFrom(data, 0, data.dataSize());
                    forwarded.setDataPosition(0);
                    return originalInterface.asBinder().transact(
                            code, forwarded, reply, flags);
                } catch (RemoteException | RuntimeException failure) {
                    // A failed delivery drops the ticket only when this bridge created it.
                    Pending current = pending.get();
                    if (current != null && current.owner() == this) {
                        pending.compareAndSet(current, null);
                    }
                    throw failure;
                } finally {
                    forwarded.recycle();
                }
            }
        };
        return asInterface.invoke(null, (Object) bridge);
    }

    /**
     * Registers one pointer listener per display; synchronized so concurrent wraps cannot register
     * twice for the same display.
     */
    private synchronized void observe(Object display) throws Exception {
        if (observed.contains(display)) return;
        Object[] holder = new Object[1];
        holder[0] = Proxy.newProxyInstance(
                pointerType.getClassLoader(),
                new Class<?>[]{pointerType}, (proxy, method, args) -> {
                    // Object methods are answered on the proxy itself, giving identity equality
                    // and hash so the listener can be matched by reference.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> "NativeComplements-linked-back";
                        };
                    }
                    // A finger-down at or after the commit time starts a new interaction and drops
                    // the ticket; events stamped earlier leave it alone.
                    if (args != null && args.length > 0
                            && args[0] instanceof MotionEvent event
                            && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        Pending current = pending.get();
                        if (current != null && event.getEventTime()
                                >= current.committed()) {
                            pending.compareAndSet(current, null);
                        }
                    }
                    return null;
                });
        // holder is the argument array for invoke, so its single element, the proxy, becomes the
        // listener argument.
        registerPointer.invoke(display, holder);
        observed.add(display);
    }

    /**
     * True only if a ticket exists, the calling uid owns the root, the ticket has not expired, the
     * token belongs to the root, this call wins the compareAndSet and routing succeeds; the
     * compareAndSet lets just one of a racing back press and finish consume it, and an expired
     * ticket is cleared on sight.
     */
    private boolean consume(IBinder requested, String source) {
        Pending current = pending.get();
        if (current == null
                || Binder.getCallingUid() != current.root().uid()) return false;
        if (SystemClock.uptimeMillis() > current.expires()) {
            pending.compareAndSet(current, null);
            return false;
        }
        if (!engine.isBackRootToken(current.root(), requested)
                || !pending.compareAndSet(current, null)) return false;
        return route(current.root(), requested, source);
    }

    private boolean route(WindowEngine.BackRoot root, IBinder token,
            String source) {
        // The engine runs under the system's identity rather than the app caller's, restored even
        // if it throws.
        long identity = Binder.clearCallingIdentity();
        try {
            return engine.returnLinkedBack(root, token, source);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * committed is the uptime of the invoke, expires is committed plus 1200, and owner is the
     * bridge Binder that created it.
     */
    private record Pending(WindowEngine.BackRoot root, long committed,
            long expires, Object owner) {
    }
}
