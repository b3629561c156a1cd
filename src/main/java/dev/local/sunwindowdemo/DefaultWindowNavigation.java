/*
 * Adds Xposed hooks to the launcher's gesture input consumers and touch controllers so that, while
 * a backend reports gestures as blocked, upward navigation swipes by a finger on the default
 * display are cancelled or refused. The backend is reached through the binder given to configure;
 * until it is set, or while it is dead, blocked() answers false and every hook falls through to
 * the original code. install resolves every class, method and field first and then registers the
 * hooks. Two WeakHashMaps map each consumer to the down time of the gesture being watched, so
 * state from one gesture never carries into the next. If any lookup or hook fails, the hooks
 * already added are removed and one unavailable line is logged.
 */
package dev.local.sunwindowdemo;

import android.graphics.PointF;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class DefaultWindowNavigation {
    /**
     * Transaction code sent by blocked(); it sits one above FIRST_CALL_TRANSACTION, and the
     * backend must answer this same code.
     */
    static final int QUERY = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int NAV_BAR_EDGE = 1 << 8;
    /**
     * tan(15°) is about 0.268, which sets how steep a move must be before upward() calls it
     * upward.
     */
    private static final double QUICK_SWITCH_SLOPE =
            Math.tan(Math.toRadians(15d));
    /**
     * volatile so hook threads see a binder set by configure on another thread without locking.
     */
    private static volatile IBinder channel;
    private DefaultWindowNavigation() {}
    static void configure(IBinder binder) { channel = binder; }
    // Asks the backend over the binder channel whether navigation gestures are blocked.
    private static boolean blocked() {
        IBinder binder = channel;
        // With no binder, or a dead one, gestures are treated as not blocked, so the hooks do
        // nothing when the backend is gone.
        if (binder == null || !binder.isBinderAlive()) return false;
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInterfaceToken(SwipeMini.CHANNEL);
            if (!binder.transact(QUERY, input, output, 0)) return false;
            // readException rethrows an exception sent back by the remote side; the catch below
            // turns that into false, so every failure leaves gestures allowed.
            output.readException();
            return output.readBoolean();
        } catch (RemoteException | RuntimeException ignored) {
            return false;
        } finally {
            // Both parcels go back to the pool on every path, including the early returns inside
            // the try.
            input.recycle();
            output.recycle();
        }
    }
    /**
     * Screen y grows downward, so -dy is the upward travel. Example: dx=10, dy=-5 gives 5 > 2.68,
     * so true; dx=10, dy=-2 gives 2 < 2.68, so false. Any downward move is false.
     */
    static boolean upward(float dx, float dy) {
        return -dy > QUICK_SWITCH_SLOPE * Math.abs(dx);
    }
    /**
     * True only for the first down of a finger on the touchscreen whose display, read through the
     * reflective display getter, is the default one.
     */
    private static boolean fingerDown(MotionEvent event, Method display)
            throws ReflectiveOperationException {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                && (Integer) display.invoke(event) == Display.DEFAULT_DISPLAY;
    }
    static void install(XposedModule module, ClassLoader loader,
            Method displayId, Consumer<String> log) {
        // Holds every hook handle added so far, so the catch block can undo a partial install.
        ArrayList<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            String inputPackage = "com.android.quickstep.inputconsumers.";
            String uiPackage = "com.android.launcher3.uioverrides.touchcontrollers.";
            // Loading with initialize=false resolves the classes without running their static
            // initializers.
            Class<?> other = Class.forName(inputPackage + "OtherActivityInputConsumer",
                    false, loader);
            Class<?> launcher = Class.forName(inputPackage + "LauncherWithoutFocusInputConsumer",
                    false, loader);
            Class<?> overview = Class.forName(uiPackage
                    + "NoButtonNavbarToOverviewTouchController", false, loader);
            Class<?> home = Class.forName(uiPackage + "NavBarToHomeTouchController",
                    false, loader);
            Class<?> state = Class.forName("com.android.quickstep.GestureState",
                    false, loader);
            Class<?> device = Class.forName("com.android.quickstep.RecentsAnimationDeviceState",
                    false, loader);
            Method movement = motion(other, "onMotionEvent", void.class);
            Method cancel = motion(other, "forceCancelGesture", void.class);
            Method launcherMotion = motion(launcher, "onMotionEvent", void.class);
            Method overviewIntercept = motion(overview, "canInterceptTouch", boolean.class);
            Method homeIntercept = motion(home, "onControllerInterceptTouchEvent", boolean.class);
            Method defer;
            // The defer method exists under either of two names; whichever is found is hooked.
            try {
                defer = other.getDeclaredMethod("shouldDeferDown");
            } catch (NoSuchMethodException aosp) {
                defer = other.getDeclaredMethod("needDeferDown");
            }
            SwipeMini.exact(defer, boolean.class);
            Method gestural = SwipeMini.exact(device.getDeclaredMethod(
                    "isFullyGesturalNavMode"), boolean.class);
            Method extended = SwipeMini.exact(state.getDeclaredMethod(
                    "isInExtendedSlopRegion"), boolean.class);
            Field stateField = SwipeMini.field(other, "mGestureState", state);
            Field deviceField = SwipeMini.field(other, "mDeviceState", device);
            Field start = SwipeMini.field(other, "mDownPos", PointF.class);
            Field pointer = SwipeMini.field(other, "mActivePointerId", int.class);
            Field touchSlop = SwipeMini.field(other, "mSquaredTouchSlop", float.class);
            Field started = SwipeMini.field(other, "mPassedPilferInputSlop", boolean.class);
            // Weak keys let consumers the launcher drops be collected; each value is the down time
            // of the tracked gesture.
            WeakHashMap<Object, Long> moving = new WeakHashMap<>();
            WeakHashMap<Object, Long> scrolling = new WeakHashMap<>();
            // While a consumer is tracked, its defer check reports true, so the down is deferred;
            // otherwise the original answer is used.
            installed.add(module.hook(defer)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> moving.containsKey(chain.getThisObject())
                            ? Boolean.valueOf(true) : chain.proceed()));
            installed.add(module.hook(movement)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object consumer = chain.getThisObject();
                        MotionEvent event = (MotionEvent) chain.getArg(0);
                        int action = event.getActionMasked();
                        long down = event.getDownTime();
                        // Every new down clears old tracking. Tracking starts only for a finger
                        // down, a consumer not yet past its pilfer slop, fully gestural mode, and
                        // a blocked backend; the down itself still reaches the original method.
                        if (action == MotionEvent.ACTION_DOWN) {
                            moving.remove(consumer);
                            if (fingerDown(event, displayId)
                                    && !started.getBoolean(consumer)
                                    && (Boolean) gestural.invoke(deviceField.get(consumer))
                                    && blocked()) moving.put(consumer, down);
                            return chain.proceed();
                        }
                        // Long.valueOf(...).equals also covers a missing entry (null), so
                        // untracked consumers and events from another gesture pass straight
                        // through.
                        if (!Long.valueOf(down).equals(moving.get(consumer))) {
                            return chain.proceed();
                        }
                        if (action == MotionEvent.ACTION_MOVE) {
                            // A negative index means the active pointer is not in this event, so
                            // it is handled normally.
                            int index = event.findPointerIndex(pointer.getInt(consumer));
                            if (index < 0) return chain.proceed();
                            PointF origin = (PointF) start.get(consumer);
                            float dx = event.getX(index) - origin.x;
                            float dy = event.getY(index) - origin.y;
                            // Compared with the squared slop, so no square root is needed; dx=3,
                            // dy=-4 gives 25.
                            double distance = dx * dx + dy * dy;
                            // While the gesture state is still in its extended slop region, no
                            // decision is made yet and the event proceeds.
                            if (distance >= touchSlop.getFloat(consumer)
                                    && !(Boolean) extended.invoke(stateField.get(consumer))) {
                                // Once past the slop the gesture is decided either way.
                                try {
                                    if (!upward(dx, dy) || !blocked()) return chain.proceed();
                                    // The action is saved and restored around the cancel call so
                                    // the event leaves this hook with the action it arrived with,
                                    // whatever the call does to it.
                                    int original = event.getAction();
                                    try {
                                        cancel.invoke(consumer, event);
                                    } finally {
                                        event.setAction(original);
                                    }
                                    log.accept("WINDOW_NAV_UP_BLOCKED");
                                    // Returning null skips the original void onMotionEvent for
                                    // this move, after the gesture has been cancelled.
                                    return null;
                                } finally {
                                    moving.remove(consumer);
                                }
                            }
                        } else if (action == MotionEvent.ACTION_UP
                                || action == MotionEvent.ACTION_CANCEL) {
                            moving.remove(consumer);
                        }
                        return chain.proceed();
                    }));
            // Once the launcher consumer tracks a gesture, every event of that gesture, the down
            // included, returns null and never reaches the original method.
            installed.add(module.hook(launcherMotion)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object consumer = chain.getThisObject();
                        MotionEvent event = (MotionEvent) chain.getArg(0);
                        int action = event.getActionMasked();
                        long down = event.getDownTime();
                        if (action == MotionEvent.ACTION_DOWN) {
                            scrolling.remove(consumer);
                            if (fingerDown(event, displayId) && blocked()) {
                                scrolling.put(consumer, down);
                            }
                        }
                        // Runs after the down handling above, so a down that was just recorded is
                        // swallowed too.
                        if (!Long.valueOf(down).equals(scrolling.get(consumer))) {
                            return chain.proceed();
                        }
                        if (action == MotionEvent.ACTION_UP
                                || action == MotionEvent.ACTION_CANCEL) {
                            // Tracking ends with the gesture, but this last event is still
                            // swallowed.
                            scrolling.remove(consumer);
                        }
                        return null;
                    }));
            // For a finger down on the nav bar edge flag while blocked, both controllers are told
            // not to intercept the touch.
            Method[] intercepts = {overviewIntercept, homeIntercept};
            for (Method method : intercepts) {
                installed.add(module.hook(method)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            MotionEvent event = (MotionEvent) chain.getArg(0);
                            if ((event.getEdgeFlags() & NAV_BAR_EDGE) != 0
                                    && fingerDown(event, displayId) && blocked()) return false;
                            return chain.proceed();
                        }));
            }
            log.accept("WINDOW_NAV_GUARD_READY");
        } catch (Exception | LinkageError error) {
            for (XposedInterface.HookHandle handle : installed) {
                // An unhook failure is ignored so the remaining handles are still removed.
                try { handle.unhook(); } catch (RuntimeException ignored) {}
            }
            log.accept("WINDOW_NAV_GUARD_UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }
    /**
     * Finds the declared method with this name that takes a single MotionEvent.
     */
    private static Method motion(Class<?> owner, String name, Class<?> returns)
            throws NoSuchMethodException {
        return SwipeMini.exact(owner.getDeclaredMethod(name, MotionEvent.class), returns);
    }
}
