/*
 * Hooks the launcher's swipe-up gesture handler through reflection and the libxposed API. An
 * upward swipe past a third of the swipe extent arms a handoff of the running task to a binder
 * peer, and a hint is shown while armed. install resolves a Targets record once and registers six
 * hooks. The displacement hook feeds track, which updates the shared owner/armed/progress state
 * under the class lock. The end-target hook calls handoff, hides the live tile and rewrites the
 * end to HOME. The alpha, workspace-view and invalidate hooks keep that rewrite consistent until
 * the handler is invalidated. Nothing is tracked or handed off until configure supplies a live
 * binder.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class SwipeMini {
    /**
     * Interface token written first into every handoff transaction, so the receiving side can
     * check that the caller speaks this protocol.
     */
    static final String CHANNEL =
        Wire.PKG + ".swipeMini.v1";

    /**
     * Arming needs progress strictly above this value. With an extent of 2400, a displacement of
     * -1000 gives about 0.417 and arms the handoff; -800 gives exactly this float and does not.
     */
    static final float THRESHOLD = 1f / 3f;

    /**
     * Reflective handles filled by resolve, in the same order as its constructor call;
     * displayRotation may be null, and home and recentsTarget are enum constants that are compared
     * by identity.
     */
    record Targets(
        Method displacement, Method endTarget, Method haptic,
        Field recents, Field gesture, Field context, Field deviceState,
        Method navBarPosition, Method leftEdge, Method rightEdge,
        Method runningIds, Method nativeEnd, Field handles,
        Method simulator, Method currentCrop, Method currentMatrix,
        Method currentRadius,
        Method transformParams, Method targetAlpha, Method workspaceView,
        Method invalidate, Method invalidateLauncher,
        Constructor<?> displayInfo, Method readDisplayInfo,
        Field logicalWidth, Field logicalHeight, Field displayRotation,
        Object home, Object recentsTarget
    ) {}

    /**
     * Written by configure from any thread; read by track and showHint on the gesture path.
     */
    private static volatile boolean showHint = true;
    /**
     * Does nothing until install replaces it with a sink that forwards to note and to logcat.
     */
    private static Consumer<String> log = message -> { };
    /**
     * Handler whose gesture is being tracked, held weakly; reads and writes of it, armed and
     * progress happen under the SwipeMini.class lock.
     */
    private static WeakReference<Object> owner = new WeakReference<>(null);
    /**
     * Used only so that the track log line is written once per new handler instance.
     */
    private static WeakReference<Object> observed = new WeakReference<>(null);
    private static boolean armed;
    private static float progress;
    /**
     * Weak reference to the hint view currently added to a root, so a detached view can be
     * collected.
     */
    private static WeakReference<TextView> hint = new WeakReference<>(null);
    /**
     * Physical rotation the hint was last laid out for; -1 until the first showHint.
     */
    private static int hintDisplayRotation = -1;
    // Handlers whose end target was redirected to HOME after an accepted handoff,
    // until the handler is invalidated.
    private static final Set<Object> acceptedHandlers = Collections.synchronizedSet(
        Collections.newSetFromMap(new WeakHashMap<>()));
    // Transform params of live tiles hidden for the current gesture; their target
    // alpha is forced to 0 while they are listed here.
    private static final Set<Object> hiddenTiles = Collections.synchronizedSet(
        Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Binder of the receiving side; null turns off both tracking and handoff.
     */
    private static volatile IBinder sink;

    static void acceptHandler(Object handler) { acceptedHandlers.add(handler); }
    static void finishHandler(Object handler) { acceptedHandlers.remove(handler); }

    /**
     * The original workspace view passes through unless the handler accepted a handoff, in which
     * case null is returned so the home animation has no icon to fly towards.
     */
    static Object workspaceTarget(Object handler, Object nativeTarget) {
        if (!acceptedHandlers.contains(handler)) return nativeTarget;
        log.accept("SWIPE_MINI_HOME_FALLBACK hadTarget=" + (nativeTarget != null));
        return null;
    }

    private SwipeMini() {}

    /**
     * A binder is kept only while it is alive, and a log line is written only when the connection
     * or hint setting changes. Disconnecting resets any tracked gesture and forgets accepted
     * handlers. Turning the hint off fades an existing hint by posting to the view's own thread.
     */
    static void configure(IBinder binder, boolean hintEnabled) {
        boolean wasConnected = sink != null;
        boolean wasHint = showHint;
        showHint = hintEnabled;
        sink = binder != null && binder.isBinderAlive() ? binder : null;
        if (wasConnected != (sink != null) || wasHint != hintEnabled)
            log.accept("SWIPE_MINI_CHANNEL connected=" + (sink != null)
                + " hint=" + hintEnabled);
        if (sink == null) {
            reset(null);
            acceptedHandlers.clear();
        } else if (!hintEnabled) {
            TextView view = hint.get();
            if (view != null) view.post(() -> hide(view));
        }
    }

    /**
     * Loads every class without initialising it and checks each member's exact return or field
     * type. Any mismatch throws, which makes install undo its hooks and leave the feature off.
     */
    static Targets resolve(ClassLoader loader) throws Exception {
        Class<?> logic = Class.forName(
            "com.android.quickstep.SwipeUpAnimationLogic", false, loader);
        Class<?> handler = Class.forName(
            "com.android.quickstep.AbsSwipeUpHandler", false, loader);
        Class<?> gestureState = Class.forName(
            "com.android.quickstep.GestureState", false, loader);
        Class<?> endTarget = Class.forName(
            "com.android.quickstep.GestureState$GestureEndTarget",
            false, loader);
        Class<?> recentsView = Class.forName(
            "com.android.quickstep.views.RecentsView", false, loader);
        Class<?> remoteHandle = Class.forName(
            "com.android.quickstep.RemoteTargetGluer$RemoteTargetHandle",
            false, loader);
        Class<?> simulatorType = Class.forName(
            "com.android.quickstep.util.TaskViewSimulator", false, loader);

        if (!logic.isAssignableFrom(handler) || !endTarget.isEnum())
            throw new NoSuchMethodException("swipe handler hierarchy");
        Method displacement = exact(logic.getDeclaredMethod(
            "updateDisplacement", float.class), void.class);
        // calculateEndTarget is matched by name and return type alone, so its parameter list may
        // vary; exactly one non-static match is required.
        Method end = null;
        for (Method method : handler.getDeclaredMethods()) {
            if (!method.getName().equals("calculateEndTarget")
                    || method.getReturnType() != endTarget
                    || Modifier.isStatic(method.getModifiers())) continue;
            if (end != null) throw new NoSuchMethodException(
                "ambiguous calculateEndTarget");
            end = method;
        }
        if (end == null) throw new NoSuchMethodException("calculateEndTarget");
        end.setAccessible(true);
        Method haptic = exact(handler.getDeclaredMethod(
            "performHapticFeedback"), void.class);

        Field recents = field(handler, "mRecentsView", recentsView);
        Field gesture = field(logic, "mGestureState", gestureState);
        Field context = field(logic, "mContext", Context.class);
        Class<?> deviceState = Class.forName(
            "com.android.quickstep.RecentsAnimationDeviceState", false, loader);
        Class<?> navPosition = Class.forName(
            "com.android.quickstep.util.NavBarPosition", false, loader);
        Field device = field(handler, "mDeviceState", deviceState);
        Method nav = exact(deviceState.getDeclaredMethod("getNavBarPosition"),
            navPosition);
        Method left = exact(navPosition.getDeclaredMethod("isLeftEdge"),
            boolean.class);
        Method right = exact(navPosition.getDeclaredMethod("isRightEdge"),
            boolean.class);
        Method runningIds = exact(gestureState.getDeclaredMethod(
            "getRunningTaskIds", boolean.class), int[].class);
        Method gestureEnd = exact(gestureState.getDeclaredMethod(
            "getEndTarget"), endTarget);
        // The field's declared type is an array of RemoteTargetHandle, so an empty array instance
        // supplies that array class for the exact type check.
        Field handles = field(logic, "mRemoteTargetHandles",
            Array.newInstance(remoteHandle, 0).getClass());
        Method simulator = exact(remoteHandle.getDeclaredMethod(
            "getTaskViewSimulator"), simulatorType);
        Method crop = exact(simulatorType.getDeclaredMethod(
            "getCurrentCropRect"), RectF.class);
        Method matrix = exact(simulatorType.getDeclaredMethod(
            "getCurrentMatrix"), Matrix.class);
        Method radius = exact(simulatorType.getDeclaredMethod(
            "getCurrentCornerRadius"), float.class);
        Class<?> transformType = Class.forName(
            "com.android.quickstep.util.TransformParams", false, loader);
        Method transformParams = exact(remoteHandle.getDeclaredMethod(
            "getTransformParams"), transformType);
        Method targetAlpha = exact(transformType.getDeclaredMethod(
            "setTargetAlpha", float.class), transformType);
        Class<?> taskView = Class.forName(
            "com.android.quickstep.views.TaskView", false, loader);
        Class<?> launcherHandler = Class.forName(
            "com.android.quickstep.LauncherSwipeHandlerV2", false, loader);
        if (!handler.isAssignableFrom(launcherHandler))
            throw new NoSuchMethodException("launcher handler hierarchy");
        Method workspaceTarget = exact(launcherHandler.getDeclaredMethod(
            "findWorkspaceView", List.class, taskView), android.view.View.class);
        Method invalidate = exact(handler.getDeclaredMethod(
            "invalidateHandler"), void.class);
        Method invalidateWithLauncher = exact(handler.getDeclaredMethod(
            "invalidateHandlerWithLauncher"), void.class);

        // The hidden DisplayInfo filled by Display.getDisplayInfo supplies the logical size, and
        // optionally the rotation, used in track.
        Class<?> displayInfo = Class.forName(
            "android.view.DisplayInfo", false, loader);
        Constructor<?> constructor = displayInfo.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method read = exact(android.view.Display.class.getDeclaredMethod(
            "getDisplayInfo", displayInfo), boolean.class);
        Field width = field(displayInfo, "logicalWidth", int.class);
        Field height = field(displayInfo, "logicalHeight", int.class);
        // Optional: without DisplayInfo.rotation the hint is not shown.
        Field rotation = null;
        try {
            rotation = field(displayInfo, "rotation", int.class);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}

        // End targets are picked out by constant name; both HOME and RECENTS must exist.
        Object home = null;
        Object recentsEnd = null;
        for (Object value : endTarget.getEnumConstants()) {
            String name = ((Enum<?>) value).name();
            if (name.equals("HOME")) home = value;
            else if (name.equals("RECENTS")) recentsEnd = value;
        }
        if (home == null || recentsEnd == null)
            throw new NoSuchFieldException("GestureEndTarget");

        return new Targets(displacement, end, haptic,
            recents, gesture, context, device, nav, left, right, runningIds,
            gestureEnd, handles, simulator, crop, matrix, radius,
            transformParams, targetAlpha, workspaceTarget,
            invalidate, invalidateWithLauncher, constructor, read,
            width, height, rotation, home, recentsEnd);
    }

    /**
     * Installs the hooks one at a time and records each handle. If a later lookup or hook fails,
     * the catch can then remove every hook already placed.
     */
    static void install(XposedModule module, ClassLoader loader,
                Consumer<String> note) {
        log = message -> { note.accept(message); Log.i("SwipeMini", message); };
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Targets targets = SwipeMini.resolve(loader);
            hooks.add(module.hook(targets.displacement())
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The original displacement update runs first, so track sees the handler after
                    // its own state has changed.
                    Object result = chain.proceed();
                    Object handler = chain.getThisObject();
                    if (observed.get() != handler) {
                        observed = new WeakReference<>(handler);
                        log.accept("SWIPE_MINI_TRACK connected="
                            + (sink != null) + " handler="
                            + handler.getClass().getName());
                    }
                    // Only handlers of the class that declares mRecentsView are tracked, and only
                    // while a binder is connected.
                    if (sink != null && targets.recents()
                            .getDeclaringClass().isInstance(handler))
                        SwipeMini.track(targets, handler,
                            (Float) chain.getArg(0));
                    return result;
                }));
            // On release, an armed gesture ending at HOME or RECENTS is handed
            // off and rewritten to HOME.
            hooks.add(module.hook(targets.endTarget())
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The original end target is computed first, and armed, owner and progress are
                    // read together under the lock so the decision uses one consistent snapshot.
                    Object result = chain.proceed();
                    Object handler = chain.getThisObject();
                    boolean tracked;
                    boolean shouldHand;
                    float releaseProgress;
                    synchronized (SwipeMini.class) {
                        tracked = owner.get() == handler;
                        shouldHand = armed && tracked;
                        releaseProgress = progress;
                    }
                    log.accept("SWIPE_MINI_RELEASE tracked=" + tracked
                        + " armed=" + shouldHand + " progress="
                        + releaseProgress + " target=" + result
                        + " connected=" + (sink != null));
                    // Resetting before the handoff clears the armed state and fades the hint
                    // whatever the outcome.
                    reset(handler);
                    // Only HOME or RECENTS endings are handed off; any other end target is
                    // returned unchanged even when armed.
                    if (shouldHand && (result == targets.home()
                            || result == targets.recentsTarget())) {
                        // A rejected handoff keeps the native end target.
                        if (!handoff(targets, handler)) return result;
                        hideLiveTile(targets, handler);
                        SwipeMini.acceptHandler(handler);
                        return targets.home();
                    }
                    return result;
                }));
            // Hidden tiles keep a target alpha of 0 whatever is requested.
            hooks.add(module.hook(targets.targetAlpha())
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> hiddenTiles.contains(chain.getThisObject())
                    ? chain.proceed(new Object[] { 0f }) : chain.proceed()));
            // Accepted handlers get no workspace view to animate towards.
            hooks.add(module.hook(targets.workspaceView())
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> workspaceTarget(
                    chain.getThisObject(), chain.proceed())));
            // Both invalidate variants drop the handler from the accepted set in finally, so it is
            // removed even if the original method throws.
            for (Method invalidate : new Method[] {
                    targets.invalidate(),
                    targets.invalidateLauncher() }) {
                hooks.add(module.hook(invalidate)
                    .setExceptionMode(
                        XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        try {
                            return chain.proceed();
                        } finally {
                            SwipeMini.finishHandler(chain.getThisObject());
                        }
                    }));
            }
            // The count matches the displacement, end-target, alpha and workspace hooks plus the
            // two invalidate hooks.
            log.accept("SWIPE_MINI_READY hooks=6 endTarget="
                + targets.endTarget().getParameterCount());
        } catch (Throwable failure) {
            // Undo any hooks already installed and leave the feature off.
            for (XposedInterface.HookHandle openedHook : hooks)
                try { openedHook.unhook(); } catch (Throwable ignored) { }
            log.accept("SWIPE_MINI_DISABLED " + failure.getClass().getSimpleName()
                + ": " + failure.getMessage());
        }
    }

    /**
     * Converts the handler's displacement into progress along the nav-bar swipe axis. It arms or
     * disarms on the threshold, gives haptic feedback when arming and shows or hides the hint. A
     * missing display, DisplayInfo or nav-bar position resets the gesture instead.
     */
    private static void track(
            Targets t, Object handler, float displacement) throws Exception {
        Context context = (Context) t.context().get(handler);
        Display display = context.getSystemService(DisplayManager.class)
            .getDisplay(Display.DEFAULT_DISPLAY);
        // A fresh DisplayInfo is read on every call, so rotation and size changes during the
        // gesture are picked up.
        Object metrics = t.displayInfo().newInstance();
        if (display == null || !(Boolean) t.readDisplayInfo().invoke(
                display, metrics)) {
            reset(handler);
            return;
        }
        Object position = null;
        Object deviceState = t.deviceState().get(handler);
        if (deviceState != null) position = t.navBarPosition().invoke(deviceState);
        if (position == null) {
            reset(handler);
            return;
        }
        // A side nav bar is swiped horizontally, so its extent is the display width.
        boolean horizontalNav = ((Boolean) t.leftEdge().invoke(position))
            || ((Boolean) t.rightEdge().invoke(position));
        Field extentField = horizontalNav ? t.logicalWidth() : t.logicalHeight();
        int extent = extentField.getInt(metrics);
        // A zero or negative extent would divide badly, and a NaN or infinite displacement cannot
        // give a progress, so both reset.
        if (extent <= 0 || !Float.isFinite(displacement)) {
            reset(handler);
            return;
        }
        boolean crossed, previouslyArmed, nowArmed, redrawHint;
        int physicalRotation = -1;
        synchronized (SwipeMini.class) {
            // A new handler starts disarmed and releases any tiles hidden for the previous
            // gesture.
            crossed = owner.get() != handler;
            if (crossed) {
                owner = new WeakReference<>(handler);
                armed = false;
                hiddenTiles.clear();
            }
            // Upward displacement is negative, so it is negated. For example, -1200 over a 2400
            // extent gives 0.5.
            progress = -displacement / extent;
            previouslyArmed = armed;
            armed = progress > THRESHOLD;
            nowArmed = armed;
            // Rotation is read only when a hint will be drawn; without the rotation field it stays
            // -1, which makes showHint hide instead of show.
            redrawHint = nowArmed && showHint && t.displayRotation() != null;
            if (redrawHint) physicalRotation = t.displayRotation().getInt(metrics);
        }
        // Returns early when the armed state did not change. The only exception is the first
        // disarmed sample of a new handler, which falls through so showHint(-1) clears any hint
        // left from an earlier gesture.
        if (previouslyArmed == nowArmed && (!crossed || nowArmed)) {
            // While the hint stays armed, a change in physical rotation repositions it without
            // restarting its animation.
            if (redrawHint && physicalRotation >= 0
                    && physicalRotation != hintDisplayRotation) {
                // Follow a rotation while the hint is already shown.
                hintDisplayRotation = physicalRotation;
                TextView view = hint.get();
                if (view != null && view.getParent() instanceof FrameLayout root)
                    positionHint(view, root);
            }
            return;
        }
        log.accept("SWIPE_MINI_THRESHOLD armed=" + nowArmed
            + " displacement=" + displacement + " extent=" + extent);
        // Haptic feedback fires only on the transition into armed, not when disarming.
        if (nowArmed) t.haptic().invoke(handler);
        View anchor = (View) t.recents().get(handler);
        // When disarmed, physicalRotation is still -1, so this call hides the hint.
        showHint(anchor, physicalRotation);
    }

    /**
     * Sends the single running task's id and its current on-screen bounds and corner radius to the
     * binder peer, and returns whether the peer accepted. Every validation failure, transport
     * failure or exception yields false, so the caller keeps the native end target.
     */
    private static boolean handoff(
            Targets t, Object handler) {
        IBinder binder = sink;
        if (binder == null) return false;
        try {
            int[] tasks = (int[]) t.runningIds().invoke(
                t.gesture().get(handler), false);
            // Exactly one running task with a positive id is required; zero or several ids are
            // rejected.
            if (tasks == null || tasks.length != 1 || tasks[0] <= 0)
                return reject("task-ids");
            Object[] remotes = (Object[]) t.handles().get(handler);
            if (remotes == null || remotes.length != 1 || remotes[0] == null)
                return reject("remote-handles");
            Object simulator = t.simulator().invoke(remotes[0]);
            if (simulator == null) return reject("simulator");
            // The simulator's crop rect and matrix are copied, so mapping below does not change
            // the objects the simulator keeps using.
            RectF rect = new RectF((RectF) t.currentCrop().invoke(simulator));
            Matrix matrix = new Matrix((Matrix) t.currentMatrix().invoke(simulator));
            float radius = (Float) t.currentRadius().invoke(simulator);
            if (!Float.isFinite(radius) || radius < 0f) return reject("pose");
            // mapRect turns the crop rect into the bounding box of its transformed corners, and
            // mapRadius scales the radius by the matrix. For instance, a 0.5 uniform scale maps a
            // 1000×2000 rect to 500×1000 and a radius of 40 to 20.
            matrix.mapRect(rect);
            radius = matrix.mapRadius(radius);
            if (rect.isEmpty() || !Float.isFinite(rect.left)
                    || !Float.isFinite(rect.top) || !Float.isFinite(rect.right)
                    || !Float.isFinite(rect.bottom) || !Float.isFinite(radius)
                    || radius < 0f) return reject("pose");
            // Both parcels are recycled in finally on every path, including the early return when
            // transact fails.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Wire layout: token, task id, nullable typed RectF, then radius as a float; the
                // reply carries an exception header followed by a boolean.
                data.writeInterfaceToken(CHANNEL);
                data.writeInt(tasks[0]);
                data.writeTypedObject(rect, 0);
                data.writeFloat(radius);
                // Code 1 with flags 0 makes a synchronous call; a false return means it was not
                // handled and is treated as a refusal.
                if (!binder.transact(1, data, reply, 0)) return false;
                // A remote exception is rethrown here and ends up in the catch below as a failed
                // handoff.
                reply.readException();
                boolean accepted = reply.readBoolean();
                log.accept("SWIPE_MINI_HANDOFF task=" + tasks[0]
                    + " accepted=" + accepted);
                return accepted;
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable failure) {
            log.accept("SWIPE_MINI_HANDOFF_FAILED " + failure.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Logs why a handoff was refused and returns false, so callers can reject in a single return
     * statement.
     */
    private static boolean reject(String reason) {
        log.accept("SWIPE_MINI_REJECT reason=" + reason);
        return false;
    }

    // Sets the target alpha of every remote target's live tile to 0 and records
    // its params so later alpha updates stay at 0.
    private static void hideLiveTile(Targets t, Object handler) {
        // Each params object is recorded before its alpha is set, so the alpha hook also holds
        // later updates at 0. If the handle array is null or a call throws, the failure is only
        // logged, and tiles already hidden stay hidden.
        try {
            for (Object remote : (Object[]) t.handles().get(handler)) {
                Object params = remote == null ? null : t.transformParams().invoke(remote);
                if (params != null) {
                    hiddenTiles.add(params);
                    t.targetAlpha().invoke(params, 0f);
                }
            }
        } catch (Throwable failure) {
            log.accept("SWIPE_MINI_TILE_UNHIDDEN " + failure.getClass().getSimpleName());
        }
    }

    /**
     * With a handler, only that handler's own gesture is reset and others are left alone; with
     * null, the reset is unconditional. The hint fade is posted to the view's thread because
     * callers may run elsewhere.
     */
    private static void reset(Object handler) {
        synchronized (SwipeMini.class) {
            if (handler != null && owner.get() != handler) return;
            armed = false;
            progress = 0f;
            owner = new WeakReference<>(null);
        }
        TextView view = hint.get();
        if (view != null) view.post(() -> hide(view));
    }

    /**
     * The hint is hidden when it is disabled, when the rotation is outside 0..3, or when there is
     * no attached FrameLayout root. Otherwise one TextView is created per root and reused, and it
     * fades in while growing from 0.9 to full scale over 160 ms.
     */
    private static void showHint(View anchor, int physicalRotation) {
        TextView view = hint.get();
        if (!showHint || physicalRotation < 0 || physicalRotation > 3
                || anchor == null
                || !(anchor.getRootView() instanceof FrameLayout root)
                || root.getDisplay() == null) {
            if (view != null) hide(view);
            return;
        }
        hintDisplayRotation = physicalRotation;
        // A hint still attached to a different root is detached before a new one is created for
        // this root.
        if (view == null || view.getParent() != root) {
            if (view != null && view.getParent() instanceof ViewGroup parent)
                parent.removeView(view);
            view = new TextView(anchor.getContext());
            float density = anchor.getResources().getDisplayMetrics().density;
            view.setText("松手挂起小窗");
            view.setTextColor(Color.WHITE);
            view.setTextSize(15f);
            view.setShadowLayer(6f * density, 0f, density, 0x99000000);
            view.setAlpha(0f);
            // Repositioning on every layout is needed because positionHint does nothing until the
            // view has a measured height.
            view.addOnLayoutChangeListener((control, l, t, r, b, ol, ot, orr, ob) ->
                positionHint(control, root));
            root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            hint = new WeakReference<>(view);
        }
        positionHint(view, root);
        view.animate().cancel();
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(160).start();
    }

    /**
     * Placement runs only on the default display once the view is laid out. The safe area is the
     * larger of the status-bar and cutout insets on each side, and the clearance is 24 dp.
     */
    private static void positionHint(View view, FrameLayout root) {
        Display display = root.getDisplay();
        if (display == null || display.getDisplayId() != Display.DEFAULT_DISPLAY
                || view.getHeight() == 0) return;
        WindowInsets insets = root.getRootWindowInsets();
        Insets safe = insets == null ? Insets.NONE : Insets.max(
            insets.getInsets(WindowInsets.Type.statusBars()),
            insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.displayCutout()));
        int clearance = Math.round(
            24f * view.getResources().getDisplayMetrics().density);
        placeHint(view, root.getWidth(), root.getHeight(), safe,
            clearance, display.getRotation(), hintDisplayRotation);
    }

    /**
     * Pushes the hint towards the window edge that lies at the top of the physical display and
     * turns it upright for the user. For example, with window rotation 0 and physical rotation 1
     * the difference is ROTATION_90. With width 1080, no right inset, a clearance of 63 and a view
     * 60 tall, centerX becomes 1080 − 93 = 987 and the view is turned 90 degrees.
     */
    static void placeHint(View view, int width, int height, Insets safe,
            int clearance, int windowRotation, int physicalRotation) {
        // Quarter turns from the window's rotation to the physical display rotation.
        int logicalToPhysical = (physicalRotation - windowRotation + 4) % 4;
        // After a quarter turn the view's height still runs across the edge, so half of it plus
        // the clearance keeps the hint clear of that edge.
        float half = view.getHeight() / 2f;
        float cross = clearance + half;
        float centerX = (safe.left + width - safe.right) / 2f;
        float centerY = (safe.top + height - safe.bottom) / 2f;
        switch (logicalToPhysical) {
            case Surface.ROTATION_90 ->
                centerX = width - safe.right - cross;
            case Surface.ROTATION_180 ->
                centerY = height - safe.bottom - cross;
            case Surface.ROTATION_270 -> centerX = safe.left + cross;
            case Surface.ROTATION_0 -> centerY = safe.top + cross;
        }
        // Turn the hint by the same quarter turns and centre it on the chosen point.
        view.setRotation(logicalToPhysical * 90f);
        // Translations are relative to the position Gravity.CENTER gave the view, which moves its
        // centre onto the computed point.
        view.setTranslationX(centerX - view.getLeft() - view.getWidth() / 2f);
        view.setTranslationY(centerY - view.getTop() - half);
    }

    /**
     * Fades the hint out over 140 ms. It is removed afterwards only if its alpha is still 0, so a
     * hint that showHint has faded back in stays attached.
     */
    private static void hide(TextView view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(140)
            .withEndAction(() -> {
                if (view.getAlpha() == 0f
                        && view.getParent() instanceof ViewGroup parent)
                    parent.removeView(view);
            }).start();
    }

    /**
     * Accepts only a non-static method with exactly the given return type and makes it accessible;
     * anything else throws, so resolve fails.
     */
    static Method exact(Method method, Class<?> returnType)
            throws NoSuchMethodException {
        if (method.getReturnType() != returnType
                || Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodException(method.getName() + " signature");
        method.setAccessible(true);
        return method;
    }

    /**
     * Same check for fields: exact declared type, non-static, made accessible before it is
     * returned.
     */
    static Field field(Class<?> owner, String name, Class<?> type)
            throws Exception {
        Field field = owner.getDeclaredField(name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers()))
            throw new NoSuchFieldException(name + " type");
        field.setAccessible(true);
        return field;
    }
}
