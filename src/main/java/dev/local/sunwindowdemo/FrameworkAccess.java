/*
 * Resolves and caches reflective handles to window-manager internals loaded through a given class
 * loader, then uses them to read task state and to write task surface changes. The constructor
 * probes every member the rest of the program relies on, so an incompatible framework fails up
 * front with a NoSuchMethodException or NoSuchFieldException naming the absent member, rather than
 * partway through a window operation. All lookups go through method() and field(), which walk the
 * superclass chain and memoize results in concurrent maps. Surface writes go to one shared
 * transaction between beginFrame() and endFrame(), and to each task's pending transaction
 * otherwise.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceControl;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Only the two lookup caches are concurrent maps; the frame and render transaction fields are
 * plain, unsynchronized state.
 */
final class FrameworkAccess {
    /**
     * Shared empty arrays let zero-argument lookups and calls reuse one array instead of
     * allocating each time, and method() tests NO_TYPES by identity to decide whether its key
     * array needs cloning.
     */
    private static final Class<?>[] NO_TYPES = {};
    private static final Object[] NO_ARGS = {};

    /**
     * Entries are keyed by the class that was asked about, not the class that declares the member,
     * so one inherited member can sit under several keys.
     */
    private final Map<MethodKey, Method> methods = new ConcurrentHashMap<>();
    private final Map<FieldKey, Field> fields = new ConcurrentHashMap<>();
    /**
     * Non-null only between beginFrame() and endFrame(); while it is set, transaction(task) routes
     * every surface write into it instead of the task's pending transaction.
     */
    private SurfaceControl.Transaction frameTransaction;
    /**
     * Kept across frames and dropped only when a frame is discarded or its apply throws, so the
     * next beginFrame() then creates a fresh one.
     */
    private SurfaceControl.Transaction renderTransaction;
    /**
     * Optional members that stay null when this framework lacks them; presentationLeashed() checks
     * for null before using any of them.
     */
    private Method playingTransition;
    private Field surfaceFreezer;
    private Method freezerLeash;

    final Class<?> task;
    final Class<?> wc;
    final Class<?> activity;
    final Class<?> tda;
    final Class<?> dc;
    final Method systemReady;
    final Method prepare;
    final Method changed;
    final Method freeform;
    final Method lookup;
    final Method focused;
    final Method finishLayers;
    final Method requestTransition;
    /**
     * Both flags are read from static constants at construction: invisibleFlag must be nonzero and
     * noAnimationFlag must equal 1 << 18 (262144), or the constructor throws.
     */
    final int invisibleFlag;
    final int noAnimationFlag;
    final Method recentVisible;
    /**
     * Not final because the probe that assigns them may fail; both are null unless every member of
     * the overlay group resolved with the expected types.
     */
    Field overlayHidingWindows;
    Method overlayVisibilityChanged;
    final Method systemBars;

    /**
     * Class.forName with initialize false loads each class without running its static
     * initializers. Most calls below keep no result: they only prove the member exists and fill
     * the cache, so construction stops at the first absent member.
     */
    FrameworkAccess(ClassLoader loader) throws Exception {
        task = Class.forName("com.android.server.wm.Task", false, loader);
        wc = Class.forName("com.android.server.wm.WindowContainer", false, loader);
        activity = Class.forName("com.android.server.wm.ActivityRecord", false, loader);
        tda = Class.forName("com.android.server.wm.TaskDisplayArea", false, loader);
        dc = Class.forName("com.android.server.wm.DisplayContent", false, loader);
        var wms = Class.forName("com.android.server.wm.WindowManagerService", false, loader);
        var root = Class.forName("com.android.server.wm.RootWindowContainer", false, loader);

        systemReady = method(wms, "systemReady");
        prepare = method(task, "prepareSurfaces");
        changed = method(task, "onConfigurationChanged", Configuration.class);
        freeform = method(task, "computeFreeformBounds", Rect.class, Configuration.class);
        lookup = method(root, "anyTaskForId", int.class, int.class);
        focused = method(root, "getTopDisplayFocusedLeafTask");
        // Hooked methods must keep their void signature
        for (var check : new Method[]{systemReady, prepare, changed, freeform})
            if (check.getReturnType() != void.class) throw new NoSuchMethodException(check.toString());

        // Probe-only lookups; the returned handles are discarded, and a missing member aborts
        // construction here.
        method(task, "setWindowingMode", int.class);
        method(task, "setBounds", Rect.class);
        method(task, "setAlwaysOnTop", boolean.class);
        method(task, "isRootTask");
        method(task, "isLeafTask");
        method(task, "supportsFreeformInDisplayArea", tda);
        method(tda, "isValidWindowingMode", int.class, activity, task);
        method(wms, "requestTraversal");
        method(wc, "getRelativePosition", Point.class);
        method(wc, "assignChildLayers", SurfaceControl.Transaction.class);
        method(task, "topRunningActivity");
        method(activity, "getRequestedOrientation");
        field(activity, "packageName");
        method(root, "getDefaultDisplay");
        method(task, "getRootActivity");
        method(activity, "attachedToProcess");
        method(activity, "isRelaunching");
        method(activity, "getState");
        method(activity, "relaunchActivityLocked", boolean.class, int.class);
        for (var name : new String[]{"intent", "finishing", "resultTo", "results",
                "newIntents", "launchedFromUid", "launchedFromPackage"}) field(activity, name);
        method(dc, "getImeWindow");
        field(dc, "mCurrentFocus");
        method(wc, "forAllActivities", Consumer.class);
        method(activity, "getUid");
        method(wc, "getPendingTransaction");
        method(wc, "getBounds");
        method(wc, "getRelativeDisplayRotation");
        // The declared type of mTransitionController becomes the owner, so setNoAnimation is
        // looked up on the controller class rather than on the container.
        method(field(wc, "mTransitionController").getType(), "setNoAnimation", wc);
        method(wc, "isAttached");
        method(wc, "getDisplayContent");
        method(dc, "getStableRect", Rect.class);
        method(field(wc, "mTransitionController").getType(), "setNoAnimation", wc);
        // Return types chain the probe: the insets controller's type yields the raw insets state's
        // type, which must in turn declare calculateInsets with these four parameter types.
        var insets = method(dc, "getInsetsStateController").getReturnType();
        var raw = method(insets, "getRawInsetsState").getReturnType();
        method(raw, "calculateInsets", Rect.class, Rect.class, int.class, boolean.class);
        field(dc, "mDisplayId");
        method(wc, "forAllTasks", Consumer.class);
        method(task, "moveToFront", String.class);
        method(task, "moveTaskToBack", task);

        var transition = Class.forName("com.android.server.wm.Transition", false, loader);
        finishLayers = method(transition, "assignLayersForFinishTransaction", wc, SurfaceControl.Transaction.class);
        // assignLayersForFinishTransaction is accepted only when it is both static and void.
        if (!Modifier.isStatic(finishLayers.getModifiers()) || finishLayers.getReturnType() != void.class)
            throw new NoSuchMethodException(finishLayers.toString());
        method(transition, "collect", wc);
        method(transition, "setNoAnimation", wc);
        method(transition, "addFlag", int.class);
        field(transition, "mType");
        method(transition, "getFlags");
        requestTransition = method(field(wc, "mTransitionController").getType(), "requestStartTransition", transition, task,
                Class.forName("android.window.RemoteTransition", false, loader), List.class);
        // getInt(null) reads the value without an instance, which works only because the field is
        // static.
        invisibleFlag = field(WindowManager.class, "TRANSIT_FLAG_INVISIBLE").getInt(null);
        if (invisibleFlag == 0) throw new IllegalStateException("invalid native no-animation flag");
        method(task, "moveTaskToBackInner", task, transition);
        method(task, "updateSurfaceSize", SurfaceControl.Transaction.class);
        method(task, "isVisibleRequested");
        method(ActivityOptions.class, "setLaunchTaskId", int.class);
        var snapshot = field(wms, "mTaskSnapshotController").getType();
        method(snapshot, "recordSnapshot", task);
        method(task, "setFocusable", boolean.class);
        method(task, "isFocusable");
        method(activity, "moveFocusableActivityToTop", String.class);
        method(dc, "setFocusedApp", activity);
        method(wms, "updateFocusedWindowLocked", int.class, boolean.class);
        var focusStack = method(wc, "getTaskDisplayArea");
        var nextFocus = method(tda, "getNextFocusableRootTask", task, boolean.class);
        // Both focus methods must be instance methods returning exactly tda and task; a static
        // variant or a different return type is rejected.
        if (focusStack.getReturnType() != tda || nextFocus.getReturnType() != task ||
                Modifier.isStatic(focusStack.getModifiers()) || Modifier.isStatic(nextFocus.getModifiers()))
            throw new NoSuchMethodException("native task-area focus selection");

        var fragment = Class.forName("com.android.server.wm.TaskFragment", false, loader);
        method(fragment, "canBeResumed", activity);
        method(fragment, "getVisibility", activity);
        method(fragment, "shouldSleepOrShutDownActivities");
        method(fragment, "getTask");

        var transitionInfo = Class.forName("android.window.TransitionInfo", false, loader);
        noAnimationFlag = field(transitionInfo, "FLAG_NO_ANIMATION").getInt(null);
        if (noAnimationFlag != 1 << 18) throw new IllegalStateException("unexpected no-animation flag");
        method(transition, "onTransactionReady", int.class, SurfaceControl.Transaction.class);
        // Array.newInstance(dc, 0).getClass() yields the DisplayContent array class, the only way
        // to name that array parameter type when dc is known just reflectively.
        method(transition, "buildFinishTransaction", SurfaceControl.Transaction.class, transitionInfo, Array.newInstance(dc, 0).getClass());
        for (var name : new String[]{"mTargets", "mChanges", "mStartTransaction"}) field(transition, name);
        method(wc, "isDescendantOf", wc);
        method(transitionInfo, "getChanges");
        var change = Class.forName("android.window.TransitionInfo$Change", false, loader);
        method(change, "getLeash");
        method(change, "getFlags");
        method(change, "setFlags", int.class);
        field(Class.forName("com.android.server.wm.Transition$ChangeInfo", false, loader), "mContainer");
        method(SurfaceControl.Transaction.class, "addTransactionCommittedListener", Executor.class, SurfaceControl.TransactionCommittedListener.class);
        method(task, "setForceTranslucent", boolean.class);
        method(task, "isForceTranslucent");
        method(task, "isForceOpaque");
        method(ActivityOptions.class, "setAvoidMoveToFront");
        method(root, "resumeFocusedTasksTopActivities");
        method(root, "ensureActivitiesVisible");
        field(task, "mLastSurfaceSize");
        field(task, "mLastNonFullscreenBounds");
        field(task, "mLastTimeMoved");
        for (var name : new String[]{"getBaseIntent", "getParent", "getDisplayArea", "getActivityType",
                "getWindowingMode", "getConfiguration", "getRequestedOverrideConfiguration", "getBounds",
                "isAlwaysOnTop", "isOverrideBoundsAllowed", "isOverrideWindowingModeAllowed"})
            method(task, name);
        method(task, "onRequestedOverrideConfigurationChanged", Configuration.class);
        var compat = field(activity, "mAppCompatController").getType();
        var policy = method(compat, "getSizeCompatModePolicy").getReturnType();
        method(policy, "getAppCompatDisplayInsets");
        method(policy, "clearSizeCompatMode");
        field(method(policy, "getAppCompatDisplayInsets").getReturnType(), "mIsFloating");

        var windowConfig = Class.forName("android.app.WindowConfiguration", false, loader);
        method(windowConfig, "setActivityType", int.class);
        method(windowConfig, "setAlwaysOnTop", int.class);
        method(windowConfig, "getWindowingMode");
        method(windowConfig, "getBounds");
        field(windowConfig, "mAlwaysOnTop");
        field(Configuration.class, "windowConfiguration");
        method(SurfaceControl.Transaction.class, "setScale", SurfaceControl.class, float.class, float.class);
        method(SurfaceControl.Transaction.class, "setPosition", SurfaceControl.class, float.class, float.class);
        method(SurfaceControl.Transaction.class, "setWindowCrop", SurfaceControl.class, int.class, int.class);
        method(SurfaceControl.Transaction.class, "setCornerRadius", SurfaceControl.class, float.class);
        method(SurfaceControl.Transaction.class, "setCrop", SurfaceControl.class, Rect.class);
        for (var name : new String[]{"mContext", "mRoot", "mGlobalLock", "mAtmService"}) field(wms, name);
        for (var name : new String[]{"mTaskId", "mUserId", "realActivity"}) field(task, name);
        for (var name : new String[]{"mSurfaceControl", "mSurfaceAnimator", "mTransitionController"}) field(wc, name);
        method(field(wc, "mSurfaceAnimator").getType(), "hasLeash");
        method(field(wc, "mTransitionController").getType(), "inTransition", wc);
        // inPlayingTransition is optional; when absent, playingTransition stays null and
        // presentationLeashed() falls back to animating().
        try {
            playingTransition = method(field(wc, "mTransitionController").getType(), "inPlayingTransition", wc);
        } catch (ReflectiveOperationException ignored) {
        }
        // The freezer field and its hasLeash method are kept as a pair: if either lookup fails,
        // both are reset to null.
        try {
            surfaceFreezer = field(wc, "mSurfaceFreezer");
            freezerLeash = method(surfaceFreezer.getType(), "hasLeash");
        } catch (ReflectiveOperationException ignored) {
            surfaceFreezer = null;
            freezerLeash = null;
        }
        // Runs with this instance only partly built, so recentVisible, systemBars and the overlay
        // fields are still unassigned while it executes.
        TaskDecoration.preflight(this);
        recentVisible = method(Class.forName("com.android.server.wm.RecentTasks", false, loader),
                "isVisibleRecentTask", task);
        var win = Class.forName("com.android.server.wm.WindowState", false, loader);
        // Catches every Exception, including the type check's own throw, so any failure in this
        // group only disables overlay support instead of failing construction.
        try {
            var hiding = field(wms, "mHidingNonSystemOverlayWindows");
            var method = method(wms, "updateNonSystemOverlayWindowsVisibilityIfNeeded",
                    win, boolean.class);
            // The hiding field must hold a List and the update method must return void.
            if (!List.class.isAssignableFrom(hiding.getType()) || method.getReturnType() != void.class)
                throw new NoSuchMethodException("native overlay visibility signature");
            method(win, "getOwningUid");
            method(win, "getDisplayContent");
            method(win, "isVisible");
            overlayHidingWindows = hiding;
            overlayVisibilityChanged = method;
        } catch (Exception ignored) {
            overlayHidingWindows = null;
            overlayVisibilityChanged = null;
        }
        var insetsPolicy = Class.forName("com.android.server.wm.InsetsPolicy", false, loader);
        systemBars = method(insetsPolicy, "updateSystemBars", win, int.class, int.class, boolean.class);
        field(insetsPolicy, "mDisplayContent");
        method(win, "getTask");
        method(dc, "getDisplayPolicy");
        method(win, "getFrame");
        method(field(win, "mLastReportedConfiguration").getType(), "getMergedConfiguration");
        var displayPolicy = Class.forName("com.android.server.wm.DisplayPolicy", false, loader);
        field(displayPolicy, "mTopFullscreenOpaqueWindowState");
        var atm = field(wms, "mAtmService").getType();
        method(field(atm, "mTaskChangeNotificationController").getType(), "notifyTaskStackChanged");
        method(atm, "deferWindowLayout");
        method(atm, "continueWindowLayout");
        field(atm, "mSupportsMultiWindow");
        field(atm, "mSupportsFreeformWindowManagement");
    }

    /**
     * Answers from the cache first; on a miss it walks owner and its superclasses with
     * getDeclaredMethod, so private and inherited members are found, though interfaces are never
     * searched. If two threads race, putIfAbsent keeps the first stored Method and both callers
     * get it. A miss reports, for example, "com.android.server.wm.Task#setBounds[class
     * android.graphics.Rect]".
     */
    Method method(Class<?> owner, String name, Class<?>... values) throws Exception {
        // An empty varargs array is replaced by NO_TYPES so every zero-parameter key shares the
        // same array.
        var key = new MethodKey(owner, name, values.length == 0 ? NO_TYPES : values);
        var method = methods.get(key);
        if (method != null) return method;
        for (var current = owner; current != null; current = current.getSuperclass()) {
            try {
                method = current.getDeclaredMethod(name, values);
                method.setAccessible(true);
                // The stored key holds a clone of the caller's array, because keys compare arrays
                // by content and a caller later mutating its array would otherwise alter a key
                // already inside the map.
                var raced = methods.putIfAbsent(new MethodKey(owner, name,
                        key.args() == NO_TYPES ? NO_TYPES : values.clone()), method);
                return raced == null ? method : raced;
            }
            catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(owner.getName() + "#" + name + Arrays.toString(values));
    }

    /**
     * Same cache-then-superclass search and race handling as method(), using getDeclaredField;
     * FieldKey holds no array, so the lookup key is stored as is.
     */
    Field field(Class<?> owner, String name) throws Exception {
        var key = new FieldKey(owner, name);
        var field = fields.get(key);
        if (field != null) return field;
        for (var current = owner; current != null; current = current.getSuperclass()) {
            try {
                field = current.getDeclaredField(name);
                field.setAccessible(true);
                var raced = fields.putIfAbsent(key, field);
                return raced == null ? field : raced;
            }
            catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(owner.getName() + "#" + name);
    }

    /**
     * Resolves against the target's runtime class and walks up from it, so a field declared on a
     * superclass is still found; a null target throws NullPointerException.
     */
    Object field(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /**
     * Zero-argument calls only; the runtime class is the lookup owner, so handles are cached per
     * concrete class.
     */
    Object call(Object target, String name) throws Exception {
        return method(target.getClass(), name, NO_TYPES).invoke(target, NO_ARGS);
    }

    /**
     * types must match the declared parameter types exactly, primitives included, such as
     * float.class; invoke unboxes values to fit them.
     */
    Object call(Object target, String name, Class<?>[] types, Object... values) throws Exception {
        return method(target.getClass(), name, types).invoke(target, values);
    }

    /**
     * The cast unboxes the result, so a method returning null or a non-boolean throws here.
     */
    boolean bool(Object target, String name) throws Exception {
        return (boolean) call(target, name);
    }

    int integer(Object target, String name) throws Exception {
        return (int) call(target, name);
    }

    /**
     * request true reads the requested override configuration, false the resolved configuration.
     */
    Configuration config(Object container, boolean request) throws Exception {
        return (Configuration) call(container,
                request ? "getRequestedOverrideConfiguration" : "getConfiguration");
    }

    Object windowConfig(Object container, boolean request) throws Exception {
        return field(config(container, request), "windowConfiguration");
    }

    /**
     * Unlike presentation() and opacity(), which skip quietly, this throws when the surface field
     * is missing, not a SurfaceControl, or invalid. The same scale factor is applied to both axes.
     */
    void transform(Object task, float scale, float x, float y) throws Exception {
        var leash = field(task, "mSurfaceControl");
        if (!(leash instanceof SurfaceControl surface) || !surface.isValid())
            throw new IllegalStateException("surface unavailable");
        var transaction = (SurfaceControl.Transaction) transaction(task);
        transaction.setScale(surface, scale, scale);
        transaction.setPosition(surface, x, y);
    }

    /**
     * True only between beginFrame() and endFrame().
     */
    boolean inFrame() {
        return frameTransaction != null;
    }

    /**
     * Frames cannot nest: a second beginFrame() before endFrame() throws, so each call must be
     * paired with endFrame().
     */
    void beginFrame() {
        if (frameTransaction != null) throw new IllegalStateException("nested surface frame");
        if (renderTransaction == null) renderTransaction = new SurfaceControl.Transaction();
        frameTransaction = renderTransaction;
    }

    Object transaction(Object task) throws Exception {
        return frameTransaction != null ? frameTransaction : call(task, "getPendingTransaction");
    }

    /**
     * Clears the frame field before anything else, so inFrame() is false afterwards even if apply
     * throws. With apply false the transaction is closed unapplied and discarded; with apply true
     * it is applied and kept for the next frame, unless apply throws, in which case it is closed,
     * discarded and the exception rethrown. Called outside a frame, it does nothing.
     */
    void endFrame(boolean apply) {
        var transaction = frameTransaction;
        frameTransaction = null;
        if (transaction == null) return;
        if (!apply) {
            transaction.close();
            renderTransaction = null;
            return;
        }
        try {
            transaction.apply();
        } catch (RuntimeException exception) {
            transaction.close();
            renderTransaction = null;
            throw exception;
        }
    }

    /**
     * A task counts as animating when its surface animator holds a leash or its transition
     * controller reports it in a transition; the controller is not consulted when the leash check
     * already succeeds.
     */
    boolean animating(Object task) throws Exception {
        return bool(field(task, "mSurfaceAnimator"), "hasLeash") || (boolean) call(
                field(task, "mTransitionController"), "inTransition",
                new Class<?>[]{wc}, task);
    }

    /**
     * With restore true, false is passed without checking animation; the relative display rotation
     * is read in both cases and the decision is left to WindowPolicy.entryBusy.
     */
    boolean entryBusy(Object task, boolean restore) throws Exception {
        return WindowPolicy.entryBusy(!restore && animating(task),
                integer(task, "getRelativeDisplayRotation"));
    }

    /**
     * Checks three sources in order: the animator leash, the surface freezer leash when both
     * freezer handles resolved, then the playing transition, or animating() when
     * inPlayingTransition is absent.
     */
    boolean presentationLeashed(Object task) throws Exception {
        return bool(field(task, "mSurfaceAnimator"), "hasLeash") || (surfaceFreezer != null &&
                freezerLeash != null && (boolean) freezerLeash.invoke(surfaceFreezer.get(task))) ||
                (playingTransition != null ? (boolean) playingTransition.invoke(
                        field(task, "mTransitionController"), task) : animating(task));
    }

    /**
     * Writes into the caller's transaction, not the frame transaction. Position is made relative
     * to the stable rect: placement (300, 200) with stable.left 40 and stable.top 80 gives (260,
     * 120). alpha becomes the surface alpha, and a missing or invalid surface is skipped silently.
     */
    void presentation(Object task, SurfaceControl.Transaction transaction,
                      Geometry.Placement placement, Rect stable, Rect crop,
                      float radius, float alpha) throws Exception {
        var surface = (SurfaceControl) field(task, "mSurfaceControl");
        if (surface == null || !surface.isValid()) return;
        transaction.setScale(surface, placement.scale(), placement.scale());
        transaction.setPosition(surface, placement.x() - stable.left,
                placement.y() - stable.top);
        transaction.setCrop(surface, crop);
        // Corner radius goes through call() with explicit parameter types, resolved on the
        // transaction's runtime class.
        call(transaction, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class},
                surface, radius);
        transaction.setAlpha(surface, alpha);
    }

    /**
     * Alpha goes into the current frame transaction, or the task's pending transaction outside a
     * frame; a missing or invalid surface is skipped.
     */
    void opacity(Object task, float value) throws Exception {
        var surface = (SurfaceControl) field(task, "mSurfaceControl");
        if (surface == null || !surface.isValid()) return;
        ((SurfaceControl.Transaction) transaction(task)).setAlpha(surface, value);
    }

    /**
     * Crops by window size through setWindowCrop, with both calls resolved reflectively; unlike
     * opacity(), the surface is not checked before the calls.
     */
    void style(Object task, int width, int height, float radius) throws Exception {
        var surface = field(task, "mSurfaceControl");
        var transaction = transaction(task);
        call(transaction, "setWindowCrop", new Class<?>[]{SurfaceControl.class, int.class, int.class},
                surface, width, height);
        call(transaction, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class},
                surface, radius);
    }

    /**
     * Crops to a rectangle through setCrop instead of a width and height.
     */
    void style(Object task, Rect crop, float radius) throws Exception {
        var surface = field(task, "mSurfaceControl");
        var transaction = (SurfaceControl.Transaction) transaction(task);
        transaction.setCrop((SurfaceControl) surface, crop);
        call(transaction, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class},
                surface, radius);
    }

    /**
     * Unwraps nested InvocationTargetException layers down to the underlying cause, so a
     * reflective call failing with IllegalStateException("surface unavailable") reports
     * "IllegalStateException: surface unavailable", and a null message reports only the simple
     * class name. An InvocationTargetException with no cause stops the loop and is reported
     * itself.
     */
    static String reason(Throwable failure) {
        while (failure instanceof InvocationTargetException && failure.getCause() != null)
            failure = failure.getCause();
        var message = failure.getMessage();
        return failure.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * owner is compared by identity, since a class loaded by one loader is a single object; the
     * hash mixes owner, name and array contents consistently with equals.
     */
    private record MethodKey(Class<?> owner, String name, Class<?>[] args) {
        // Parameter types are compared by content so cache lookups hit
        @Override
        public boolean equals(Object o) {
            return o instanceof MethodKey k && k.owner == owner && k.name.equals(name)
                    && Arrays.equals(k.args, args);
        }

        @Override
        public int hashCode() {
            return (owner.hashCode() * 31 + name.hashCode()) * 31 + Arrays.hashCode(args);
        }
    }

    /**
     * Default record equality is enough here, as a Class and a String both compare correctly
     * without overrides.
     */
    private record FieldKey(Class<?> owner, String name) {
    }
}
