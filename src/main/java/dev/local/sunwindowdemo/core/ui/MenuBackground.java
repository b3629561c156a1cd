/*
 * Gives a menu view a rounded background: a blurred, tinted backdrop when cross-window blur is
 * available, otherwise an opaque rounded rectangle. `bind` keeps one instance per view in a view
 * tag and stores its color, radius and enabled flag. `refresh`, run from `bind` and on attach,
 * asks the window manager whether blur is on and subscribes to changes. `draw` builds the blur
 * drawable through hidden ViewRootImpl methods and falls back to the opaque shape on any failure.
 * Detaching unsubscribes and drops the blur drawable.
 */
package dev.local.sunwindowdemo.core.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;

import dev.local.sunwindowdemo.R;

import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class MenuBackground implements View.OnAttachStateChangeListener {
    private final View view;
    /**
     * Blur on/off callbacks still respect the current enabled flag, so a disabled background stays
     * opaque.
     */
    private final Consumer<Boolean> listener = active ->
            draw(active && this.enabled);
    private Drawable blur;
    private WindowManager manager;
    private boolean listening;
    private boolean enabled;
    private int color;
    private float radius;

    /**
     * The tag lets later `bind` calls reuse this instance, and the attach listener ties its
     * lifetime to the view.
     */
    private MenuBackground(View view) {
        this.view = view;
        view.setTag(R.id.menu_background, this);
        view.addOnAttachStateChangeListener(this);
    }

    public static void bind(View view, boolean enabled, int body, float radius) {
        Object existing = view.getTag(R.id.menu_background);
        MenuBackground background = existing instanceof MenuBackground
                ? (MenuBackground) existing : new MenuBackground(view);
        // Identical arguments skip the redraw; a change to any of the three, including enabled
        // alone, redraws.
        if (background.color == body && background.radius == radius && background.enabled == enabled) return;
        background.enabled = enabled;
        background.color = body;
        background.radius = radius;
        background.refresh();
    }

    private void refresh() {
        boolean active = false;
        if (view.isAttachedToWindow() && enabled) {
            try {
                // The manager is fetched again on each refresh from the root view's context, since
                // the view may have moved to another window.
                manager = view.getRootView().getContext().getSystemService(WindowManager.class);
                // The flag prevents registering the same listener twice across repeated refreshes.
                if (!listening) {
                    listening = true;
                    manager.addCrossWindowBlurEnabledListener(listener);
                }
                active = manager.isCrossWindowBlurEnabled();
            } catch (RuntimeException ignored) {
                stopListening();
            }
        } else {
            stopListening();
        }
        draw(active && enabled);
    }

    private void draw(boolean active) {
        if (active && view.isHardwareAccelerated()) {
            try {
                // The blur drawable is created once and reused until it is released on fallback or
                // detach.
                if (blur == null) {
                    Method getViewRootImpl = View.class.getDeclaredMethod("getViewRootImpl");
                    getViewRootImpl.setAccessible(true);
                    Object root = getViewRootImpl.invoke(view);
                    Method createBlur = root.getClass().getMethod("createBackgroundBlurDrawable");
                    blur = (Drawable) createBlur.invoke(root);
                }
                Class<?> type = blur.getClass();
                // 24 dp in pixels; for example, density 2.75 gives 66 px.
                int blurRadius = Math.round(24f * view.getResources().getDisplayMetrics().density);
                type.getMethod("setBlurRadius", int.class).invoke(blur, blurRadius);
                type.getMethod("setCornerRadius", float.class).invoke(blur, radius);
                // Translucent tint of the menu color over the blurred backdrop.
                type.getMethod("setColor", int.class).invoke(blur, 0xB8000000 | (color & 0x00FFFFFF));
                view.setBackground(blur);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                releaseBlur();
            }
        } else {
            releaseBlur();
        }
        GradientDrawable opaque = new GradientDrawable();
        // The opaque fallback takes only the RGB of the color, dropping any alpha.
        opaque.setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        opaque.setCornerRadius(radius);
        view.setBackground(opaque);
    }

    private void releaseBlur() {
        if (blur == null) return;
        try {
            // Zeroes the radius before dropping the reference; failures are ignored because the
            // drawable is discarded either way.
            blur.getClass().getMethod("setBlurRadius", int.class).invoke(blur, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        blur = null;
    }

    private void stopListening() {
        if (listening && manager != null) {
            try {
                manager.removeCrossWindowBlurEnabledListener(listener);
            } catch (RuntimeException ignored) {
            }
        }
        // Cleared even if removal failed or no manager was set, so the next refresh registers
        // afresh.
        listening = false;
    }

    @Override public void onViewAttachedToWindow(View attached) { refresh(); }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        stopListening();
        releaseBlur();
    }
}
