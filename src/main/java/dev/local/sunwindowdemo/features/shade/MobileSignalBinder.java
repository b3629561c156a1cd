/*
 * Links SystemUI's mobile signal icon views, their signal drawables and telephony repository
 * callbacks to a subscription id, and hands level changes and telephony events to SignalDisplay.
 * install hooks MobileIconBinder.bind to map the mobile_signal view to its subscription. It hooks
 * ImageView.setImageDrawable to carry that id onto each signal drawable the view receives, and
 * Drawable.setLevel to let SignalDisplay.present rewrite the level. A hook on
 * registerTelephonyCallback hooks repository callback classes lazily. The hooks share weak,
 * synchronized maps, and handles reach installed only after every hook succeeded.
 */
package dev.local.sunwindowdemo.features.shade;

import android.graphics.drawable.Drawable;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dev.local.sunwindowdemo.core.ReflectiveAccess;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class MobileSignalBinder {
    private final Class<?> signalDrawable;
    private final Consumer<String> log;
    /**
     * Weak keys let entries disappear once SystemUI drops the view, drawable or callback; the
     * synchronized wrappers serialize access from the separate hook bodies.
     */
    private final Map<View, Integer> views = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Drawable, Integer> drawables = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Object, Integer> subscriptions = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Callback classes whose event methods are already hooked; guarded by the synchronized
     * callback method so each class is hooked once.
     */
    private final Set<Class<?>> callbackTypes = new HashSet<>();
    /**
     * Resource id of mobile_signal, refreshed on every bind; 0 means it could not be resolved,
     * which makes both the bind and setImageDrawable hooks pass through. Volatile so the other
     * hooks see the latest value.
     */
    private volatile int mobileId;

    private MobileSignalBinder(Class<?> signalDrawable, Consumer<String> log) {
        this.signalDrawable = signalDrawable;
        this.log = log;
    }

    /**
     * Throws if any class, method or return-shape check fails, and unhooks whatever it already
     * hooked before rethrowing.
     */
    static void install(XposedModule module, ClassLoader loader, Class<?> signalDrawable,
            List<XposedInterface.HookHandle> installed, Consumer<String> log) throws Exception {
        MobileSignalBinder bridge = new MobileSignalBinder(signalDrawable, log);
        Class<?> binder = Class.forName("com.android.systemui.statusbar.pipeline.mobile.ui.binder.MobileIconBinder",
                false, loader);
        Class<?> viewModel = Class.forName(
                "com.android.systemui.statusbar.pipeline.mobile.ui.viewmodel." +
                        "LocationBasedMobileViewModel", false, loader);
        Class<?> logger = Class.forName("com.android.systemui.statusbar.pipeline.mobile.ui.MobileViewLogger",
                false, loader);
        Class<?> returned = null;
        try {
            returned = Class.forName(
                    "com.android.systemui.statusbar.pipeline.shared.ui.binder." +
                            "ModernStatusBarViewBinding", false, loader);
        } catch (ClassNotFoundException ignored) {
            // Without the binding interface, bindMethod checks the synthetic return class by name.
        }
        // Fails early when bind's signature or return type does not match what the interceptor
        // below reads from its arguments.
        Method method = bindMethod(binder, viewModel, logger, returned);
        Method getSubId = ReflectiveAccess.method(viewModel, "getSubscriptionId");
        // The bind hook calls this getter on its view-model argument and casts the result to
        // Integer, so it must be an instance method returning int.
        if (getSubId.getReturnType() != int.class || Modifier.isStatic(getSubId.getModifiers())) {
            throw new NoSuchMethodException("mobile subscription id");
        }
        // Hooking the base-class declarations routes every call through the interceptors, which
        // then filter by view id or drawable class.
        Method setImage = ImageView.class.getDeclaredMethod(
                "setImageDrawable", Drawable.class);
        Method setLevel = Drawable.class.getDeclaredMethod("setLevel", int.class);
        Method registerCallback = TelephonyManager.class.getMethod("registerTelephonyCallback",
                Executor.class, TelephonyCallback.class);

        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        try {
            handles.add(module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        try {
                            // Argument 0 is the ViewGroup and argument 1 the view model, matching
                            // the parameter order checked in bindMethod.
                            ViewGroup root = (ViewGroup) chain.getArg(0);
                            int subId = (Integer) getSubId.invoke(chain.getArg(1));
                            bridge.mobileId = root.getResources().getIdentifier(
                                    "mobile_signal", "id", "com.android.systemui");
                            final View view;
                            if (bridge.mobileId == 0) {
                                view = null;
                            } else {
                                view = root.findViewById(bridge.mobileId);
                            }
                            if (view != null) {
                                // A rebound view may still show the drawable from its previous
                                // subscription, so that drawable loses its mapping and
                                // SignalDisplay state before the view is remapped.
                                Drawable stale = view instanceof ImageView
                                        ? ((ImageView) view).getDrawable() : null;
                                if (stale != null) {
                                    bridge.drawables.remove(stale);
                                    SignalDisplay.forget(stale);
                                }
                                bridge.views.remove(view);
                                // An invalid id leaves the view unmapped, so drawables later set
                                // on it are not tracked.
                                if (SubscriptionManager.isValidSubscriptionId(subId)) {
                                    bridge.views.put(view, subId);
                                }
                            }
                        } catch (Exception failure) {
                            log.accept("SIGNAL_BINDER_BIND_FAILED " +
                                    StackedSignalTargets.describe(failure));
                        }
                        // Bind always proceeds, even when the mapping step failed and was only
                        // logged.
                        return chain.proceed();
                    }));

            handles.add(module.hook(setImage).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object target = chain.getThisObject();
                        if (!(target instanceof ImageView) || bridge.mobileId == 0 ||
                                ((ImageView) target).getId() != bridge.mobileId) {
                            return chain.proceed();
                        }
                        Integer subId = bridge.views.get(target);
                        Drawable before = ((ImageView) target).getDrawable();
                        Drawable incoming = (Drawable) chain.getArg(0);
                        // The mapping is recorded before proceeding, so any setLevel call reaching
                        // the drawable while it is being installed already finds its subscription.
                        if (subId != null && incoming != null && signalDrawable.isInstance(incoming)) {
                            bridge.drawables.put(incoming, subId);
                        }
                        Object result;
                        try {
                            result = chain.proceed();
                        } catch (Throwable failure) {
                            // Undo the new mapping on failure, unless the incoming drawable was
                            // already the current one and its mapping predates this call.
                            if (incoming != before && incoming != null) {
                                bridge.drawables.remove(incoming);
                            }
                            throw failure;
                        }
                        // Only after success is the replaced drawable forgotten, so a failed set
                        // keeps the old drawable's state intact.
                        if (before != null && before != incoming) {
                            bridge.drawables.remove(before);
                            SignalDisplay.forget(before);
                        }
                        return result;
                    }));

            handles.add(module.hook(setLevel).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // While SignalDisplay.redrawing() is true, levels pass through unchanged
                        // instead of going through present again.
                        if (SignalDisplay.redrawing() || !signalDrawable.isInstance(chain.getThisObject())) {
                            return chain.proceed();
                        }
                        Drawable drawable = (Drawable) chain.getThisObject();
                        Integer subId = bridge.drawables.get(drawable);
                        if (subId == null) return chain.proceed();
                        int original = (Integer) chain.getArg(0);
                        int level = SignalDisplay.present(drawable, subId, original);
                        // Arguments are replaced only when present changes the level; for example
                        // original 4 and result 3 make setLevel run with 3.
                        return level == original ? chain.proceed() : chain.proceed(new Object[]{level});
                    }));

            handles.add(module.hook(registerCallback).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object callback = chain.getArg(1);
                        // Only callbacks whose class name matches the repository prefix are
                        // hooked; all others pass straight through.
                        if (callback != null && repositoryCallback(callback.getClass())) {
                            try {
                                int subId = ((TelephonyManager) chain.getThisObject()).getSubscriptionId();
                                if (SubscriptionManager.isValidSubscriptionId(subId)) {
                                    bridge.callback(module, callback, subId, installed);
                                }
                            } catch (Exception failure) {
                                log.accept("SIGNAL_BINDER_CALLBACK_FAILED " +
                                        StackedSignalTargets.describe(failure));
                            }
                        }
                        // Registration always proceeds, whether or not hooking the callback class
                        // succeeded.
                        return chain.proceed();
                    }));

            // A failed deoptimize counts as an install failure and triggers the rollback below.
            if (!module.deoptimize(method)) throw new IllegalStateException("mobile bind deoptimize");
            installed.addAll(handles);
        } catch (Throwable failure) {
            // Best effort: one failing unhook does not stop the rest, and the original failure is
            // rethrown.
            for (XposedInterface.HookHandle handle : handles) {
                try { handle.unhook(); } catch (Throwable ignored) { }
            }
            throw failure;
        }
    }

    /**
     * Finds bind(ViewGroup, viewModel, int, logger) and checks its return type. With the binding
     * interface present, the return type must implement it. Without it, the return class must be
     * named like MobileIconBinder$bind$2, be final and come from the binder's class loader.
     */
    static Method bindMethod(Class<?> binder, Class<?> viewModel, Class<?> logger,
            Class<?> returned) throws NoSuchMethodException {
        Method method = binder.getDeclaredMethod("bind", ViewGroup.class, viewModel, int.class, logger);
        Class<?> actual = method.getReturnType();
        boolean valid;
        if (returned == null) {
            valid = actual.getName().equals(binder.getName() + "$bind$2") &&
                    actual.getClassLoader() == binder.getClassLoader() &&
                    Modifier.isFinal(actual.getModifiers());
        } else {
            valid = returned.isInterface() && returned.isAssignableFrom(actual);
        }
        if (!valid) throw new NoSuchMethodException("MobileIconBinder.bind return ABI");
        method.setAccessible(true);
        return method;
    }

    static boolean repositoryCallback(Class<?> type) {
        // A prefix match covers every nested or anonymous class declared inside
        // MobileConnectionRepositoryImpl.
        return type.getName().startsWith(
                "com.android.systemui.statusbar.pipeline.mobile.data.repository.prod." +
                        "MobileConnectionRepositoryImpl$");
    }

    /**
     * The first call for a callback class hooks its event methods; later calls for the same class
     * only record which subscription that instance reports for.
     */
    private synchronized void callback(XposedModule module, Object callback, int subId,
            List<XposedInterface.HookHandle> installed) throws Exception {
        Class<?> type = callback.getClass();
        if (!callbackTypes.contains(type)) {
            Method strength = ReflectiveAccess.method(type, "onSignalStrengthsChanged",
                    SignalStrength.class);
            Method service = ReflectiveAccess.method(type, "onServiceStateChanged",
                    ServiceState.class);
            // The roaming event is optional, so its absence does not block the other two hooks.
            Method roaming = null;
            try {
                roaming = ReflectiveAccess.method(type, "onCarrierRoamingNtnModeChanged",
                        boolean.class);
            } catch (NoSuchMethodException ignored) { }
            // Each present method must be a void instance method, because the interceptor reads
            // its first argument and receiver.
            for (Method registered : new Method[]{strength, service, roaming}) {
                if (registered != null && (registered.getReturnType() != void.class ||
                        Modifier.isStatic(registered.getModifiers()))) {
                    throw new NoSuchMethodException(registered.getName() + " callback ABI");
                }
            }

            List<XposedInterface.HookHandle> callbackHooks = new ArrayList<>();
            try {
                Method[] events = {strength, service, roaming};
                for (int i = 0; i < events.length; i++) {
                    if (events[i] == null) continue;
                    // Position in events becomes the kind passed to observe: 0 signal strength, 1
                    // service state, 2 roaming mode.
                    final int kind = i;
                    callbackHooks.add(module.hook(events[i])
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                // The callback runs first, so SignalDisplay observes the event
                                // after the repository has handled it.
                                Object result = chain.proceed();
                                Object owner = chain.getThisObject();
                                // Hooks apply to the whole class, so instances never registered
                                // with a valid subscription have no entry and are skipped.
                                Integer observedSubId = subscriptions.get(owner);
                                if (observedSubId != null) {
                                    SignalDisplay.observe(owner, observedSubId, kind, chain.getArg(0));
                                }
                                return result;
                            }));
                }
                installed.addAll(callbackHooks);
                // The class is marked only after all its hooks succeed, so a failure is retried on
                // the next registration.
                callbackTypes.add(type);
            } catch (Throwable failure) {
                for (XposedInterface.HookHandle handle : callbackHooks) {
                    try { handle.unhook(); } catch (Throwable ignored) { }
                }
                throw failure;
            }
        }
        // Runs on every registration, so re-registering a callback under another subscription
        // overwrites its id.
        subscriptions.put(callback, subId);
    }
}
