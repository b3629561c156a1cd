/*
 * In a bottom-bar style, the navigation bar's gestural home handle is redrawn as a rounded strip
 * flush with the bar's bottom edge, and the native handle's painting is clipped away. While an app
 * is immersive, a strip is also added to the bar's touchable region and the bar window is kept
 * non-slippery, so a swipe on the handle stays in the navigation window. install resolves every
 * member by reflection first, then installs hooks, and unhooks whatever it already installed if a
 * later step throws. The hooks ask NavbarHost for style, size, opacity, immersive state and bar
 * ownership, and NavbarHost calls back into ownsHandle, visibleHandle, redraw and refresh. Custom
 * handles live as BottomHandle drawables in each navigation view's overlay, and all hook work runs
 * only on the main looper.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Draws the gestural home handle flush with the bottom of the navigation bar and, while an app is
 * immersive, reserves a touch strip for it in the navigation window.
 */
final class NavbarHandleHost {
    /**
     * Package prefix that is joined with the relative SystemUI class names resolved below.
     */
    private static final String NAVIGATION = "com.android.systemui.navigationbar.";
    /**
     * Upper bound for the reserved touch strip; at density 2.75 it is round(44.0) = 44 px, and
     * touchDepth never returns more.
     */
    private static final int MAX_TOUCH_HEIGHT_DP = 16;
    // WindowManager.LayoutParams.FLAG_SLIPPERY.
    private static final int FLAG_SLIPPERY = 0x20000000;
    private static final int NAVIGATION_BAR_PANEL =
            WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL;

    /**
     * Used for hooking, deoptimizing and logging.
     */
    private final XposedModule module;
    /**
     * Exact class a home handle view must have; findHandle compares getClass() with it, so
     * subclasses are rejected.
     */
    private final Class<?> handleType;
    private final Field barView;
    private final Field currentView;
    private final Field imeVisible;
    private final Field transientShown;
    private final Field bottom;
    private final Field radius;
    private final Field handlePaint;
    private final Method overviewEnabled;
    private final Method updateSlippery;
    private final Field panel;
    private final Method panelExpanded;
    /**
     * One overlay drawable per navigation view, keyed weakly so a collected bar view drops its
     * entry; refresh removes entries so the next draw rebuilds them.
     */
    private final WeakHashMap<View, BottomHandle> bottomHandles = new WeakHashMap<>();
    /**
     * Set only when installSecondaryDraw passes every check; while null, secondaryHandle always
     * returns null.
     */
    private Field orientationHandle;
    /**
     * Lazily resolved resource id; 0 means unresolved or not found, so findHandle retries the
     * lookup on every call while it stays 0.
     */
    private int handleId;

    /**
     * Resolves every field and method, checking declared types, so any mismatch throws here and
     * install aborts before a single hook exists.
     */
    private NavbarHandleHost(XposedModule module, ClassLoader loader, Class<?> barType) throws ReflectiveOperationException {
        this.module = module;
        handleType = Class.forName(NAVIGATION + "gestural.NavigationHandle", false, loader);
        var barViewType = Class.forName(NAVIGATION + "views.NavigationBarView", false, loader);
        // mView is declared on the bar's superclass, not on barType itself.
        barView = field(barType.getSuperclass(), "mView", View.class);
        currentView = field(barViewType, "mCurrentView", View.class);
        imeVisible = field(barType, "mImeVisible", boolean.class);
        transientShown = field(barType, "mTransientShown", boolean.class);
        bottom = field(handleType, "mBottom", float.class);
        radius = field(handleType, "mRadius", float.class);
        handlePaint = field(handleType, "mPaint", Paint.class);
        overviewEnabled = barViewType.getDeclaredMethod("isOverviewEnabled");
        updateSlippery = barViewType.getDeclaredMethod("updateSlippery");
        panel = barViewType.getDeclaredField("mPanelExpansionInteractor");
        panel.setAccessible(true);
        // The interactor may declare either isFullyExpanded or isFullyExpanded$1; the first is
        // tried, then the second, and failure of both throws.
        Method panelExpanded;
        try {
            panelExpanded = panel.getType().getDeclaredMethod("isFullyExpanded");
        } catch (NoSuchMethodException ignored) {
            panelExpanded = panel.getType().getDeclaredMethod("isFullyExpanded$1");
        }
        this.panelExpanded = panelExpanded;
        this.panelExpanded.setAccessible(true);
        overviewEnabled.setAccessible(true);
        updateSlippery.setAccessible(true);
        // Return types are checked so the later casts to Boolean and plain invocations match what
        // the code expects.
        if (overviewEnabled.getReturnType() != boolean.class || this.panelExpanded.getReturnType() != boolean.class ||
            updateSlippery.getReturnType() != void.class) throw new NoSuchMethodException("Navigation input state");
    }

    /**
     * Returns the ready host, or null after rolling back any hooks installed when resolution or
     * hooking fails.
     */
    static NavbarHandleHost install(
        XposedModule module,
        ClassLoader loader,
        Class<?> barType,
        NavbarHost host
    ) {
        // Collects every hook installed so far so a later failure can undo them.
        var installed = new ArrayList<XposedInterface.HookHandle>();
        try {
            var handle = new NavbarHandleHost(module, loader, barType);
            // Resolve every required method before the first hook is installed.
            var regions = barType.getDeclaredMethod("getButtonLocations", boolean.class, boolean.class);
            var onDraw = handle.handleType.getDeclaredMethod("onDraw", Canvas.class);
            if (regions.getReturnType() != Region.class || onDraw.getReturnType() != void.class)
                throw new NoSuchMethodException("Nav handle return type");
            // The listener type is taken from the declared type of the bar's listener field, not
            // looked up by name.
            var touchListener = barType.getDeclaredField("mOnComputeInternalInsetsListener").getType();
            var touchRegions = touchListener.getDeclaredMethod("onComputeInternalInsets",
                Class.forName("android.view.ViewTreeObserver$InternalInsetsInfo", false, loader));
            // A false result from deoptimize counts as failure and aborts the install before any
            // hook is added.
            if (touchRegions.getReturnType() != void.class || !module.deoptimize(touchRegions))
                throw new IllegalStateException("Nav touch region caller");
            var setSlippery = handle.updateSlippery.getDeclaringClass()
                .getDeclaredMethod("setSlippery", boolean.class);
            if (setSlippery.getReturnType() != void.class || !module.deoptimize(handle.updateSlippery))
                throw new IllegalStateException("Nav gesture transfer caller");

            // While the handle owns a touch strip in an immersive app, keep the bar window non-slippery.
            installed.add(module.hook(setSlippery)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Only requests to turn slippery on are rewritten; a false request always
                    // passes through unchanged.
                    if (Looper.myLooper() == Looper.getMainLooper() &&
                        (Boolean) chain.getArg(0)) {
                        // Maps the bar view back to the bar object whose handle this host manages.
                        var owner = host.ownerOf((View) chain.getThisObject(), handle);
                        // Slippery is forced off only when the owner is immersive and touchHandle
                        // finds a handle eligible for a touch strip.
                        if (owner != null && host.immersive(owner) && handle.touchHandle(owner) != null)
                            return chain.proceed(new Object[]{false});
                    }
                    return chain.proceed();
                }));

            // Add the handle strip to the bar's touchable region while an app is immersive.
            installed.add(module.hook(regions)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The original region is computed first; the strip is added to it afterwards.
                    var region = (Region) chain.proceed();
                    var bar = chain.getThisObject();
                    // The strip is added only for calls with both boolean arguments false and only
                    // while the bar's app is immersive.
                    if (region != null && Looper.myLooper() == Looper.getMainLooper() &&
                        !(Boolean) chain.getArg(0) && !(Boolean) chain.getArg(1) && host.immersive(bar))
                        handle.reserveTouch(bar, region);
                    return region;
                }));

            // For a bottom bar, draw the custom handle in the bar overlay and clip the native one away.
            installed.add(module.hook(onDraw)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The hooked view is the native home handle.
                    var navigationView = (View) chain.getThisObject();
                    // Off the main thread or outside the bottom style, native drawing runs
                    // untouched.
                    if (Looper.myLooper() != Looper.getMainLooper() || !host.bottomStyle())
                        return chain.proceed();
                    // With secondary false, resolves the bar whose primary handle is this view.
                    var owner = host.handleOwner(navigationView, handle, false);
                    var view = owner == null ? null : handle.navigationView(owner);
                    // The root view's params are the window's params; only a window with bottom
                    // vertical gravity gets the custom handle.
                    Object params = view == null ? null : view.getRootView().getLayoutParams();
                    if (!(params instanceof WindowManager.LayoutParams layout) ||
                        (layout.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM)
                        return chain.proceed();
                    // A height of 0 skips the custom handle, yet the native one is still clipped
                    // below, so nothing is drawn.
                    if (host.handleSize().heightDp() > 0)
                        handle.drawInBar(view, navigationView, host.handleSize(),
                            handle.transientShown.getBoolean(owner), host.handleOpacity());
                    var canvas = (Canvas) chain.getArg(0);
                    // The native onDraw still runs but paints into an empty clip; restoreToCount
                    // in finally restores the canvas even if proceed throws.
                    int restore = canvas.save();
                    try {
                        canvas.clipRect(0, 0, 0, 0);
                        return chain.proceed();
                    } finally {
                        canvas.restoreToCount(restore);
                    }
                }));

            // Both groups are optional: they log their own failures and never make install return
            // null.
            handle.installRedrawHooks(barType, host);
            handle.installSecondaryDraw(barType, host);
            NavbarHost.log(module, "IMMERSIVE_HANDLE_READY", null);
            return handle;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            for (var hook : installed) {
                try {
                    hook.unhook();
                } catch (RuntimeException ignored) {
                    // Keep releasing the remaining hooks.
                }
            }
            NavbarHost.log(module, "IMMERSIVE_HANDLE_UNAVAILABLE", e);
            return null;
        }
    }

    /**
     * Hooks bar and view events so the custom handle is invalidated after orientation, window
     * state, transient or appearance changes.
     */
    private void installRedrawHooks(Class<?> bar, NavbarHost host) {
        var installed = new ArrayList<XposedInterface.HookHandle>();
        try {
            var reorient = currentView.getDeclaringClass().getDeclaredMethod("reorient");
            var windowState = bar.getDeclaredMethod("setWindowState", int.class, int.class, int.class);
            var show = bar.getDeclaredMethod("showTransient", int.class, int.class, boolean.class);
            var hide = bar.getDeclaredMethod("abortTransient", int.class, int.class);
            var loader = bar.getClassLoader();
            var appearance = Class.forName("com.android.internal.view.AppearanceRegion", false, loader);
            var letterbox = Class.forName("com.android.internal.statusbar.LetterboxDetails", false, loader);
            // Array parameter types are built from zero-length arrays because the element classes
            // exist only in the target's loader.
            var attributes = bar.getDeclaredMethod("onSystemBarAttributesChanged", int.class, int.class,
                Array.newInstance(appearance, 0).getClass(), boolean.class, int.class, int.class, String.class,
                Array.newInstance(letterbox, 0).getClass());
            // Every event must return void; each hook runs the original first and then redraws.
            for (var event : new Method[]{reorient, windowState, show, hide, attributes}) {
                if (event.getReturnType() != void.class) throw new NoSuchMethodException(event.getName());
                installed.add(module.hook(event)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        var result = chain.proceed();
                        // Bar events only trigger a redraw when their first argument is 0.
                        if (Looper.myLooper() != Looper.getMainLooper() || !host.bottomStyle() ||
                            event != reorient && (Integer) chain.getArg(0) != 0) return result;
                        // reorient is called on the navigation view, so its bar is found through
                        // ownerOf; the other events are called on the bar itself.
                        var owner = event == reorient
                            ? host.ownerOf((View) chain.getThisObject(), this) : chain.getThisObject();
                        // redraw invalidates without a layout pass or slippery update.
                        if (owner != null && host.immersive(owner)) redraw(owner);
                        return result;
                    }));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            for (var hook : installed) {
                try {
                    hook.unhook();
                } catch (RuntimeException ignored) {
                    // Keep releasing the remaining hooks.
                }
            }
            NavbarHost.log(module, "IMMERSIVE_HANDLE_REDRAW_UNAVAILABLE", e);
        }
    }

    /**
     * Hooks the quickswitch orientation handle so it is drawn at the screen edge in the custom
     * style.
     */
    private void installSecondaryDraw(Class<?> bar, NavbarHost host) {
        try {
            var secondary = bar.getDeclaredField("mOrientationHandle");
            var type = secondary.getType();
            // Both the exact class name and a subtype of handleType are required before the field
            // is used.
            if (!type.getName().equals(NAVIGATION + "gestural.QuickswitchOrientedNavHandle") ||
                !handleType.isAssignableFrom(type)) throw new NoSuchFieldException("Orientation handle");
            secondary.setAccessible(true);
            var delta = field(type, "mDeltaRotation", int.class);
            var bounds = type.getDeclaredMethod("computeHomeHandleBounds");
            var draw = type.getDeclaredMethod("onDraw", Canvas.class);
            if (bounds.getReturnType() != RectF.class || draw.getReturnType() != void.class)
                throw new NoSuchMethodException("Orientation handle drawing");
            bounds.setAccessible(true);
            // Assigned only after every check, and reset to null in the catch if hooking fails.
            orientationHandle = secondary;

            // Draw the quickswitch orientation handle at the screen edge in the same custom style.
            module.hook(draw)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The hooked view is the orientation handle; handleOwner with secondary true
                    // checks it against the bar's orientation handle field.
                    var orientation = (View) chain.getThisObject();
                    if (Looper.myLooper() != Looper.getMainLooper() || !host.bottomStyle() ||
                        host.handleOwner(orientation, this, true) == null)
                        return chain.proceed();
                    var params = orientation.getLayoutParams();
                    // Only panel-type windows get the custom drawing; other windows draw natively.
                    if (!(params instanceof WindowManager.LayoutParams layout) ||
                        layout.type != NAVIGATION_BAR_PANEL) return chain.proceed();
                    var size = host.handleSize();
                    // A height of 0 returns without calling the original, so nothing is drawn.
                    if (size.heightDp() <= 0) return null;
                    var homeBounds = (RectF) bounds.invoke(orientation);
                    // When drawSecondary cannot compute bounds it returns false and the native
                    // drawing runs instead.
                    return drawSecondary((Canvas) chain.getArg(0), orientation, homeBounds,
                        delta.getInt(orientation), size, host.handleOpacity()) ? null : chain.proceed();
                });
            NavbarHost.log(module, "IMMERSIVE_ORIENTED_HANDLE_READY", null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            orientationHandle = null;
            NavbarHost.log(module, "IMMERSIVE_ORIENTED_HANDLE_UNAVAILABLE", e);
        }
    }

    /**
     * Returns true when it painted, false when bounds or view size are empty so the caller falls
     * back to native drawing.
     */
    private boolean drawSecondary(
        Canvas canvas,
        View orientation,
        RectF bounds,
        int delta,
        NavbarStore.HandleSize size,
        NavbarStore.HandleOpacity opacity
    ) throws IllegalAccessException {
        if (bounds == null || bounds.isEmpty() || orientation.getWidth() <= 0 || orientation.getHeight() <= 0)
            return false;
        var display = new Point();
        orientation.getDisplay().getRealSize(display);
        // Length comes from the smaller display side, e.g. 1080 x 2400 at 30 percent gives
        // round(324.0) = 324 px; the flag passed is whether the display is landscape.
        float smaller = Math.min(display.x, display.y);
        float length = Math.round(smaller *
            size.widthPercent(display.x > display.y) / 100f);
        // Converts dp to pixels, e.g. 4 dp at density 2.75 gives 11 px.
        float height = Math.round(size.heightDp() *
            orientation.getResources().getDisplayMetrics().density);
        var oriented = new RectF();
        orientedBounds(oriented, bounds, orientation.getWidth(), orientation.getHeight(),
            length, height, delta);
        if (oriented.isEmpty()) return false;

        // Round only the corners that face away from the screen edge the handle sits on.
        boolean sideways = delta == Surface.ROTATION_90 || delta == Surface.ROTATION_270;
        // In either orientation thickness is the handle's short side and span its length, so
        // cap = min(thickness, span / 2), e.g. 11 and 324 give 11.
        float thickness = sideways ? oriented.width() : oriented.height();
        float span = sideways ? oriented.height() : oriented.width();
        float cap = Math.min(thickness, span / 2f);
        // Radii go top-left, top-right, bottom-right, bottom-left; at 90 the handle sits on the
        // left edge, at 270 on the right, otherwise on the bottom.
        var radii = delta == Surface.ROTATION_90 ?
            new float[]{0, 0, cap, cap, cap, cap, 0, 0} :
            delta == Surface.ROTATION_270 ?
                new float[]{cap, cap, 0, 0, 0, 0, cap, cap} :
                new float[]{cap, cap, cap, cap, 0, 0, 0, 0};
        var path = new Path();
        path.addRoundRect(oriented, radii, Path.Direction.CW);
        // Copies the native paint so scaling its alpha here never changes the handle's own paint.
        var paint = new Paint((Paint) handlePaint.get(orientation));
        // The opacity is always queried with both flags true.
        paint.setAlpha(Math.round(paint.getAlpha() * opacity.value(true, true)));
        canvas.drawPath(path, paint);
        return true;
    }

    /**
     * Centers a handle of the given length on the source bounds' center along the matching edge,
     * clamped inside the view; e.g. 1080 x 2400, length 324, thickness 11, rotation 0, centerX 540
     * gives left = max(0, min(756, 378)) = 378 and rect (378, 2389, 702, 2400).
     */
    static void orientedBounds(
        RectF target,
        RectF source,
        int screenWidth,
        int screenHeight,
        float paintedWidth,
        float paintedHeight,
        int delta
    ) {
        // Sideways rotations lay the length along the vertical axis; 90 puts the strip at x 0 and
        // 270 against the right edge.
        if (delta == Surface.ROTATION_90 || delta == Surface.ROTATION_270) {
            float spanHeight = Math.min(screenHeight, paintedWidth);
            float width = Math.min(screenWidth, paintedHeight);
            // Keeps the span inside the view even when the source center sits near an end.
            float top = Math.max(0, Math.min(screenHeight - spanHeight,
                source.centerY() - spanHeight / 2f));
            float left = delta == Surface.ROTATION_90 ? 0 : screenWidth - width;
            target.set(left, top, left + width, top + spanHeight);
            return;
        }

        float spanWidth = Math.min(screenWidth, paintedWidth);
        float height = Math.min(screenHeight, paintedHeight);
        float left = Math.max(0, Math.min(screenWidth - spanWidth,
            source.centerX() - spanWidth / 2f));
        target.set(left, screenHeight - height, left + spanWidth, screenHeight);
    }

    /**
     * True only when the display is on, root insets exist and the bar's primary or orientation
     * handle is exactly this view.
     */
    boolean ownsHandle(Object bar, View navigation, boolean secondary)
        throws ReflectiveOperationException {
        var display = navigation.getDisplay();
        if (display == null || navigation.getDisplay().getState() != Display.STATE_ON) return false;
        var insets = navigation.getRootWindowInsets();
        return insets != null &&
            (secondary ? secondaryHandle(bar) : findHandle(bar)) == navigation;
    }

    private View secondaryHandle(Object bar) throws IllegalAccessException {
        return orientationHandle == null ? null : (View) orientationHandle.get(bar);
    }

    /**
     * Reads the bar's mView, from which findHandle reads the current layout.
     */
    View navigationView(Object bar) throws IllegalAccessException {
        return (View) barView.get(bar);
    }

    /**
     * Follows bar to mView to mCurrentView, then finds the home_handle view and accepts it only if
     * its class is exactly handleType.
     */
    private View findHandle(Object bar) throws ReflectiveOperationException {
        var navigation = navigationView(bar);
        if (navigation == null) return null;
        var layout = (View) currentView.get(navigation);
        if (layout == null) return null;
        // The id is looked up in the SystemUI package and cached once it is nonzero.
        if (handleId == 0) handleId = layout.getResources()
            .getIdentifier("home_handle", "id", "com.android.systemui");
        var view = handleId == 0 ? null : layout.findViewById(handleId);
        return view != null && view.getClass() == handleType ? view : null;
    }

    /**
     * Returns null when the handle is detached, hidden, fully transparent, in an invisible window,
     * zero-sized, on a display that is not on, or while the IME is visible by the bar flag or by
     * root insets.
     */
    View visibleHandle(Object bar) throws ReflectiveOperationException {
        var handle = findHandle(bar);
        if (handle == null || !handle.isAttachedToWindow() || !handle.isShown() ||
            handle.getAlpha() <= 0 || handle.getWindowVisibility() != View.VISIBLE ||
            handle.getWidth() <= 0 || handle.getHeight() <= 0 ||
            handle.getDisplay() == null ||
            handle.getDisplay().getState() != Display.STATE_ON || imeVisible.getBoolean(bar)) return null;
        var insets = handle.getRootWindowInsets();
        return insets == null || insets.isVisible(WindowInsets.Type.ime()) ? null : handle;
    }

    /**
     * Adds to visibleHandle the need for portrait, overview enabled, a panel not fully expanded,
     * an unlocked keyguard, a handle bottom on the physical screen bottom and a positive touch
     * depth.
     */
    private View touchHandle(Object bar) throws ReflectiveOperationException {
        var handle = visibleHandle(bar);
        if (handle == null || handle.getResources().getConfiguration().orientation !=
            Configuration.ORIENTATION_PORTRAIT) return null;
        var navigation = navigationView(bar);
        var panelInteractor = panel.get(navigation);
        if (panelInteractor == null || !(Boolean) overviewEnabled.invoke(navigation) ||
            (Boolean) panelExpanded.invoke(panelInteractor)) return null;
        var manager = handle.getContext().getSystemService(KeyguardManager.class);
        if (manager == null || manager.isKeyguardLocked()) return null;

        var screen = new Point();
        handle.getDisplay().getRealSize(screen);
        var onScreen = new int[2];
        handle.getLocationOnScreen(onScreen);
        // E.g. on a 2400 px tall screen a handle at y 2334 with height 66 ends at 2400 and
        // qualifies.
        return onScreen[1] + handle.getHeight() != screen.y || touchDepth(handle) <= 0
            ? null : handle;
    }

    /**
     * Depth is the painted extent mBottom + 2 * mRadius rounded up, capped by the maximum; e.g.
     * 8.0 + 11.0 gives 19 px.
     */
    private int touchDepth(View handle) throws IllegalAccessException {
        int maximum = Math.round(MAX_TOUCH_HEIGHT_DP *
            handle.getResources().getDisplayMetrics().density);
        float painted = bottom.getFloat(handle) + 2f * radius.getFloat(handle);
        return Math.min(maximum, (int) Math.ceil(painted));
    }

    /**
     * Clears slippery in the given params only for bottom-gravity windows with an eligible handle;
     * applying the params is left to the caller.
     */
    void keepGestureInNavigationWindow(Object bar, WindowManager.LayoutParams gestures)
        throws ReflectiveOperationException {
        if ((gestures.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM ||
            touchHandle(bar) == null) return;
        gestures.flags &= ~FLAG_SLIPPERY;
    }

    /**
     * Skips while the bar window is still slippery, so the strip is reserved only once the window
     * has gone non-slippery.
     */
    private void reserveTouch(Object bar, Region touchRegion) throws ReflectiveOperationException {
        var handle = touchHandle(bar);
        if (handle == null) return;
        var params = handle.getRootView().getLayoutParams();
        if (!(params instanceof WindowManager.LayoutParams layout) ||
            (layout.flags & FLAG_SLIPPERY) != 0) return;
        var location = new int[2];
        handle.getLocationInWindow(location);
        reserveStrip(touchRegion, location[0], location[1], handle.getWidth(), handle.getHeight(),
            touchDepth(handle));
    }

    /**
     * Adds the bottom {@code depth} pixels of the handle's rectangle to the touch region.
     */
    static void reserveStrip(Region touchRegion, int left, int top, int width, int height, int depth) {
        // Empty sizes or a non-positive depth add nothing.
        if (width <= 0 || height <= 0 || depth <= 0) return;
        int bottom = top + height;
        // A depth larger than the height is clamped to it; e.g. top 0, height 66, depth 19 unions
        // rows 47 to 66 across the handle's width.
        touchRegion.op(left, bottom - Math.min(height, depth), left + width, bottom, Region.Op.UNION);
    }

    /**
     * Invalidates the handles and drops the overlay drawable without layout or slippery updates.
     */
    void redraw(Object bar) {
        refresh(bar, false);
    }

    /**
     * Also re-runs updateSlippery and requests layout when the navigation view is attached.
     */
    void refresh(Object bar) {
        refresh(bar, true);
    }

    private void refresh(Object bar, boolean requestLayout) {
        if (bar == null) return;
        try {
            var handle = findHandle(bar);
            if (handle != null) handle.invalidate();
            var secondary = secondaryHandle(bar);
            if (secondary != null) secondary.invalidate();
            var navigation = navigationView(bar);
            // With the drawable removed, the next hooked draw makes drawInBar create a fresh one.
            var drawn = bottomHandles.remove(navigation);
            if (drawn != null) navigation.getOverlay().remove(drawn);
            if (requestLayout && navigation != null && navigation.isAttachedToWindow()) {
                updateSlippery.invoke(navigation);
                navigation.requestLayout();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            NavbarHost.log(module, "IMMERSIVE_HANDLE_REFRESH_UNAVAILABLE", e);
        }
    }

    /**
     * Creates the overlay drawable once per navigation view, then updates its shape from the
     * display's smaller side, clamped to the navigation view's size.
     */
    private void drawInBar(
        View navigation,
        View handle,
        NavbarStore.HandleSize size,
        boolean highlighted,
        NavbarStore.HandleOpacity opacity
    ) throws IllegalAccessException {
        var drawn = bottomHandles.get(navigation);
        if (drawn == null) {
            drawn = new BottomHandle();
            bottomHandles.put(navigation, drawn);
            navigation.getOverlay().add(drawn);
        }
        var display = new Point();
        handle.getDisplay().getRealSize(display);
        float smaller = Math.min(display.x, display.y);
        float length = Math.min(navigation.getWidth(), Math.round(smaller *
            size.widthPercent(display.x > display.y) / 100f));
        float height = Math.min(navigation.getHeight(), Math.round(size.heightDp() *
            navigation.getResources().getDisplayMetrics().density));
        // Alpha depends on landscape and on whether the bar is transiently shown.
        float alpha = opacity.value(display.x > display.y, highlighted);
        drawn.update(navigation, handle, (Paint) handlePaint.get(handle), length, height, alpha);
    }

    /**
     * Requires the exact declared type, so a field of a subtype or supertype is rejected.
     */
    private static Field field(Class<?> type, String name, Class<?> contract)
        throws ReflectiveOperationException {
        var field = type.getDeclaredField(name);
        if (field.getType() != contract) throw new NoSuchFieldException(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Drawable covering the whole navigation view that paints the custom handle and checks the
     * native handle's visibility at draw time.
     */
    private static final class BottomHandle extends Drawable {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private WeakReference<View> handle = new WeakReference<>(null);

        void update(
            View navigation,
            View handle,
            Paint source,
            float length,
            float height,
            float alpha
        ) {
            // Held weakly so the drawable never keeps a detached handle view alive.
            this.handle = new WeakReference<>(handle);
            int navigationHeight = navigation.getHeight();
            // The cap never exceeds half the length, e.g. height 11 with length 324 gives 11,
            // height 200 with length 100 gives 50.
            float cap = Math.min(height, length / 2f);
            // Centers horizontally, e.g. (1080 - 324) / 2 = 378.
            float left = (navigation.getWidth() - length) / 2f;
            paint.set(source);
            paint.setAlpha(Math.round(source.getAlpha() * alpha));
            path.rewind();
            // Only the top corners are rounded so the bottom edge sits flush with the view's
            // bottom.
            path.addRoundRect(
                new RectF(left, navigationHeight - height, left + length, navigationHeight),
                new float[]{cap, cap, cap, cap, 0, 0, 0, 0}, Path.Direction.CW);
            setBounds(0, 0, navigation.getWidth(), navigationHeight);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            var owner = handle.get();
            var display = owner == null ? null : owner.getDisplay();
            var insets = owner == null ? null : owner.getRootWindowInsets();
            // Draws nothing while the native handle is gone, hidden, fully transparent, on a
            // display that is not on, or without root insets.
            if (owner == null || !owner.isShown() || owner.getAlpha() <= 0 ||
                display == null || display.getState() != Display.STATE_ON ||
                insets == null) return;
            // The native handle's alpha is applied only for this draw and then restored, so its
            // fades carry over without compounding across frames.
            int opacity = paint.getAlpha();
            paint.setAlpha(Math.round(opacity * owner.getAlpha()));
            canvas.drawPath(path, paint);
            paint.setAlpha(opacity);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
