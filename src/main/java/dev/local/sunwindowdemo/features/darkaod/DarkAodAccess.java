/*
 * Resolves the SystemUI doze classes, private fields, methods and state constants that the hooks
 * need. Construction throws a reflective exception if a required member is missing or has an
 * unexpected type. The helper methods then read the doze machine through these handles: they find
 * the proximity sensor among the machine's parts, read proximity only while the sensor is live,
 * check whether always-on display is allowed for the user, and check whether the request queue is
 * empty. Lookups walk up the superclasses and make members accessible, so inherited private
 * members are found as well.
 */
package dev.local.sunwindowdemo.features.darkaod;

import dev.local.sunwindowdemo.core.ReflectiveAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

final class DarkAodAccess {
    final Class<?> service;
    final Class<?> triggers;
    final Method create;
    final Method destroy;
    final Method transition;
    final Method request;
    final Field machine;
    final Field state;
    final Field parts;
    final Field queue;
    final Field tracker;
    final Field config;
    final Field host;
    final Field suppressed;
    final Field battery;
    final Field powerSave;
    final Method userId;
    final Method alwaysOn;
    final Field sensors;
    final Field proximity;
    final Method near;
    final Method proximityChanged;
    final Method proximityEvent;
    final Field registered;
    final Field paused;
    /**
     * Enum constants of the machine's state type, read once so callers can compare states by
     * identity with ==.
     */
    final Object aod;
    final Object pausing;
    final Object pausedState;

    DarkAodAccess(ClassLoader loader) throws ReflectiveOperationException {
        // Classes are loaded with initialization off, so resolving them runs no static
        // initializers in the host process.
        service = Class.forName("com.android.systemui.doze.DozeService", false, loader);
        Class<?> machineClass = Class.forName("com.android.systemui.doze.DozeMachine", false, loader);
        Class<?> states = Class.forName("com.android.systemui.doze.DozeMachine$State", false, loader);
        triggers = Class.forName("com.android.systemui.doze.DozeTriggers", false, loader);
        Class<?> prox = Class.forName("com.android.systemui.util.sensors.ProximitySensorImpl", false, loader);

        create = method(service, "onCreate");
        destroy = method(service, "onDestroy");
        transition = method(machineClass, "transitionTo", states, int.class);
        request = method(machineClass, "requestState", states);
        machine = field(service, "mDozeMachine");
        state = field(machineClass, "mState");
        parts = field(machineClass, "mParts");
        queue = field(machineClass, "mQueuedRequests");
        tracker = field(machineClass, "mUserTracker");
        config = field(machineClass, "mAmbientDisplayConfig");
        host = field(machineClass, "mDozeHost");
        Class<?> dozeHost = Class.forName(
                "com.android.systemui.statusbar.phone.DozeServiceHost", false, loader);
        // The host field's declared type must be able to hold a DozeServiceHost, because the
        // fields read below from the host value are declared on that class.
        if (!host.getType().isAssignableFrom(dozeHost)) throw new NoSuchFieldException("DozeServiceHost is not the native mDozeHost");
        suppressed = field(dozeHost, "mAlwaysOnSuppressed");
        battery = field(dozeHost, "mBatteryController");
        powerSave = field(Class.forName(
                "com.android.systemui.statusbar.policy.BatteryControllerImpl", false, loader), "mAodPowerSave");
        userId = method(Class.forName("com.android.systemui.settings.UserTrackerImpl", false, loader), "getUserId");
        // The config method is looked up on the field's declared type, so it follows whatever type
        // the machine declares there.
        alwaysOn = method(config.getType(), "alwaysOnEnabled", int.class);
        sensors = field(triggers, "mDozeSensors");
        proximity = field(sensors.getType(), "mProximitySensor");
        near = method(prox, "isNear");
        Method alert = null;
        Method event = null;
        try {
            Method callback = method(prox, "alertListeners");
            // alertListeners counts only when it returns void; if it returns anything else, the
            // hook is skipped just as when the method is absent.
            if (callback.getReturnType() == void.class) {
                event = method(prox, "onSensorEvent",
                        Class.forName("com.android.systemui.util.sensors.ThresholdSensorEvent", false, loader));
                alert = callback;
            }
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // The proximity recheck hook is optional; both stay null without it.
        }
        proximityChanged = alert;
        proximityEvent = event;
        registered = field(prox, "mRegistered");
        paused = field(prox, "mPaused");
        // Checks the return types callers rely on: near() casts isNear's result to a boxed Boolean
        // that may be null, and the transition hook passes a void result through.
        if (near.getReturnType() != Boolean.class
                || transition.getReturnType() != void.class) {
            throw new NoSuchMethodException("Doze ABI types");
        }
        // Static enum constants are read with a null receiver.
        aod = states.getField("DOZE_AOD").get(null);
        pausing = states.getField("DOZE_AOD_PAUSING").get(null);
        pausedState = states.getField("DOZE_AOD_PAUSED").get(null);
    }

    /**
     * Scans the machine's parts array for the first DozeTriggers instance and follows its sensors
     * field to the proximity sensor object; a machine without one throws.
     */
    Object proximity(Object owner) throws ReflectiveOperationException {
        for (Object part : (Object[]) parts.get(owner)) {
            if (triggers.isInstance(part))
                return proximity.get(sensors.get(part));
        }
        throw new IllegalStateException("DozeTriggers absent");
    }

    /**
     * Returns null instead of a reading while the sensor is unregistered or paused, so callers can
     * tell unknown proximity from far; callers act only on Boolean.FALSE.
     */
    Boolean near(Object prox) throws ReflectiveOperationException {
        return registered.getBoolean(prox) && !paused.getBoolean(prox)
                ? (Boolean) near.invoke(prox) : null;
    }

    /**
     * All four must hold: the tracker's user equals the process user, always-on is enabled for
     * that user, the host has not suppressed it, and the battery controller's AOD power-save flag
     * is off; the && chain skips the later reflective reads once one is false.
     */
    boolean allowed(Object owner, int processUser) throws ReflectiveOperationException {
        Object nativeHost = host.get(owner);
        return ((Integer) userId.invoke(tracker.get(owner))).intValue() == processUser
                && (Boolean) alwaysOn.invoke(config.get(owner), processUser)
                && !suppressed.getBoolean(nativeHost)
                && !powerSave.getBoolean(battery.get(nativeHost));
    }

    /**
     * True when the machine has no queued state requests; evaluate() issues its own request only
     * then.
     */
    boolean idle(Object owner) throws IllegalAccessException {
        return ((Collection<?>) queue.get(owner)).isEmpty();
    }

    boolean isPaused(Object value) {
        return value == pausing || value == pausedState;
    }

    /**
     * Only valid for the state enum constants; any other value throws ClassCastException.
     */
    String name(Object value) {
        return ((Enum<?>) value).name();
    }

    /**
     * Checks the type and then each superclass for a declared field of that name and returns the
     * first match made accessible; interfaces are not searched, and a miss everywhere throws with
     * just the name.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        return ReflectiveAccess.field(type, name);
    }

    /**
     * Same superclass walk for methods, matching the exact parameter types, so overloads with
     * other parameters are not returned.
     */
    static Method method(Class<?> type, String name, Class<?>... args) throws NoSuchMethodException {
        return ReflectiveAccess.method(type, name, args);
    }
}
