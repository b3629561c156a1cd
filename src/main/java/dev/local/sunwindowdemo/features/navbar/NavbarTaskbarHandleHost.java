/*
 * Hooks the launcher taskbar by reflection so that, in the host's bottom style, the stashed handle
 * view is redrawn as a top-rounded bar of the configured size, its background is faded through
 * shared opacity filters, and its touch strip and window slippery flag follow along. install
 * resolves every member first, then hooks the handle outline provider, the insets computer, an
 * optional reveal outline and the handle's sampling region. Each hook lets native code run first
 * and adjusts only on the main thread, after confirming the view is still its stashed controller's
 * handle. Slippery flag changes are posted and tracked per window in touchWindows, and
 * replacedHandle marks a handle drawn elsewhere that every path leaves alone.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

/** Reshapes and fades the taskbar's stashed handle for the module's bottom style and keeps its touch strip in sync. */
final class NavbarTaskbarHandleHost {
    /**
     * Upper bound for the touch strip depth; applyTouch also caps it at the distance from the
     * handle bounds' top to the view bottom.
     */
    private static final int MAX_TOUCH_DEPTH_DP = 16;
    private static final int NAVIGATION_WINDOW = 2019;
    private static final int REGION_INSETS = 3;
    private static final int FLAG_SLIPPERY = 0x20000000;
    /**
     * One cached filter per whole percent from 0 to 100, built lazily by opacity(). ownsOpacity
     * matches against this array by identity, so module filters must always come from opacity() to
     * be recognised and later removed.
     */
    private static final PorterDuffColorFilter[] OPACITY_FILTERS = new PorterDuffColorFilter[101];
    /**
     * Fully transparent filter at index 0, shared by handles drawn elsewhere and by hidden handles
     * (zero height, or landscape with suppression on).
     */
    private static final PorterDuffColorFilter REPLACED_OPACITY = opacity(0);

    private final XposedModule module;
    private final NavbarTaskbarHost host;
    private final Field insetsComputer;
    private final Field touchMode;
    private final Field touchRegion;
    private final Field stashedController;
    private final Field handleView;
    private final Field handleBounds;
    private final Method phoneGestures;
    /**
     * Handle currently drawn elsewhere; the outline, sampling and redraw paths skip it. Only one
     * view is tracked at a time.
     */
    private View replacedHandle;

    /**
     * Keyed by root window view with weak keys, so state for a discarded window does not keep it
     * alive.
     */
    private final WeakHashMap<View, TouchWindow> touchWindows = new WeakHashMap<>();

    /**
     * owned means this class cleared the slippery flag on the window; queued means an applySlip is
     * posted and has not run; requested is the latest wish from syncSlip to keep the flag cleared.
     */
    private static final class TouchWindow {
        boolean owned;
        boolean queued;
        boolean requested;
    }

    /**
     * Resolves every reflective member up front. Any missing member, or a mismatched type or
     * return type, throws here, and install then fails as a whole.
     */
    private NavbarTaskbarHandleHost(XposedModule module, NavbarTaskbarHost host, Class<?> layer,
            Class<?> owner, Class<?> controllers, Class<?> info) throws ReflectiveOperationException {
        this.host = host;
        this.module = module;
        insetsComputer = requiredField(layer, "mTaskbarInsetsComputer");
        touchMode = field(info, "mTouchableInsets", int.class);
        touchRegion = field(info, "touchableRegion", Region.class);
        stashedController = requiredField(controllers, "stashedHandleViewController");
        handleView = requiredField(stashedController.getType(), "mStashedHandleView");
        // Later code casts the field's value to View, so the declared type must be a View.
        if (!View.class.isAssignableFrom(handleView.getType())) {
            throw new NoSuchFieldException("mStashedHandleView");
        }
        handleBounds = field(stashedController.getType(), "mStashedHandleBounds", Rect.class);
        phoneGestures = owner.getDeclaredMethod("isPhoneGestureNavMode");
        if (phoneGestures.getReturnType() != boolean.class) {
            throw new NoSuchMethodException("isPhoneGestureNavMode");
        }
        phoneGestures.setAccessible(true);
    }

    /**
     * Returns null after undoing any hooks already installed. The reveal-outline and sampling
     * hooks only log their own failures and never make install fail.
     */
    static NavbarTaskbarHandleHost install(XposedModule module, ClassLoader loader,
            NavbarTaskbarHost host, Class<?> layer, Class<?> owner, Class<?> controllers) {
        ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Class<ViewOutlineProvider> outlineBase = ViewOutlineProvider.class;
            Class<?> info = Class.forName(
                    "android.view.ViewTreeObserver$InternalInsetsInfo", false, loader);
            NavbarTaskbarHandleHost handle = new NavbarTaskbarHandleHost(
                    module, host, layer, owner, controllers, info);
            // The handle outline provider is the controller's first anonymous inner class; it is
            // accepted only if it really extends ViewOutlineProvider.
            Class<?> outlineType = Class.forName(handle.stashedController.getType().getName()
                    + "$1", false, loader);
            if (!outlineBase.isAssignableFrom(outlineType)) {
                throw new NoSuchMethodException("Taskbar outline");
            }
            Method outline = outlineType.getDeclaredMethod("getOutline", View.class, Outline.class);
            Method touch = handle.insetsComputer.getType().getDeclaredMethod(
                    "onComputeInternalInsets", info);
            if (outline.getReturnType() != void.class || touch.getReturnType() != void.class) {
                throw new NoSuchMethodException("Taskbar handle callback return type");
            }
            hooks.add(handle.hookOutline(outline));
            // The native inset computation fills the info first; applyTouch then adds the module's
            // strip on top of that result.
            hooks.add(module.hook(touch)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        // Calls on other threads keep the native result untouched.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            Object taskbar = host.ownerForInsets(chain.getThisObject(),
                                    handle.insetsComputer);
                            if (taskbar != null) {
                                handle.applyTouch(taskbar, chain.getArg(0));
                            }
                        }
                        return result;
                    }));
            handle.installRevealOutline(loader);
            handle.installNativeSamplingBounds();
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_HANDLE_READY", null);
            return handle;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            for (XposedInterface.HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (RuntimeException ignored) {
                    // Installation failure is being reported at the feature boundary.
                }
            }
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_HANDLE_UNAVAILABLE", exception);
            return null;
        }
    }

    /**
     * Shared by the handle provider and the reveal provider. The native outline is computed first,
     * and applyOutline may then replace it.
     */
    private XposedInterface.HookHandle hookOutline(Method outline) {
        return module.hook(outline)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object result = chain.proceed();
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        applyOutline((View) chain.getArg(0), (Outline) chain.getArg(1));
                    }
                    return result;
                });
    }

    private void installRevealOutline(ClassLoader loader) {
        try {
            Class<?> reveal = Class.forName(
                    "com.android.launcher3.anim.RoundedRectRevealOutlineProvider",
                    false, loader);
            Method outline = reveal.getDeclaredMethod("getOutline", View.class, Outline.class);
            if (!ViewOutlineProvider.class.isAssignableFrom(reveal)
                    || outline.getReturnType() != void.class) {
                throw new NoSuchMethodException("Taskbar reveal outline");
            }
            hookOutline(outline);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_REVEAL_UNAVAILABLE", exception);
        }
    }

    private void installNativeSamplingBounds() {
        try {
            // Swaps the rect given to the native updateSampledRegion for the reshaped bottom rect,
            // so sampling covers the bar that is actually drawn. Every failed check proceeds with
            // the original argument.
            Method update = handleView.getType().getDeclaredMethod("updateSampledRegion", Rect.class);
            if (update.getReturnType() != void.class) {
                throw new NoSuchMethodException("Taskbar sampling region");
            }
            module.hook(update)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        View view = (View) chain.getThisObject();
                        if (Looper.myLooper() != Looper.getMainLooper()
                                || !host.bottomStyle() || host.handleSize().heightDp() == 0
                                || view == replacedHandle) {
                            return chain.proceed();
                        }
                        Object owner = host.ownerFor(view);
                        Object stashed = owner == null ? null : stashed(owner);
                        if (stashed == null || handleView.get(stashed) != view
                                || !styleEligible(owner, view)) {
                            return chain.proceed();
                        }
                        Rect original = (Rect) chain.getArg(0);
                        // A null or empty native rect has no center to reshape around.
                        if (original == null || original.isEmpty()) {
                            return chain.proceed();
                        }
                        Point display = displaySize(view);
                        Rect region = bottomBounds(original, view.getWidth(), view.getHeight(),
                                display.x, display.y,
                                view.getResources().getDisplayMetrics().density,
                                host.handleSize());
                        // An empty reshaped rect, such as one from a zero-width view, falls back
                        // to the native region.
                        return region.isEmpty() ? chain.proceed() : chain.proceed(new Object[] { region });
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_SAMPLING_BOUNDS_UNAVAILABLE", exception);
        }
    }

    /**
     * Adds visibility, non-zero alpha and a hidden IME to styleEligible. styleEligible checks the
     * root insets for null first, and && short-circuits, so the IME lookup never runs on null
     * insets.
     */
    private boolean eligible(Object owner, View view) throws ReflectiveOperationException {
        return view != null && view.isShown() && view.getAlpha() > 0f
                && styleEligible(owner, view)
                && !view.getRootWindowInsets().isVisible(WindowInsets.Type.ime());
    }

    /**
     * Requires host gating, phone gesture navigation, an attached view that clips to its outline,
     * a display that is on, and root insets that are present.
     */
    private boolean styleEligible(Object owner, View view) throws ReflectiveOperationException {
        return owner != null && host.eligible(owner) && (Boolean) phoneGestures.invoke(owner)
                && view.isAttachedToWindow() && view.getClipToOutline()
                && view.getDisplay() != null && view.getDisplay().getState() == Display.STATE_ON
                && view.getRootWindowInsets() != null;
    }

    /**
     * Yields null when the host has no controllers for this owner.
     */
    private Object stashed(Object owner) throws IllegalAccessException {
        Object controllers = host.nativeControllers(owner);
        return controllers == null ? null : stashedController.get(controllers);
    }

    /**
     * With the bottom style off, only a module filter is cleared. A hidden handle gets the
     * transparent filter and keeps its native outline. An ineligible handle loses the module
     * filter. Otherwise the native rect outline is replaced with a top-rounded path.
     */
    private void applyOutline(View view, Outline outline) throws ReflectiveOperationException {
        // With the bottom style off, processing still continues while a module filter is present,
        // so that filter can be removed.
        if (!handleView.getType().isInstance(view) || view == replacedHandle
                || (!host.bottomStyle() && !hasModuleOpacity(view))) {
            return;
        }
        Object owner = host.ownerFor(view);
        Object stashed = owner == null ? null : stashed(owner);
        // The identity check skips stale views that belong to an older controller.
        if (stashed == null || handleView.get(stashed) != view) {
            return;
        }
        if (!host.bottomStyle()) {
            if (setBottomOpacity(view.getBackground(), false, false)) {
                view.invalidate();
            }
            return;
        }
        // Hiding needs only host eligibility and gesture mode, not the full styleEligible checks,
        // so a hidden handle stays hidden even when it is not clipped to its outline.
        if (hideHandle(view) && host.eligible(owner) && (Boolean) phoneGestures.invoke(owner)) {
            applyHandleOpacity(view);
            return;
        }
        if (!styleEligible(owner, view)) {
            if (setBottomOpacity(view.getBackground(), false, false)) {
                view.invalidate();
            }
            return;
        }
        Rect bounds = new Rect();
        // Reshaping applies only inside a bottom-gravity navigation window, and only when the
        // native outline is a non-empty rect.
        Object root = view.getRootView().getLayoutParams();
        if (!(root instanceof WindowManager.LayoutParams)
                || ((WindowManager.LayoutParams) root).type != NAVIGATION_WINDOW
                || (((WindowManager.LayoutParams) root).gravity & Gravity.VERTICAL_GRAVITY_MASK)
                        != Gravity.BOTTOM || !outline.getRect(bounds) || bounds.isEmpty()) {
            if (setBottomOpacity(view.getBackground(), false, false)) {
                view.invalidate();
            }
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        Point display = displaySize(view);
        Rect shape = bottomBounds(bounds, view.getWidth(), view.getHeight(), display.x, display.y,
                density, host.handleSize());
        // For example, a 324x11 shape gives radius min(11, 162) = 11, while a 20x40 shape gives
        // 10. The first four radii round only the top-left and top-right corners.
        float radius = Math.min(shape.height(), shape.width() / 2f);
        applyHandleOpacity(view);
        Path path = new Path();
        path.addRoundRect(new RectF(shape), new float[] {
                radius, radius, radius, radius, 0f, 0f, 0f, 0f
        }, Path.Direction.CW);
        outline.setPath(path);
    }

    /**
     * Sizes the bar from the display's shorter side, so width differs between orientations only
     * through the percent. For example, with a 1080x2400 display, 30 percent, 4 dp at density 2.75
     * and an outline centered at 540, the width is min(viewWidth, 324), the height is 11, left is
     * 540 - 162 = 378, and the result is (378, bottom - 11, 702, bottom). The bottom parameter is
     * the view height and becomes the bar's bottom edge.
     */
    static Rect bottomBounds(Rect outline, int viewWidth, int bottom, int displayWidth,
            int displayHeight, float density, NavbarStore.HandleSize size) {
        float fraction = size.widthPercent(displayWidth > displayHeight) / 100f;
        int width = Math.min(viewWidth, Math.round(Math.min(displayWidth, displayHeight) * fraction));
        int height = Math.min(bottom, Math.round(size.heightDp() * density));
        // Clamps the bar inside the view; when the width equals viewWidth, left is always 0.
        int left = Math.max(0, Math.min(viewWidth - width,
                Math.round(outline.exactCenterX() - width / 2f)));
        return new Rect(left, bottom - height, left + width, bottom);
    }

    private static boolean hasModuleOpacity(View view) {
        Drawable background = view.getBackground();
        return ownsOpacity(background == null ? null : background.getColorFilter());
    }

    /**
     * The handle is hidden when its configured height is zero, or when the view is in landscape
     * and the host suppresses the landscape handle.
     */
    private boolean hideHandle(View view) {
        return host.handleSize().heightDp() == 0
                || (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && host.suppressLandscapeHandle());
    }

    /**
     * The host value is a fraction scaled to a percent, so 0.6 selects filter 60. The rounded
     * result indexes OPACITY_FILTERS, so the value must stay within 0 to 1.
     */
    private void applyHandleOpacity(View view) {
        PorterDuffColorFilter desired = hideHandle(view) ? REPLACED_OPACITY
                : opacity(Math.round(host.handleOpacity().value(view.getResources()
                        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
                        host.navigationHighlighted()) * 100f));
        if (setOpacityFilter(view.getBackground(), desired)) {
            view.invalidate();
        }
    }

    /**
     * DST_IN keeps the background scaled by the filter's alpha, and the white color channels are
     * ignored. For example, 60 percent gives alpha round(153.0) = 153.
     */
    private static PorterDuffColorFilter opacity(int percent) {
        if (OPACITY_FILTERS[percent] == null) {
            OPACITY_FILTERS[percent] = new PorterDuffColorFilter(
                    Color.argb(Math.round(percent * 255f / 100f), 255, 255, 255),
                    PorterDuff.Mode.DST_IN);
        }
        return OPACITY_FILTERS[percent];
    }

    /**
     * Matches by identity, so a value-equal filter created elsewhere is not treated as owned.
     */
    private static boolean ownsOpacity(ColorFilter filter) {
        if (filter == null) {
            return false;
        }
        for (PorterDuffColorFilter owned : OPACITY_FILTERS) {
            if (filter == owned) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enabled picks the idle or active default percent depending on dimmed; disabled clears only a
     * module-owned filter.
     */
    static boolean setBottomOpacity(Drawable drawable, boolean enabled, boolean dimmed) {
        return setOpacityFilter(drawable, enabled
                ? opacity(dimmed ? NavbarStore.DEFAULT_OPACITY.idle()
                        : NavbarStore.DEFAULT_OPACITY.active())
                : null);
    }

    /**
     * Acts only on ColorDrawable backgrounds and never overwrites a foreign filter. It returns
     * true only when the filter changed, so callers invalidate only then.
     */
    private static boolean setOpacityFilter(Drawable drawable, PorterDuffColorFilter desired) {
        if (!(drawable instanceof ColorDrawable)) {
            return false;
        }
        ColorDrawable colorDrawable = (ColorDrawable) drawable;
        ColorFilter current = colorDrawable.getColorFilter();
        if (current != null && !ownsOpacity(current)) {
            return false;
        }
        if (current == desired) {
            return false;
        }
        colorDrawable.setColorFilter(desired);
        return true;
    }

    /**
     * Returns the handle only when the owner is eligible in gesture mode, the handle has a
     * ColorDrawable background and sits in a landscape navigation window on a display wider than
     * tall, and the IME is hidden; otherwise it returns null.
     */
    View landscapeSwipeHandle(Object owner) throws ReflectiveOperationException {
        if (owner == null || !host.eligible(owner) || !(Boolean) phoneGestures.invoke(owner)) {
            return null;
        }
        Object controller = stashed(owner);
        Object candidate = controller == null ? null : handleView.get(controller);
        if (!(candidate instanceof View)) {
            return null;
        }
        View swipe = (View) candidate;
        if (!(swipe.getBackground() instanceof ColorDrawable) || !swipe.isAttachedToWindow()
                || swipe.getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE
                || swipe.getDisplay() == null
                || swipe.getDisplay().getState() != Display.STATE_ON) {
            return null;
        }
        Object root = swipe.getRootView().getLayoutParams();
        if (!(root instanceof WindowManager.LayoutParams)
                || ((WindowManager.LayoutParams) root).type != NAVIGATION_WINDOW) {
            return null;
        }
        Point size = displaySize(swipe);
        // Both the configuration orientation and the real display shape must show landscape.
        if (size.x <= size.y) {
            return null;
        }
        WindowInsets insets = swipe.getRootWindowInsets();
        return insets == null || insets.isVisible(WindowInsets.Type.ime()) ? null : swipe;
    }

    /** Marks a swipe handle as drawn elsewhere and hides it, or restores it when released. */
    void setSwipeHandleReplaced(View view, boolean replaced) {
        // The transparent filter replaces only a missing or module-owned filter, so a foreign
        // filter survives.
        if (replaced) {
            replacedHandle = view;
            Drawable background = view.getBackground();
            if (background instanceof ColorDrawable) {
                ColorDrawable colorBackground = (ColorDrawable) background;
                ColorFilter filter = colorBackground.getColorFilter();
                if (filter == null || ownsOpacity(filter)) {
                    colorBackground.setColorFilter(REPLACED_OPACITY);
                }
            }
        } else if (replacedHandle == view) {
            replacedHandle = null;
            Drawable background = view.getBackground();
            if (background instanceof ColorDrawable
                    && ((ColorDrawable) background).getColorFilter() == REPLACED_OPACITY) {
                // Module opacity returns if the bottom style still applies (a hidden handle, or
                // one clipped to its outline); otherwise the filter is cleared. invalidateOutline
                // re-runs the hooked provider so the shape is rebuilt.
                if (host.bottomStyle() && (hideHandle(view) || view.getClipToOutline())) {
                    applyHandleOpacity(view);
                } else {
                    setOpacityFilter(background, null);
                }
            }
            view.invalidateOutline();
        }
        view.invalidate();
    }

    /**
     * Runs after the native inset computation. It decides whether the bottom strip applies, syncs
     * the slippery flag for that decision, and reserves the strip only once the flag is already
     * clear.
     */
    private void applyTouch(Object owner, Object info) throws ReflectiveOperationException {
        View layer = host.layer(owner);
        if (layer == null || !layer.isAttachedToWindow()) {
            return;
        }
        View window = layer.getRootView();
        Object params = window.getLayoutParams();
        if (!(params instanceof WindowManager.LayoutParams)
                || ((WindowManager.LayoutParams) params).type != NAVIGATION_WINDOW) {
            return;
        }
        Object controller = stashed(owner);
        Object candidate = controller == null ? null : handleView.get(controller);
        View swipe = candidate instanceof View ? (View) candidate : null;
        Object candidateBounds = swipe == null ? null : handleBounds.get(controller);
        Rect localHandle = candidateBounds instanceof Rect ? (Rect) candidateBounds : null;
        // Requires region-based touch insets, non-empty handle bounds, a visible eligible handle,
        // portrait orientation, and a handle bottom edge flush with the screen bottom.
        boolean bottomDraw = touchMode.getInt(info) == REGION_INSETS
                && localHandle != null && !localHandle.isEmpty()
                && eligible(owner, swipe)
                && swipe.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && displaySizeAtBottom(swipe) != null;
        // The strip is never reserved while the keyguard is locked.
        if (bottomDraw) {
            KeyguardManager keyguard = swipe.getContext().getSystemService(KeyguardManager.class);
            bottomDraw = keyguard != null && !keyguard.isKeyguardLocked();
        }
        syncSlip(owner, window, (WindowManager.LayoutParams) params, bottomDraw);
        // While the window still carries the slippery flag, the pending applySlip has not landed,
        // so no strip is added on this pass.
        if (!bottomDraw
                || (((WindowManager.LayoutParams) params).flags & FLAG_SLIPPERY) != 0) {
            return;
        }

        int[] location = new int[2];
        swipe.getLocationInWindow(location);
        // For example, a 48 px tall view with bounds top 30 gives 18, and 16 dp at density 2.75
        // gives 44, so the depth is 18.
        int depth = Math.min(swipe.getHeight() - localHandle.top,
                Math.round(MAX_TOUCH_DEPTH_DP * swipe.getResources().getDisplayMetrics().density));
        // All coordinates are window-relative: x is the handle bounds' left, y is the view's top,
        // and the width and height come from the bounds and the view.
        NavbarHandleHost.reserveStrip((Region) touchRegion.get(info),
                location[0] + localHandle.left, location[1], localHandle.width(),
                swipe.getHeight(), depth);
    }

    private static Point displaySize(View view) {
        Point size = new Point();
        view.getDisplay().getRealSize(size);
        return size;
    }

    /**
     * Yields the real size only when the view's bottom touches the display bottom; for example, a
     * top of 2352 plus a height of 48 matches a 2400 px tall display.
     */
    private static Point displaySizeAtBottom(View view) {
        Point size = displaySize(view);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight() == size.y ? size : null;
    }

    /**
     * Creates state only when reserving on a window that still has the flag. It records the latest
     * request and posts only when none is queued and a change is due: reserving while the flag is
     * set, or releasing a window whose flag it cleared.
     */
    private void syncSlip(Object owner, View window, WindowManager.LayoutParams current,
            boolean reserve) {
        TouchWindow state = touchWindows.get(window);
        if (state == null) {
            if (!reserve || (current.flags & FLAG_SLIPPERY) == 0) {
                return;
            }
            state = new TouchWindow();
            touchWindows.put(window, state);
        }
        state.requested = reserve;
        if (state.queued || (reserve ? (current.flags & FLAG_SLIPPERY) == 0 : !state.owned)) {
            return;
        }
        state.queued = true;
        TouchWindow pending = state;
        // When post fails, queued is reset so a later call can try again.
        if (!window.post(() -> applySlip(owner, window, pending))) {
            pending.queued = false;
        }
    }

    /**
     * Rechecks on the UI loop, because the window may have detached or changed owner since
     * posting. A request clears the flag; a release restores the flag from the native params.
     * owned changes only when the layout was actually updated, and state is dropped on release.
     */
    private void applySlip(Object owner, View window, TouchWindow state) {
        state.queued = false;
        try {
            Object current = window.isAttachedToWindow() && host.ownerFor(window) == owner
                    ? window.getLayoutParams() : null;
            if (!(current instanceof WindowManager.LayoutParams)) {
                return;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) current;
            // Host eligibility is read at run time, so a feature disabled in the meantime restores
            // the native flag.
            boolean requested = state.requested && host.eligible(owner);
            WindowManager.LayoutParams nativeParams = host.nativeParams(owner);
            if (nativeParams == null || params.type != NAVIGATION_WINDOW) {
                return;
            }
            int flags = requested
                    ? (params.flags & ~FLAG_SLIPPERY)
                    : ((params.flags & ~FLAG_SLIPPERY) | (nativeParams.flags & FLAG_SLIPPERY));
            if (flags != params.flags) {
                WindowManager.LayoutParams updated = new WindowManager.LayoutParams();
                updated.copyFrom(params);
                updated.flags = flags;
                host.manager(owner).updateViewLayout(window, updated);
                state.owned = requested;
            }
            if (!requested) {
                touchWindows.remove(window);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_HANDLE_WINDOW_UNAVAILABLE", exception);
        }
    }

    /**
     * Requests layout on the taskbar layer, then redraws the handle.
     */
    void refresh(Object owner) throws IllegalAccessException {
        View layer = host.layer(owner);
        if (layer != null) {
            layer.requestLayout();
        }
        redraw(owner);
    }

    /**
     * With the bottom style off, the module filter is cleared. With it on, the filter is reapplied
     * only if the handle is hidden or already module-owned; applyOutline handles the rest when
     * invalidateOutline re-runs the provider.
     */
    void redraw(Object owner) throws IllegalAccessException {
        Object controller = stashed(owner);
        Object candidate = controller == null ? null : handleView.get(controller);
        if (!(candidate instanceof View)) {
            return;
        }
        View view = (View) candidate;
        if (view == replacedHandle) {
            return;
        }
        Drawable background = view.getBackground();
        ColorFilter filter = background == null ? null : background.getColorFilter();
        if (!host.bottomStyle()) {
            if (setOpacityFilter(background, null)) {
                view.invalidate();
            }
        } else if (hideHandle(view) || ownsOpacity(filter)) {
            applyHandleOpacity(view);
        }
        view.invalidateOutline();
    }

    /**
     * Requires an exact type match; a subclass or boxed type fails.
     */
    private static Field field(Class<?> owner, String name, Class<?> type)
            throws ReflectiveOperationException {
        Field field = requiredField(owner, name);
        if (field.getType() != type) {
            throw new NoSuchFieldException(name);
        }
        return field;
    }

    /**
     * Looks up only fields declared directly on the class, not inherited ones, and makes them
     * accessible.
     */
    private static Field requiredField(Class<?> owner, String name)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
