/*
 * Recognizes a double tap on an empty cell of the launcher's current home-screen page and forwards
 * it over a binder channel handed out by SystemUI. install resolves launcher internals by
 * reflection and hooks the workspace touch listener. After the original onTouch has run, each
 * event passes through eligible, which checks the window, launcher state, overlays, motion and the
 * tapped cell, and then into a per-listener Taps state machine. The first hooked event calls
 * connect, which registers for channel updates and queries SystemUI. request sends the tap time
 * once Taps reports a second qualifying tap. The static channel and gestures map are shared, and
 * both are cleared when the channel changes or a fault occurs.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class DesktopDoubleTap {
    /**
     * Starts as a no-op so logging is harmless before install swaps in the real diagnostic sink.
     */
    private static Consumer<String> log = s -> {
    };
    /**
     * Tap state per touch-listener instance, keyed weakly so a discarded listener's entry can be
     * collected along with it.
     */
    private static final Map<Object, Taps> gestures = new WeakHashMap<>();
    /**
     * Null means disabled, never received or disconnected; the receiver replaces it, and request
     * drops it when a transaction fails.
     */
    private static IBinder channel;
    private static Context application;
    /**
     * Set only after the receiver is registered, so a failed registration is retried on the next
     * hooked event.
     */
    private static boolean connected;

    /**
     * Loads every class without initializing it and throws as soon as any member is missing or has
     * an unexpected type, so install either hooks with a complete Targets or not at all.
     */
    static Targets resolve(ClassLoader loader) throws Exception {
        Class<?> touch = Class.forName("com.android.launcher3.touch.WorkspaceTouchListener",
                false, loader);
        Class<?> launcher = Class.forName("com.android.launcher3.Launcher", false, loader);
        Class<?> workspace = Class.forName("com.android.launcher3.Workspace", false, loader);
        Class<?> state = Class.forName("com.android.launcher3.LauncherState", false, loader);
        Class<?> baseState = Class.forName("com.android.launcher3.statemanager.BaseState",
                false, loader);
        Class<?> stateful = Class.forName("com.android.launcher3.statemanager.StatefulContainer",
                false, loader);
        Class<?> drag = Class.forName("com.android.launcher3.dragndrop.DragController",
                false, loader);
        Class<?> context = Class.forName("com.android.launcher3.views.ActivityContext", false, loader);
        Class<?> floating = Class.forName("com.android.launcher3.AbstractFloatingView", false, loader);
        Class<?> paged = Class.forName("com.android.launcher3.PagedView", false, loader);
        Class<?> cell = Class.forName("com.android.launcher3.CellLayout", false, loader);
        Field mLauncher = field(touch, "mLauncher", launcher);
        Field mWorkspace = field(touch, "mWorkspace", workspace);
        // NORMAL must be a static LauncherState; its value is read once here and later passed to
        // isInState.
        Field normal = state.getDeclaredField("NORMAL");
        normal.setAccessible(true);
        if (!Modifier.isStatic(normal.getModifiers()) || !state.isAssignableFrom(normal.getType()))
            throw new NoSuchFieldException("NORMAL");
        Method getDragController = dragController(launcher, drag);
        return new Targets(
                method(touch, "onTouch", boolean.class, View.class, MotionEvent.class),
                mLauncher, mWorkspace,
                method(stateful, "isInState", boolean.class, baseState), normal.get(null),
                method(floating, "getTopOpenView", floating, context),
                field(workspace, "mIsSwitchingState", boolean.class),
                field(workspace, "mOverlayShown", boolean.class),
                method(paged, "isPageInTransition", boolean.class),
                method(paged, "isHandlingTouch", boolean.class),
                method(paged, "getCurrentPage", int.class),
                method(paged, "getPageAt", View.class, int.class), getDragController,
                method(drag, "isDragging", boolean.class), cell,
                method(cell, "pointToCellExact", void.class, int.class, int.class, int[].class),
                method(cell, "isOccupied", boolean.class, int.class, int.class),
                method(cell, "cellToRect", void.class, int.class, int.class, int.class,
                        int.class, Rect.class),
                field(cell, "mCountX", int.class), field(cell, "mCountY", int.class));
    }

    /**
     * Accepts any return type assignable to DragController rather than an exact match, but rejects
     * a static method because it is invoked on a launcher instance.
     */
    static Method dragController(Class<?> launcher, Class<?> drag) throws NoSuchMethodException {
        Method method = launcher.getDeclaredMethod("getDragController");
        if (!drag.isAssignableFrom(method.getReturnType()) || Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodException("getDragController return");
        method.setAccessible(true);
        return method;
    }

    /**
     * getDeclaredMethod searches only the given class, so a member declared in a superclass fails
     * here; the return type must match exactly.
     */
    private static Method method(Class<?> type, String name, Class<?> returns, Class<?>... args)
            throws Exception {
        Method method = type.getDeclaredMethod(name, args);
        method.setAccessible(true);
        if (method.getReturnType() != returns) throw new NoSuchMethodException(name);
        return method;
    }

    /**
     * Requires an exact type and an instance field, because values are always read from a
     * listener, workspace or page object.
     */
    private static Field field(Class<?> type, String name, Class<?> value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.getType() != value || Modifier.isStatic(field.getModifiers()))
            throw new NoSuchFieldException(name);
        return field;
    }

    static void install(XposedModule module, ClassLoader loader, Consumer<String> diagnostic) {
        log = diagnostic;
        try {
            Targets target = resolve(loader);
            // PROTECTIVE mode plus proceeding first means the launcher's own touch handling always
            // runs and its result is returned unchanged; this hook only observes.
            module.hook(target.touch()).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            Object self = chain.getThisObject();
                            View view = (View) chain.getArg(0);
                            MotionEvent event = (MotionEvent) chain.getArg(1);
                            // Connection is deferred to the first touch because a Context is only
                            // available from the hooked view.
                            if (!connected) connect(view.getContext());
                            Taps taps = gestures.computeIfAbsent(self, ignored -> new Taps());
                            ViewConfiguration config = ViewConfiguration.get(view.getContext());
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                                diagnostic(view.getContext(), "desktop_tap_received");
                            // Only finger touches count, and only while the sleep channel is live.
                            View page = channel != null && channel.isBinderAlive()
                                    && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                                    && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                                    ? eligible(target, self, view, event) : null;
                            // Reports the channel reason only when the channel is the cause;
                            // eligible reports its own reasons.
                            if (page == null && (channel == null || !channel.isBinderAlive()))
                                rejected(view, event, "desktop_tap_channel");
                            // A different page, or null after an ineligible event, starts a new
                            // gesture, so a tap on page A never pairs with a tap on page B.
                            if (taps.page.get() != page) {
                                taps.reset();
                                taps.page = new WeakReference<>(page);
                            }
                            if (taps.event(event.getActionMasked(), event.getEventTime(),
                                    event.getRawX(), event.getRawY(), event.getPointerCount(),
                                    page != null, config.getScaledTouchSlop(),
                                    config.getScaledDoubleTapSlop(), ViewConfiguration.getDoubleTapTimeout(),
                                    ViewConfiguration.getLongPressTimeout()))
                                request(event.getEventTime());
                        } catch (Exception fault) {
                            // Any reflection or cast failure drops all partial gestures instead of
                            // leaving half-updated state behind.
                            gestures.clear();
                            log.accept("DESKTOP_DOUBLE_TAP_REJECTED " + fault.getClass().getSimpleName());
                        }
                        return result;
                    });
            log.accept("DESKTOP_DOUBLE_TAP_READY");
        } catch (Throwable fault) {
            log.accept("DESKTOP_DOUBLE_TAP_UNAVAILABLE " + fault.getClass().getSimpleName());
        }
    }

    /**
     * Returns the current page when the touch lands in an empty cell, otherwise null via rejected;
     * cheaper window and state checks run before the cell geometry.
     */
    static View eligible(Targets target, Object owner, View workspace, MotionEvent event)
            throws Exception {
        // The view must be this listener's own workspace, attached, visible and on the default
        // display.
        if (workspace != target.workspace().get(owner) || !workspace.isAttachedToWindow()
                || workspace.getWindowVisibility() != View.VISIBLE || workspace.getDisplay() == null
                || workspace.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY)
            return rejected(workspace, event, "desktop_tap_window");
        Object launcher = target.launcher().get(owner);
        if (!(boolean) target.inState().invoke(launcher, target.normal())
                || target.switching().getBoolean(workspace))
            return rejected(workspace, event, "desktop_tap_state");
        // getTopOpenView is static, so it is invoked with a null receiver; any open floating view
        // or shown overlay blocks the tap.
        if (target.topOpen().invoke(null, launcher) != null || target.overlay().getBoolean(workspace))
            return rejected(workspace, event, "desktop_tap_overlay");
        // A page transition, active page scrolling or an ongoing drag all count as motion rather
        // than a tap.
        if ((boolean) target.pageMoving().invoke(workspace)
                || (boolean) target.handling().invoke(workspace)
                || (boolean) target.dragging().invoke(target.dragController().invoke(launcher)))
            return rejected(workspace, event, "desktop_tap_motion");
        View page = (View) target.pageAt().invoke(workspace, target.currentPage().invoke(workspace));
        Rect local = new Rect();
        Rect cellBounds = new Rect();
        int[] cell = new int[2];
        // A first coarse test compares raw screen coordinates against the page's visible rect on
        // screen.
        if (!target.cellLayout().isInstance(page) || !page.getGlobalVisibleRect(local)
                || !local.contains((int) event.getRawX(), (int) event.getRawY()))
            return rejected(workspace, event, "desktop_tap_bounds");
        float[] point = localPoint(page, event.getRawX(), event.getRawY());
        if (point == null) return rejected(workspace, event, "desktop_tap_bounds");
        // Coordinates are truncated toward zero, so the padding and cell checks use whole pixels
        // inside the page.
        int x = (int) point[0], y = (int) point[1];
        if (x < page.getPaddingLeft() || y < page.getPaddingTop()
                || x >= page.getWidth() - page.getPaddingRight()
                || y >= page.getHeight() - page.getPaddingBottom())
            return rejected(workspace, event, "desktop_tap_bounds");
        // pointToCellExact writes the column and row into cell; out-of-grid results are rejected
        // against mCountX and mCountY.
        target.pointToCell().invoke(page, x, y, cell);
        if (cell[0] < 0 || cell[1] < 0
                || cell[0] >= target.countX().getInt(page) || cell[1] >= target.countY().getInt(page))
            return rejected(workspace, event, "desktop_tap_bounds");
        // The point must fall inside the 1x1 rect of that cell, which excludes the gaps between
        // cells, and the cell must be unoccupied.
        target.cellRect().invoke(page, cell[0], cell[1], 1, 1, cellBounds);
        return cellBounds.contains(x, y) && !(boolean) target.occupied().invoke(page, cell[0], cell[1])
                ? page : rejected(workspace, event, "desktop_tap_occupied");
    }

    /**
     * transformMatrixToGlobal maps page to screen coordinates, and its inverse maps screen back to
     * page coordinates. For example, with a scale of 0.5 and an offset of (100,0), the raw point
     * (200,50) maps to (200,100). A non-invertible matrix or a non-finite result yields null.
     */
    static float[] localPoint(View page, float x, float y) {
        Matrix global = new Matrix(), inverse = new Matrix();
        page.transformMatrixToGlobal(global);
        if (!global.invert(inverse)) return null;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return Float.isFinite(point[0]) && Float.isFinite(point[1]) ? point : null;
    }

    private static View rejected(View view, MotionEvent event, String reason) {
        // Logs only on ACTION_DOWN, so each gesture produces one diagnostic instead of one per
        // move event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) diagnostic(view.getContext(), reason);
        return null;
    }

    private static void diagnostic(Context context, String event) {
        Diagnostics.event(context, "launcher", event);
    }

    static void connect(Context context) {
        if (connected) return;
        // Prefers the application context so the receiver is not tied to a single activity.
        application = context.getApplicationContext() == null ? context : context.getApplicationContext();
        application.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context received, Intent intent) {
                try {
                    // Accept channel updates only from SystemUI.
                    if (getSentFromUid() != received.getPackageManager().getApplicationInfo(
                            "com.android.systemui", 0).uid) return;
                    IBinder next = intent.getExtras() == null ? null : intent.getExtras().getBinder("sleepChannel");
                    // A disabled state, a missing binder and a dead binder all collapse to null.
                    if (!intent.getBooleanExtra("enabled", false) || next == null
                            || !next.isBinderAlive()) next = null;
                    // Gesture state is cleared only on an actual change, so repeated identical
                    // broadcasts keep taps in progress.
                    if (channel != next) {
                        channel = next;
                        gestures.clear();
                    }
                } catch (Exception disconnected) {
                    // Any failure, such as the package lookup, is treated as a lost channel.
                    channel = null;
                    gestures.clear();
                }
            }
        }, new IntentFilter(DesktopSleepHost.STATE), null,
                new Handler(Looper.getMainLooper()), Context.RECEIVER_EXPORTED);
        connected = true;
        // Asks SystemUI to announce its current state, sharing this sender's identity with the
        // recipient.
        application.sendBroadcast(new Intent(DesktopSleepHost.QUERY).setPackage("com.android.systemui"),
                null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    private static void request(long time) {
        // The channel is read once into a local, so a receiver update cannot swap the binder
        // partway through the call.
        IBinder binder = channel;
        if (binder == null) return;
        diagnostic(application, "desktop_tap_recognized");
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DesktopSleepHost.CHANNEL);
            data.writeLong(time);
            data.writeInt(Display.DEFAULT_DISPLAY);
            // A one-way call with no reply parcel; a false return or RemoteException clears the
            // channel, so later taps are ignored until SystemUI sends a new one.
            if (!binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY))
                channel = null;
        } catch (RemoteException disconnected) {
            channel = null;
        } finally {
            data.recycle();
        }
    }

    /**
     * Per-listener double-tap recognizer fed with raw screen coordinates; it returns true exactly
     * once per accepted pair of taps.
     */
    static final class Taps {
        /**
         * A value of -1 marks no current down and no previous completed tap.
         */
        private long down = -1, previousUp = -1;
        private float x, y, previousX, previousY;
        private boolean candidate;
        WeakReference<View> page = new WeakReference<>(null);

        void reset() {
            down = previousUp = -1;
            candidate = false;
        }

        boolean event(int action, long time, float eventX, float eventY, int pointers,
                      boolean eligible, int touchSlop, int doubleSlop,
                      int timeout, int longPress) {
            // Any ineligible event, extra pointer or non-finite coordinate discards both the
            // current tap and the remembered first tap.
            if (!eligible || pointers != 1 || !Float.isFinite(eventX) || !Float.isFinite(eventY)) {
                reset();
                return false;
            }
            // A down always starts a fresh candidate, even if a previous candidate was still open.
            if (action == MotionEvent.ACTION_DOWN) {
                down = time;
                x = eventX;
                y = eventY;
                candidate = true;
                return false;
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                reset();
                return false;
            }
            // After an up or a reset, moves and ups are ignored until the next down.
            if (!candidate) return false;
            // Distances are compared squared. With a touchSlop of 8 the limit is 64, so a drift of
            // (6,6), which gives 72, cancels the tap, as does holding until the long-press
            // timeout.
            if (time < down || time - down >= longPress
                    || distance(eventX - x, eventY - y) > touchSlop * touchSlop) {
                reset();
                return false;
            }
            // Moves that stay within the slop keep the candidate alive.
            if (action != MotionEvent.ACTION_UP) return false;
            candidate = false;
            // The gap is measured from the first up to the second down. For example, with a
            // previous up at 1000 and a timeout of 300, a down at 1250 qualifies and a down at
            // 1350 does not; both ups must also lie within the double-tap slop.
            boolean accepted = previousUp >= 0 && down >= previousUp
                    && down - previousUp <= timeout
                    && distance(eventX - previousX, eventY - previousY)
                    <= doubleSlop * doubleSlop;
            if (accepted) {
                // Resetting after acceptance makes a third tap start a new pair instead of pairing
                // with the second tap.
                reset();
                return true;
            }
            // An unaccepted up becomes the first tap of a possible pair.
            previousUp = time;
            previousX = eventX;
            previousY = eventY;
            return false;
        }

        /**
         * Returns the squared length so callers can compare against squared slops without a square
         * root.
         */
        private static float distance(float x, float y) {
            return x * x + y * y;
        }
    }

    /**
     * Holds every member resolved by resolve, so the hook does no reflective lookups per event.
     */
    record Targets(Method touch, Field launcher, Field workspace, Method inState, Object normal,
                   Method topOpen, Field switching, Field overlay, Method pageMoving, Method handling,
                   Method currentPage, Method pageAt, Method dragController, Method dragging, Class<?> cellLayout,
                   Method pointToCell, Method occupied, Method cellRect, Field countX, Field countY) {
    }
}
