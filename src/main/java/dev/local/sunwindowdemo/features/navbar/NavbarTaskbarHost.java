/*
 * Hooks the launcher's taskbar through reflection so that, when settings enable it, the
 * navigation-bar inset provider is resized to immersive insets and the taskbar background
 * drawables are clipped away on the default display. install resolves the private fields and
 * methods, hooks the provider setter, both background draw methods and application creation, then
 * attaches the handle host and swipe panel. connect runs once in the launcher process on the main
 * thread and starts a reader thread; that thread loads settings from a content provider and posts
 * them to applySettings on the main thread. Controllers are collected weakly as the setter fires.
 * SysUI flags, transient-bar broadcasts, activity visibility and native swipes all end in
 * redrawHandle.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import dev.local.sunwindowdemo.core.LauncherTargets;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public final class NavbarTaskbarHost {
    /**
     * This bit is masked out of VISUAL_BLOCKS so that a hidden navigation bar never counts as a
     * block, because showRestingHandle treats it as a reason to show the handle.
     */
    private static final long NAV_BAR_HIDDEN = 2;
    // SysUI state bits that keep the landscape handle from being drawn.
    private static final long VISUAL_BLOCKS = 0x48240b4fL & ~NAV_BAR_HIDDEN;
    /**
     * Set in connect only when a handle host exists, and read by the static onNativeSwipe. It is
     * volatile because that entry point may be called from any thread.
     */
    private static volatile NavbarTaskbarHost connectedHost;
    private final Field context;
    private final Field destroyed;
    private final Field dragLayer;
    private final Field windowManager;
    private final Field windowLayout;
    private final Field renderer;
    private final Field ownerControllers;
    private final Field navButtons;
    private final Field transitions;
    private final Field background;
    private final Method gestureNav;
    private final Method refreshInsets;
    private final Method providerType;
    private final Method setInsetsSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insets controllers seen by onProvider. The keys are weak, so a discarded taskbar drops out
     * without being removed explicitly.
     */
    private final Set<Object> controllers =
            Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    /**
     * Drag layers that already carry the layout and attach listeners, so each layer is registered
     * once even though onProvider fires repeatedly.
     */
    private final Set<View> observedLayers =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Maps each renderer and bar background drawable to its owner, so the draw hook can decide per
     * drawable whether to hide it. The owner is held weakly so that the entry's value does not
     * keep the owner, and through it the key, reachable.
     */
    private final Map<Object, WeakReference<Object>> backgrounds = new WeakHashMap<>();
    /**
     * These runnables are kept as fields so the same instance can be handed to removeCallbacks to
     * cancel a pending post.
     */
    private final Runnable dimAfterTransient = () -> updateTransientNavigation(false);
    /**
     * Reads activeSwipe when it runs, so the expiry always ends whichever gesture is current at
     * that moment.
     */
    private final Runnable expireSwipe = () -> updateSwipe(this.activeSwipe, false, false);
    private final Runnable reload = this::readSettings;
    private final Runnable refresh = this::refreshControllers;
    private XposedModule module;
    private NavbarTaskbarHandleHost handleHost;
    private Application application;
    private Handler reader;
    private boolean observing;
    private NavbarStore.HandleSize handleSize = NavbarStore.DEFAULT_SIZE;
    private NavbarStore.HandleOpacity handleOpacity = NavbarStore.DEFAULT_OPACITY;
    private Object activeSwipe;
    private boolean transientNavigation;
    private boolean bottomStyle;
    private boolean launcherVisible;
    private boolean launcherReached;
    /**
     * Holds only the VISUAL_BLOCKS and NAV_BAR_HIDDEN bits from the last SysUI update on the
     * default display.
     */
    private long visualFlags;
    private NavbarTaskbarSwipe swipePanel;
    /**
     * Stays false until the first applySettings, so eligible and bottomStyle report false before
     * settings are loaded.
     */
    private boolean enabled;

    /**
     * Walks a chain of types: from the controller's context field to the owner type, then from the
     * owner to its drag layer and that layer's renderer, and from the owner's controllers to the
     * navbar buttons, their transitions and the superclass's bar background. Any missing name
     * throws, and install then returns null. The provider methods come from getMethod, so they
     * must be public.
     */
    NavbarTaskbarHost(Class<?> controller, Class<?> provider)
            throws ReflectiveOperationException {
        context = field(controller, "context");
        Class<?> owner = context.getType();
        destroyed = field(owner, "mIsDestroyed");
        dragLayer = field(owner, "mDragLayer");
        windowManager = field(owner, "mWindowManager");
        windowLayout = field(owner, "mWindowLayoutParams");
        renderer = field(dragLayer.getType(), "mBackgroundRenderer");
        ownerControllers = field(owner, "mControllers");
        navButtons = field(ownerControllers.getType(), "navbarButtonsViewController");
        transitions = field(navButtons.getType(), "mTaskbarTransitions");
        background = field(transitions.getType().getSuperclass(), "mBarBackground");
        gestureNav = owner.getDeclaredMethod("isGestureNav");
        gestureNav.setAccessible(true);
        refreshInsets = controller.getDeclaredMethod(
                "onTaskbarOrBubblebarWindowHeightOrInsetsChanged");
        refreshInsets.setAccessible(true);
        providerType = provider.getMethod("getType");
        setInsetsSize = provider.getMethod("setInsetsSize", Insets.class);
    }

    /**
     * Hooks are collected in a list as they are registered, so a failure at any later step can
     * remove all of them. The handle host, swipe panel and visual-flag watch are optional extras:
     * they are attached only after the core hooks succeed, and each one depends on the one before
     * it.
     */
    static NavbarTaskbarHost install(XposedModule module, ClassLoader loader) {
        ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Class<?> controller = Class.forName(
                    "com.android.launcher3.taskbar.TaskbarInsetsController", false, loader);
            Class<?> provider = Class.forName("android.view.InsetsFrameProvider", false, loader);
            NavbarTaskbarHost host = new NavbarTaskbarHost(controller, provider);
            host.module = module;
            NavbarRotationRecovery.install(module, loader);
            Method setter = providerSetter(controller, provider);
            setter.setAccessible(true);
            Method rendererDraw = host.renderer.getType().getDeclaredMethod("draw", Canvas.class);
            Method backgroundDraw = host.background.getType().getDeclaredMethod("draw", Canvas.class);
            Method dispatchDraw = host.dragLayer.getType().getDeclaredMethod(
                    "dispatchDraw", Canvas.class);
            dispatchDraw.setAccessible(true);
            // Both callers must be deoptimized; if either call returns false, install aborts. This
            // keeps the hooked methods they reach from being bypassed through compiled calls.
            if (!module.deoptimize(host.refreshInsets) || !module.deoptimize(dispatchDraw)) {
                throw new IllegalStateException("Taskbar native caller deoptimize failed");
            }
            // The setter takes either three or five parameters, and the last two are gravity and
            // rotation. With three parameters those are indexes 1 and 2; with five they are
            // indexes 3 and 4.
            int gravityArgument = setter.getParameterCount() - 2;
            hooks.add(module.hook(setter)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The original setter runs first, so onProvider can override the inset
                        // size the controller has just set.
                        Object result = chain.proceed();
                        host.onProvider(chain.getThisObject(), chain.getArg(0),
                                (Integer) chain.getArg(gravityArgument),
                                (Integer) chain.getArg(gravityArgument + 1));
                        return result;
                    }));
            for (Method draw : new Method[]{rendererDraw, backgroundDraw}) {
                hooks.add(module.hook(draw)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            // When the drawable should be hidden, the original draw still runs but
                            // against an empty clip, so its side effects are kept. restoreToCount
                            // undoes the clip even if the draw throws.
                            if (!host.hideBackground(chain.getThisObject())) {
                                return chain.proceed();
                            }
                            Canvas canvas = (Canvas) chain.getArg(0);
                            int save = canvas.save();
                            try {
                                // Empty clip: the background draws nothing.
                                canvas.clipRect(0, 0, 0, 0);
                                return chain.proceed();
                            } finally {
                                canvas.restoreToCount(save);
                            }
                        }));
            }
            // connect is called only after the application's own onCreate has finished. connect
            // itself ignores applications that are not the launcher.
            hooks.add(module.hook(Instrumentation.class.getDeclaredMethod(
                            "callApplicationOnCreate", Application.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        host.connect((Application) chain.getArg(0));
                        return result;
                    }));
            host.handleHost = NavbarTaskbarHandleHost.install(module, loader, host,
                    host.dragLayer.getType(), host.context.getType(),
                    host.ownerControllers.getType());
            if (host.handleHost != null) {
                host.swipePanel = NavbarTaskbarSwipe.install(module, loader, host);
                if (host.swipePanel != null) host.watchVisualFlags();
            }
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_READY hooks=" + hooks.size(), null);
            return host;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            for (XposedInterface.HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (RuntimeException ignored) {
                }
            }
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_INSTALL_FAILED", failure);
            return null;
        }
    }

    /**
     * Tries the three-argument form first and then the five-argument form. If neither exists, the
     * second NoSuchMethodException reaches the caller.
     */
    static Method providerSetter(Class<?> controller, Class<?> provider)
            throws NoSuchMethodException {
        try {
            return controller.getDeclaredMethod("setProviderInsets", provider,
                    int.class, int.class);
        } catch (NoSuchMethodException ignored) {
            return controller.getDeclaredMethod("setProviderInsets", provider,
                    int.class, int.class, int.class, int.class);
        }
    }

    private static Field field(Class<?> owner, String name)
            throws ReflectiveOperationException {
        Field result = owner.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    /**
     * Matches by window: it returns the owner whose drag layer shares the child's root view. It
     * returns null for a null child or when no owner matches.
     */
    Object ownerFor(View child) throws IllegalAccessException {
        if (child == null) return null;
        for (Object controller : controllers) {
            if (controller == null) continue;
            Object owner = context.get(controller);
            View layer = (View) dragLayer.get(owner);
            if (layer != null && layer.getRootView() == child.getRootView()) return owner;
        }
        return null;
    }

    /**
     * Compares by identity the value that insetsComputer holds on each owner's drag layer against
     * the given listener.
     */
    Object ownerForInsets(Object listener, Field insetsComputer)
            throws IllegalAccessException {
        for (Object controller : controllers) {
            if (controller == null) continue;
            Object owner = context.get(controller);
            Object layer = dragLayer.get(owner);
            if (layer != null && insetsComputer.get(layer) == listener) return owner;
        }
        return null;
    }

    View layer(Object owner) throws IllegalAccessException {
        return (View) dragLayer.get(owner);
    }

    Object nativeControllers(Object owner) throws IllegalAccessException {
        return ownerControllers.get(owner);
    }

    WindowManager.LayoutParams nativeParams(Object owner)
            throws IllegalAccessException {
        return (WindowManager.LayoutParams) windowLayout.get(owner);
    }

    WindowManager manager(Object owner) throws IllegalAccessException {
        return (WindowManager) windowManager.get(owner);
    }

    NavbarStore.HandleSize handleSize() {
        return handleSize;
    }

    NavbarStore.HandleOpacity handleOpacity() {
        return handleOpacity;
    }

    /**
     * True only when the feature is enabled and the bottom style setting is on.
     */
    boolean bottomStyle() {
        return enabled && bottomStyle;
    }

    boolean navigationHighlighted() {
        return transientNavigation || activeSwipe != null;
    }

    /**
     * Example: with visualFlags equal to NAV_BAR_HIDDEN alone, the AND with VISUAL_BLOCKS is 0
     * because that bit was masked out. The panel can then be drawn whenever bottom style is on and
     * the handle height is above zero.
     */
    boolean canDrawLandscapePanel() {
        return bottomStyle() && handleSize.heightDp() > 0
                && (visualFlags & VISUAL_BLOCKS) == 0;
    }

    /**
     * The handle is suppressed during a swipe, while any launcher activity is started, and after a
     * swipe that reached the launcher until the launcher becomes invisible.
     */
    boolean suppressLandscapeHandle() {
        return activeSwipe != null || launcherVisible || launcherReached;
    }

    boolean wantsRestingHandle() {
        return !suppressLandscapeHandle() && canDrawLandscapePanel()
                && showRestingHandle(visualFlags, transientNavigation);
    }

    /**
     * Examples: flags 2 with no transient bars gives true, flags 0 with no transient bars gives
     * false, and flags 0 with transient bars gives true. Any block bit gives false.
     */
    static boolean showRestingHandle(long flags, boolean transientNavigation) {
        return (flags & VISUAL_BLOCKS) == 0
                && ((flags & NAV_BAR_HIDDEN) != 0 || transientNavigation);
    }

    /**
     * Usable only after connect has created the reader handler. Commands run on the config reader
     * thread.
     */
    Executor samplingExecutor() {
        return command -> reader.post(command);
    }

    /**
     * The method must return void, otherwise it is treated as absent. Failure here is logged and
     * not fatal; the handle then keeps the initial zero flags.
     */
    private void watchVisualFlags() {
        try {
            Method update = context.getType().getDeclaredMethod(
                    "updateSysuiStateFlags", long.class, boolean.class);
            if (update.getReturnType() != void.class) {
                throw new NoSuchMethodException("Taskbar SysUI flags");
            }
            module.hook(update)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Display display = ((Context) chain.getThisObject()).getDisplay();
                        // Updates are accepted only on the main thread and for the default
                        // display. A redraw happens only when the masked bits change, so unrelated
                        // flag changes cost nothing.
                        if (Looper.myLooper() == Looper.getMainLooper()
                                && display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                            long flags = ((long) chain.getArg(0)) & (VISUAL_BLOCKS | NAV_BAR_HIDDEN);
                            if (flags != visualFlags) {
                                visualFlags = flags;
                                redrawHandle();
                            }
                        }
                        return result;
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_VISUAL_STATE_UNAVAILABLE", failure);
        }
    }

    /**
     * Returns the first controller's owner whose handle host reports a landscape swipe handle,
     * paired with that owner's window manager. Returns null when no owner has one.
     */
    SwipeSource handleForSwipe() throws ReflectiveOperationException {
        for (Object controller : controllers) {
            Object owner = context.get(controller);
            View handle = handleHost.landscapeSwipeHandle(owner);
            if (handle != null) return new SwipeSource(handle, manager(owner));
        }
        return null;
    }

    void setSwipeHandleReplaced(View view, boolean replaced) {
        handleHost.setSwipeHandleReplaced(view, replaced);
    }

    /**
     * Ignored until connect has set connectedHost. Calls made from other threads are moved to the
     * main thread, where all swipe state is kept.
     */
    public static void onNativeSwipe(Object gesture, boolean started, boolean toLauncher) {
        NavbarTaskbarHost host = connectedHost;
        if (host == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            host.updateSwipe(gesture, started, toLauncher);
        } else {
            host.main.post(() -> host.updateSwipe(gesture, started, toLauncher));
        }
    }

    /**
     * Because enabled comes first, a disabled host never reaches the reflective reads. An owner
     * also qualifies only when it is not destroyed, uses gesture navigation and sits on the
     * default display.
     */
    boolean eligible(Object owner) throws ReflectiveOperationException {
        return enabled && !destroyed.getBoolean(owner)
                && (Boolean) gestureNav.invoke(owner)
                && ((Context) owner).getDisplay() != null
                && ((Context) owner).getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY;
    }

    /**
     * Runs only on the main thread. A destroyed owner's controller is dropped and nothing is
     * overridden. The inset size is replaced only for navigationBars providers of eligible owners,
     * using the display, rotation and gravity the setter received.
     */
    void onProvider(Object controller, Object provider, int gravity, int rotation)
            throws ReflectiveOperationException {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        Object owner = context.get(controller);
        if (destroyed.getBoolean(owner)) {
            controllers.remove(controller);
            return;
        }
        // A newly seen controller triggers a resting-handle sync. It is posted so that it runs
        // after the current setter call has returned.
        if (controllers.add(controller)) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_SEEN", null);
            if (swipePanel != null) main.post(swipePanel::syncResting);
        }
        View layer = (View) dragLayer.get(owner);
        // Any change in the layer's layout or window attachment asks the swipe panel to
        // resynchronize.
        if (layer != null && swipePanel != null && observedLayers.add(layer)) {
            layer.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) ->
                    swipePanel.requestSync());
            layer.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    swipePanel.requestSync();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    swipePanel.requestSync();
                }
            });
        }
        // Both background drawables are recorded again on every call. Repeated puts are harmless
        // and keep the map in step if a drawable is replaced.
        if (layer != null) {
            backgrounds.put(renderer.get(layer), new WeakReference<>(owner));
        }
        Object buttons = navButtons.get(ownerControllers.get(owner));
        Object barTransitions = buttons == null ? null : transitions.get(buttons);
        if (barTransitions != null) {
            backgrounds.put(background.get(barTransitions), new WeakReference<>(owner));
        }
        if (eligible(owner)
                && (Integer) providerType.invoke(provider)
                == WindowInsets.Type.navigationBars()) {
            setInsetsSize.invoke(provider, NavbarHost.immersiveNavigationInsets(
                    ((Context) owner).getDisplay(), rotation, gravity));
        }
    }

    /**
     * Returns false off the main thread, for unknown drawables, and once the owner has been
     * collected.
     */
    boolean hideBackground(Object drawable) throws ReflectiveOperationException {
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        WeakReference<Object> reference = backgrounds.get(drawable);
        Object owner = reference == null ? null : reference.get();
        return owner != null && eligible(owner);
    }

    /**
     * Only the launcher package is handled, and calls from other threads are moved to the main
     * thread. The application guard means only the first launcher application connects. A failure
     * to register the transient receiver is logged and does not stop the connection.
     */
    void connect(Application app) {
        if (!LauncherTargets.isLauncher(app.getPackageName())) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> connect(app));
            return;
        }
        if (application != null) return;
        application = app;
        if (swipePanel != null) swipePanel.connect(app);
        if (handleHost != null) {
            connectedHost = this;
            watchLauncherVisibility(app);
            NavbarHost.watchWakeAndUnlock(app, main, this::redrawHandle, module);
            try {
                registerTransientReceiver(app);
            } catch (RuntimeException failure) {
                NavbarHost.log(module, "IMMERSIVE_TASKBAR_TRANSIENT_RECEIVER_UNAVAILABLE", failure);
            }
        }
        // The reader thread must exist before the first reload is posted, because readSettings
        // posts all later reloads through reader.
        HandlerThread thread = new HandlerThread("NativeTaskbarConfig");
        thread.start();
        reader = new Handler(thread.getLooper());
        NavbarHost.log(module, "IMMERSIVE_TASKBAR_CONNECTED", null);
        reader.post(reload);
    }

    /**
     * Tracks the launcher activities between start and stop. A start marks the launcher visible at
     * once. A stop recomputes only after a post, reading the set when the task runs, so an
     * activity started before then keeps the launcher counted as visible. Destroy only removes the
     * activity from the set.
     */
    private void watchLauncherVisibility(Application app) {
        Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                started.add(activity);
                updateLauncherVisibility(true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                started.remove(activity);
                main.post(() -> updateLauncherVisibility(!started.isEmpty()));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                started.remove(activity);
            }
        });
    }

    /**
     * While a swipe is active, launcherReached is kept so that the end of the swipe in updateSwipe
     * decides it. It is cleared here only when the launcher is hidden and no swipe is active.
     */
    void updateLauncherVisibility(boolean visible) {
        launcherVisible = visible;
        if (!visible && activeSwipe == null) launcherReached = false;
        redrawHandle();
    }

    /**
     * The receiver is exported, and the broadcast is ignored when the SystemUI package cannot be
     * found. showing=true highlights the navigation and dims it after 5000 ms unless another
     * broadcast arrives first. showing=false clears it at once. Any pending dim is cancelled in
     * both cases.
     */
    private void registerTransientReceiver(Application app) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!"dev.nativecomplements.module.navbar.TRANSIENT_BARS".equals(intent.getAction())) return;
                int systemUi;
                try {
                    systemUi = app.getPackageManager()
                            .getApplicationInfo("com.android.systemui", 0).uid;
                } catch (PackageManager.NameNotFoundException failure) {
                    return;
                }
                // Only SystemUI may report transient bars.
                if (getSentFromUid() != systemUi) return;
                boolean showing = intent.getBooleanExtra("showing", false);
                main.removeCallbacks(dimAfterTransient);
                updateTransientNavigation(showing);
                if (showing) {
                    main.postDelayed(dimAfterTransient, 5000L);
                }
            }
        }, new IntentFilter("dev.nativecomplements.module.navbar.TRANSIENT_BARS"), Context.RECEIVER_EXPORTED);
    }

    /**
     * Skips unchanged values, so repeated broadcasts do not cause redraws.
     */
    private void updateTransientNavigation(boolean showing) {
        if (transientNavigation == showing) return;
        transientNavigation = showing;
        redrawHandle();
    }

    /**
     * A start is ignored unless bottom style is on and the handle height is nonzero. An end is
     * ignored unless it carries the active gesture object. Example: start sets
     * launcherReached=false and activeSwipe=gesture, and schedules expiry in 15000 ms. An end with
     * toLauncher sets launcherReached=true, clears transient bars and nulls activeSwipe.
     */
    private void updateSwipe(Object gesture, boolean started, boolean toLauncher) {
        if (started ? !bottomStyle() || handleSize.heightDp() == 0
                : activeSwipe != gesture) return;
        if (started) launcherReached = false;
        if (toLauncher) {
            launcherReached = true;
            transientNavigation = false;
        } else if (!started && !launcherVisible) {
            launcherReached = false;
        }
        main.removeCallbacks(expireSwipe);
        activeSwipe = started ? gesture : null;
        if (started) {
            main.postDelayed(expireSwipe, 15000L);
        }
        redrawHandle();
    }

    /**
     * Owners are invalidated only in bottom style, but the swipe panel is always resynchronized.
     */
    private void redrawHandle() {
        if (bottomStyle()) invalidateHandle();
        if (swipePanel != null) swipePanel.syncResting();
    }

    /**
     * Iterates a copy so changes to the weak set during redraws cannot disturb the loop. A failure
     * for one owner is logged and the other owners are still redrawn.
     */
    private void invalidateHandle() {
        if (handleHost == null) return;
        for (Object controller : new ArrayList<>(controllers)) {
            if (controller == null) continue;
            try {
                Object owner = context.get(controller);
                if (eligible(owner)) handleHost.redraw(owner);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                NavbarHost.log(module, "IMMERSIVE_TASKBAR_TRANSIENT_REDRAW_FAILED", failure);
            }
        }
    }

    /**
     * Runs on the reader thread and first cancels duplicate queued reloads. The content observer
     * is registered once and delivers on the reader thread, so bursts of changes collapse into one
     * read. On any failure the defaults, with the feature disabled, are still applied and a retry
     * follows in 5000 ms.
     */
    private void readSettings() {
        reader.removeCallbacks(reload);
        boolean next = false;
        boolean nextBottomStyle = false;
        NavbarStore.HandleSize nextSize = NavbarStore.DEFAULT_SIZE;
        NavbarStore.HandleOpacity nextOpacity = NavbarStore.DEFAULT_OPACITY;
        try {
            if (!observing) {
                application.getContentResolver().registerContentObserver(
                        NavbarProvider.URI, false, new ContentObserver(reader) {
                            @Override
                            public void onChange(boolean selfChange) {
                                reader.removeCallbacks(reload);
                                reader.post(reload);
                            }
                        });
                observing = true;
            }
            Bundle settings = application.getContentResolver()
                    .call(NavbarProvider.URI, "system", null, null);
            // A null bundle is treated like a provider failure, so it leads to the defaults and a
            // retry.
            if (settings == null) throw new IllegalStateException("No taskbar settings");
            next = settings.getBoolean("enabled", false);
            nextBottomStyle = settings.getBoolean("bottom_style", false);
            nextSize = NavbarStore.handleSize(settings);
            nextOpacity = NavbarStore.handleOpacity(settings);
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_CONFIG enabled=" + next, null);
        } catch (RuntimeException failure) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_CONFIG_UNAVAILABLE", failure);
            reader.postDelayed(reload, 5000L);
        }
        // Copies into final locals so the lambda can capture them.
        boolean desired = next;
        boolean style = nextBottomStyle;
        NavbarStore.HandleSize size = nextSize;
        NavbarStore.HandleOpacity opacity = nextOpacity;
        main.post(() -> applySettings(desired, style, size, opacity));
    }

    /**
     * Must run on the main thread and does nothing when every value is unchanged. Turning the
     * feature off, leaving bottom style, or setting the height to zero cancels any active swipe
     * and dismisses the panel. Example: enabled stays true and style changes from false to true,
     * so layoutChanged is false and only the handles are repainted.
     */
    void applySettings(boolean desired, boolean style, NavbarStore.HandleSize size,
            NavbarStore.HandleOpacity opacity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Taskbar requires main thread");
        }
        if (enabled == desired && bottomStyle == style && handleSize.equals(size)
                && handleOpacity.equals(opacity)) return;
        boolean layoutChanged = enabled != desired;
        handleSize = size;
        handleOpacity = opacity;
        enabled = desired;
        bottomStyle = style;
        if (!bottomStyle() || size.heightDp() == 0) {
            launcherReached = false;
            main.removeCallbacks(expireSwipe);
            activeSwipe = null;
            if (swipePanel != null) swipePanel.dismiss();
        }
        if (layoutChanged) refreshControllers();
        else invalidateHandle();
        if (swipePanel != null) swipePanel.syncResting();
    }

    /**
     * Starts by cancelling any queued retry so retries do not pile up. Destroyed owners are
     * dropped, and owners off the default display are skipped. The rest get their insets
     * recomputed, their layout params reapplied while attached, their handle refreshed and their
     * layer invalidated. Any failure schedules another full pass after 5000 ms.
     */
    private void refreshControllers() {
        main.removeCallbacks(refresh);
        int updated = 0;
        boolean retry = false;
        for (Object controller : new ArrayList<>(controllers)) {
            try {
                Object owner = context.get(controller);
                if (destroyed.getBoolean(owner)) {
                    controllers.remove(controller);
                    continue;
                }
                if (((Context) owner).getDisplay() == null
                        || ((Context) owner).getDisplay().getDisplayId()
                        != Display.DEFAULT_DISPLAY) continue;
                refreshInsets.invoke(controller);
                View layer = (View) dragLayer.get(owner);
                if (layer.isAttachedToWindow()) {
                    ((WindowManager) windowManager.get(owner)).updateViewLayout(
                            layer.getRootView(),
                            (WindowManager.LayoutParams) windowLayout.get(owner));
                }
                if (handleHost != null) handleHost.refresh(owner);
                layer.invalidate();
                updated++;
            } catch (ReflectiveOperationException | RuntimeException failure) {
                retry = true;
                NavbarHost.log(module, "IMMERSIVE_TASKBAR_UPDATE_UNAVAILABLE", failure);
            }
        }
        // Invalidating every recorded background makes the draw hooks check hideBackground again
        // under the new enabled state.
        for (Object drawable : new ArrayList<>(backgrounds.keySet())) {
            if (drawable instanceof Drawable) ((Drawable) drawable).invalidateSelf();
        }
        NavbarHost.log(module, "IMMERSIVE_TASKBAR_REFRESH enabled=" + enabled
                + " updated=" + updated + " retry=" + retry, null);
        if (retry) main.postDelayed(refresh, 5000L);
    }

    /**
     * A landscape swipe handle paired with the window manager of the owner it belongs to.
     */
    record SwipeSource(View view, WindowManager manager) {
    }
}
