/*
 * Shows a thin window of the navigation-bar-panel type along the bottom of the display. In
 * landscape it draws a rounded handle there in place of the taskbar's own handle view, and tints
 * it from luminance sampling. syncResting runs on the main looper through requestSync and decides
 * from the host's state and the source view whether the panel should exist, then calls show or
 * dismiss. Display changes, a visible IME and a detached source also dismiss it. The display
 * listener and posted syncs run on the main looper, and they share panel, manager, rotation and
 * lastColor with the view callbacks.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import io.github.libxposed.api.XposedModule;

final class NavbarTaskbarSwipe implements DisplayManager.DisplayListener {
    private static final int NAVIGATION_BAR_PANEL = WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL;

    private final XposedModule module;
    private final NavbarTaskbarHost host;
    private final NavbarTaskbarSampling sampling;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is used so that requestSync can remove an already queued pass, which
     * collapses a burst of requests into a single sync.
     */
    private final Runnable sync = this::syncResting;
    /**
     * Holds the last drawn color across panel instances, so a new panel starts from it instead of
     * jumping back to the source background color.
     */
    private Integer lastColor;
    private DisplayManager displays;
    private SwipeView panel;
    private WindowManager manager;
    /**
     * Captured when the panel is shown; onDraw and onDisplayChanged compare the display's rotation
     * against it and stop drawing or dismiss when it differs.
     */
    private int rotation;
    /**
     * Latch set when a sync throws; only requestSync and onDisplayChanged clear it, so repeated
     * invalidations do not retry a failing path.
     */
    private boolean failedResting;

    NavbarTaskbarSwipe(XposedModule module, NavbarTaskbarHost host, ClassLoader loader) {
        this.module = module;
        this.host = host;
        sampling = NavbarTaskbarSampling.resolve(module, loader);
    }

    void connect(Context context) {
        displays = context.getSystemService(DisplayManager.class);
        if (displays != null) {
            try {
                // Registering with the main handler delivers display callbacks on the same thread
                // as the syncs; if registration throws, the panel simply receives no display
                // callbacks.
                displays.registerDisplayListener(this, main);
            } catch (RuntimeException e) {
                NavbarHost.log(module, "IMMERSIVE_TASKBAR_DISPLAY_LISTENER_UNAVAILABLE", e);
            }
        }
    }

    void requestSync() {
        // Clearing the latch here makes requestSync the way to retry after a failure.
        failedResting = false;
        main.removeCallbacks(sync);
        main.post(sync);
    }

    static Context panelContext(Context context, Display display) {
        // A window context of the same NAVIGATION_BAR_PANEL type used by show, bound to the source
        // view's display.
        return context.getApplicationContext().createWindowContext(
                display, NAVIGATION_BAR_PANEL, null);
    }

    static NavbarTaskbarSwipe install(
            XposedModule module, ClassLoader loader, NavbarTaskbarHost host) {
        return new NavbarTaskbarSwipe(module, host, loader);
    }

    private boolean show(NavbarTaskbarHost.SwipeSource owner) {
        View source = owner.view();
        Context context = panelContext(source.getContext(), source.getDisplay());
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        manager = context.getSystemService(WindowManager.class);
        // No window is added while the keyguard is locked or a required service is missing.
        if (keyguard == null || keyguard.isKeyguardLocked() || displays == null || manager == null) {
            return false;
        }

        rotation = source.getDisplay().getRotation();
        // The window is not focusable and not touchable, so touches and keys pass through to the
        // windows underneath.
        int touchFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Initial window height is 6 dp with a 1-pixel floor; for example, density 2.75 gives
        // Math.round(16.5) = 17 px.
        int defaultHeightPx = Math.max(1, Math.round(
                6 * source.getResources().getDisplayMetrics().density));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                defaultHeightPx,
                NAVIGATION_BAR_PANEL,
                touchFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Fitting no inset types and always laying out into the cutout keeps the window against
        // the very bottom edge.
        params.setFitInsetsTypes(0);
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        params.setTitle("Taskbar immersive handle");
        panel = new SwipeView(context, source);
        // Any exception thrown by addView propagates to syncResting, which catches
        // RuntimeException and sets the failure latch.
        manager.addView(panel, params);
        NavbarHost.log(module, "IMMERSIVE_TASKBAR_SWIPE_PANEL_SHOWN", null);
        return true;
    }

    void syncResting() {
        // A panel whose source has detached is removed first, and the remaining checks may then
        // show a fresh panel for the current source.
        if (panel != null && !panel.source.isAttachedToWindow()) {
            dismiss();
        }
        if (!host.wantsRestingHandle()) {
            failedResting = false;
            dismiss();
            return;
        }
        // After a failure, stay hidden until a sync is requested again.
        if (failedResting) {
            return;
        }
        try {
            NavbarTaskbarHost.SwipeSource source = host.handleForSwipe();
            if (source == null) {
                dismiss();
                return;
            }
            // A panel tied to a different source view is replaced, because replacement state is
            // recorded against that specific view.
            if (panel != null && panel.source != source.view()) {
                dismiss();
            }
            if (panel == null) {
                show(source);
            } else {
                // An existing panel is only redrawn, and onDraw re-evaluates every visibility
                // condition.
                panel.invalidate();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            dismiss();
            failedResting = true;
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_RESTING_HANDLE_UNAVAILABLE", e);
        }
    }

    /**
     * Clears panel before anything else, so the panel == this guards in pending posts and sampling
     * callbacks become no-ops. It then hands the handle back to the source view.
     * removeViewImmediate's IllegalArgumentException is ignored for a view that is already gone.
     */
    void dismiss() {
        SwipeView previous = panel;
        if (previous == null) {
            return;
        }
        panel = null;
        previous.stopSampling();
        host.setSwipeHandleReplaced(previous.source, false);
        WindowManager previousManager = manager;
        manager = null;
        try {
            previousManager.removeViewImmediate(previous);
        } catch (IllegalArgumentException ignored) { }
    }

    @Override
    public void onDisplayAdded(int displayId) { }

    @Override
    public void onDisplayRemoved(int displayId) {
        if (displayId == Display.DEFAULT_DISPLAY) {
            dismiss();
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY || displays == null) {
            return;
        }
        Display display = displays.getDisplay(displayId);
        // A missing or non-ON display, or a rotation change, drops the panel; a sync is then
        // requested only when the display is ON, so a new panel picks up the new rotation.
        if (panel != null && (display == null || display.getState() != Display.STATE_ON
                || display.getRotation() != rotation)) {
            dismiss();
        }
        failedResting = false;
        if (display != null && display.getState() == Display.STATE_ON) {
            requestSync();
        }
    }

    private final class SwipeView extends View {
        private final RectF shape = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final float[] radii = new float[8];
        private final Point displaySize = new Point();
        private final Rect samplingRegion = new Rect();
        private final int[] screenPosition = new int[2];
        private final NavbarColorTransition color;
        private final View source;
        private final Runnable sample = this::updateSampling;
        private Object sampler;
        private ValueAnimator opacityAnimator;
        /**
         * Initialised from the host's current opacity, so the first draw does not fade in.
         */
        private float opacity = host.handleOpacity().value(
                true, host.navigationHighlighted());
        private float targetOpacity = opacity;
        /**
         * Ensures setSwipeHandleReplaced(source, true) runs once per panel; dismiss reverses it.
         */
        private boolean replacing;
        /**
         * Allows at most one pending sample post; updateSampling clears it when it runs.
         */
        private boolean sampleQueued;
        /**
         * Once set, onDraw stops computing sampling regions for this panel.
         */
        private boolean samplingFailed;

        SwipeView(Context context, View source) {
            super(context);
            this.source = source;
            // The cast requires a ColorDrawable background; any other type throws
            // ClassCastException inside show, which syncResting catches.
            int current = lastColor != null
                    ? lastColor
                    : ((ColorDrawable) source.getBackground()).getColor();
            color = new NavbarColorTransition(current);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Remove the handle while the keyboard is visible.
            if (insets.isVisible(WindowInsets.Type.ime())) {
                // Dismissal is posted rather than done during inset dispatch, and the guard skips
                // it if this panel was already replaced.
                post(() -> {
                    if (panel == this) {
                        dismiss();
                    }
                });
            }
            return super.onApplyWindowInsets(insets);
        }

        private void updateSampling() {
            sampleQueued = false;
            if (panel != this || !host.canDrawLandscapePanel() || !isAttachedToWindow()) {
                return;
            }
            try {
                if (sampler == null) {
                    // The sampler is created lazily on the first run and receives samplingRegion
                    // itself, so onDraw's later updates are seen through the proxy's copies. A
                    // dark region yields a white handle and a light one yields black, with the
                    // timestamp starting a color transition.
                    sampler = sampling.create(this, host.samplingExecutor(),
                            samplingRegion, dark -> {
                                if (panel == this) {
                                    color.offer(dark
                                            ? Color.WHITE : Color.BLACK,
                                            SystemClock.uptimeMillis());
                                    invalidate();
                                }
                            });
                }
                // Called on every run; it does nothing when the helper is enabled and the bounds
                // are unchanged.
                sampling.setRegion(sampler, samplingRegion);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // A failure disables sampling for the rest of this panel's life, and the handle
                // keeps its current color.
                samplingFailed = true;
                NavbarHost.log(module, "IMMERSIVE_TASKBAR_LUMA_START_FAILED", e);
            }
        }

        void stopSampling() {
            removeCallbacks(sample);
            if (opacityAnimator != null) {
                opacityAnimator.cancel();
            }
            // Only the reference is dropped; a later updateSampling would build a new helper, but
            // dismiss has already cleared panel, so it returns early.
            sampler = null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Display display = getDisplay();
            WindowInsets insets = source.getRootWindowInsets();
            // Draws nothing unless this panel is still current and wanted, the display is ON at
            // the captured rotation, and the source's IME is hidden.
            if (panel != this || !host.wantsRestingHandle()
                    || display == null || display.getState() != Display.STATE_ON
                    || display.getRotation() != rotation
                    || insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                return;
            }
            Drawable background = source.getBackground();
            if (!(background instanceof ColorDrawable)) {
                return;
            }
            display.getRealSize(displaySize);
            // Draws only in landscape, meaning real width strictly greater than height.
            if (displaySize.x <= displaySize.y) {
                return;
            }

            float density = getResources().getDisplayMetrics().density;
            if (!replacing) {
                replacing = true;
                host.setSwipeHandleReplaced(source, true);
            }

            // Width is a percentage of the short side, capped to the window width; for example, a
            // 1080 px short side at 30 percent gives 324 px.
            float targetWidth = Math.min(getWidth(), Math.round(displaySize.y
                    * host.handleSize().widthPercent(true) / 100f));
            float targetHeight = Math.round(host.handleSize().heightDp() * density);
            // Centered horizontally and aligned to the bottom of the window.
            shape.set((getWidth() - targetWidth) / 2f,
                    getHeight() - targetHeight,
                    (getWidth() + targetWidth) / 2f,
                    getHeight());
            if (sampling != null && !samplingFailed) {
                getLocationOnScreen(screenPosition);
                // Left and top are truncated and right and bottom rounded up, so the integer rect
                // covers the whole shape; it is then shifted into screen coordinates.
                samplingRegion.set((int) shape.left, (int) shape.top, (int) Math.ceil(shape.right),
                        (int) Math.ceil(shape.bottom));
                samplingRegion.offset(screenPosition[0], screenPosition[1]);
                if (!sampleQueued && !samplingRegion.isEmpty()) {
                    // Posted rather than run inline, which keeps the reflective start-up out of
                    // the draw pass.
                    sampleQueued = post(sample);
                }
            }

            // Only radii 0 to 3 are set, meaning the top-left and top-right corners, so the bottom
            // corners stay square; a 324 × 12 shape gets radius min(12, 162) = 12.
            float radius = Math.min(shape.height(), shape.width() / 2f);
            long now = SystemClock.uptimeMillis();
            int drawnColor = color.value(now);
            lastColor = drawnColor;
            if (color.isRunning()) {
                // Keeps redrawing every frame while a color transition runs.
                postInvalidateOnAnimation();
            }
            paint.setColor(drawnColor);
            updateOpacity();
            // Alpha is the color's alpha scaled by opacity, e.g. 255 × 0.5 rounds to 128.
            paint.setAlpha(Math.round(Color.alpha(drawnColor) * opacity));
            path.rewind();
            radii[0] = radii[1] = radii[2] = radii[3] = radius;
            path.addRoundRect(shape, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }

        /**
         * Starts a 120 ms fade only when the target changes, cancelling any running fade so that
         * the new one begins from the current opacity.
         */
        private void updateOpacity() {
            float desired = host.handleOpacity().value(
                    true, host.navigationHighlighted());
            if (desired == targetOpacity) {
                return;
            }
            targetOpacity = desired;
            if (opacityAnimator != null) {
                opacityAnimator.cancel();
            }
            opacityAnimator = ValueAnimator.ofFloat(opacity, desired);
            opacityAnimator.setDuration(120L);
            opacityAnimator.addUpdateListener(animation -> {
                opacity = (Float) animation.getAnimatedValue();
                invalidate();
            });
            opacityAnimator.start();
        }
    }
}
