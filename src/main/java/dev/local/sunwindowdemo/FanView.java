/*
 * Draws a fan of round shortcut slots anchored near the lower left or lower right corner and lets
 * a pointer select one. Slot 0 is an accent disc with three dots, and slot n shows apps[n-1]. ox,
 * oy and radius place the fan from the view size and bottom inset. The first onDraw posts
 * startEntry, which animates progress from 0 to 1, and progress scales the radius and the alpha.
 * pointer stores the slot under a screen point, picked turns it into a key, and detaching cancels
 * the animation.
 */
package dev.local.sunwindowdemo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

final class FanView extends View {
    private final List<ShortcutTarget> apps;
    private final boolean right;
    private final float icon;
    private final float requested;
    private final float bottom;
    private final int selectionDistance;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ValueAnimator animator;
    private boolean firstFrame;
    private float progress;
    /**
     * -1 means nothing is selected, 0 the leading slot, and n the app at index n-1.
     */
    private int selected = -1;

    FanView(Context c, List<ShortcutTarget> apps, boolean right, float icon,
            float radius, float bottom, int selectionDistance) {
        super(c);
        // Copied so that updateApps can replace entries without changing the caller's list.
        this.apps = new ArrayList<>(apps);
        this.right = right;
        this.icon = icon;
        requested = radius;
        this.bottom = bottom;
        this.selectionDistance = selectionDistance;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private int themeColor(int attribute, int fallback) {
        TypedValue value = new TypedValue();
        try {
            // A color resource id is preferred over raw data; an unresolved attribute or a runtime
            // failure gives the fallback.
            if (getContext().getTheme().resolveAttribute(attribute, value, true)) {
                return value.resourceId != 0 ? getContext().getColor(value.resourceId) : value.data;
            }
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    private float ox() {
        // Example: right side, width 1080, icon 96 gives 1080 - 48 - 12 = 1020.
        return right ? getWidth() - icon / 2 - 12 : icon / 2 + 12;
    }

    // In landscape the navigation bar inset replaces the configured bottom margin.
    private float bottomInset() {
        float inset = bottom;
        // The inset is replaced only when the view is wider than tall and root insets are
        // available.
        if (getWidth() > getHeight()) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                inset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            }
        }
        return inset;
    }

    private float oy() {
        return getHeight() - bottomInset() - icon / 2 - 12;
    }

    private float radius() {
        // The cap keeps the fan inside the view with a 28px margin: width 1080, height 2000, inset
        // 100 and icon 96 give min(956, 1776) = 956. The slot count includes the leading slot.
        float max = Math.min(getWidth() - icon - 28, getHeight() - bottomInset() - icon - 28);
        return (float) Math.min(Rules.radius(requested, icon, apps.size() + 1), max);
    }

    private float drawnRadius() {
        // Grows from 88% at progress 0 to 100% at 1, so a radius of 400 is drawn at 352 when the
        // entry starts.
        return radius() * (0.88f + progress * 0.12f);
    }

    int pointer(float screenX, float screenY) {
        int[] raw = new int[2];
        getLocationOnScreen(raw);
        float x = screenX - raw[0];
        float y = screenY - raw[1];
        // Local coordinates are mirrored for the right side, so dx grows away from the anchored
        // edge; dy grows upward.
        float dx = right ? ox() - x : x - ox();
        float dy = oy() - y;
        // drawnRadius is used so that hit testing follows the slots as they are drawn during the
        // entry animation.
        selected = Rules.fanSelection(
                dx, dy, drawnRadius(), icon, apps.size() + 1, selectionDistance);
        invalidate();
        return selected;
    }

    String picked() {
        // Returns "" for the leading slot and null when nothing is selected.
        return selected < 0 ? null : selected == 0 ? "" : apps.get(selected - 1).key();
    }

    void updateApps(List<AppCatalog.App> latest) {
        for (int index = 0; index < apps.size(); index++) {
            // Entries that fromKey cannot resolve against latest keep their previous target.
            ShortcutTarget updated =
                    ShortcutTarget.fromKey(getContext(), apps.get(index).key(), latest);
            if (updated != null) {
                apps.set(index, updated);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = ox();
        float y = oy();
        float expandedRadius = drawnRadius();
        paint.setColor(0xEE20252C);
        paint.setAlpha((int) (progress * 235));
        for (int index = 0; index <= apps.size(); index++) {
            // The angle is in degrees; x is mirrored on the right side, and y is subtracted
            // because screen y grows downward.
            double angle = Math.toRadians(Rules.angle(index, apps.size() + 1));
            float cx = x + (right ? -1 : 1) * expandedRadius * (float) Math.cos(angle);
            float cy = y - expandedRadius * (float) Math.sin(angle);
            // The selected slot is drawn 12% larger.
            float draw = icon * (selected == index ? 1.12f : 1f);
            if (index == 0) {
                paint.setColor(themeColor(android.R.attr.colorAccent, 0xFF6750A4));
                paint.setAlpha((int) (progress * 255));
                // The leading disc is 5px wider than the icon radius, and the else branch draws
                // its dots on top.
                canvas.drawCircle(cx, cy, draw / 2 + 5, paint);
            }
            if (index > 0 && apps.get(index - 1).icon != null) {
                Drawable shortcutIcon = apps.get(index - 1).icon;
                // Quick actions that aren't payment targets are drawn as a tinted glyph on a
                // colored disc, inset 22% on each side.
                boolean tinted = apps.get(index - 1).quick
                        && PaymentShortcuts.target(apps.get(index - 1).action) == null;
                // The finally block always puts back the drawable's bounds and alpha and restores
                // the canvas; the tint is cleared rather than restored.
                int saved = canvas.save();
                Rect bounds = new Rect(shortcutIcon.getBounds());
                int alpha = shortcutIcon.getAlpha();
                try {
                    if (tinted) {
                        paint.setColor(QuickActionCatalog.shortcutColor(getContext(), true));
                        paint.setAlpha((int) (progress * 255));
                        canvas.drawCircle(cx, cy, draw / 2, paint);
                        shortcutIcon.setTint(QuickActionCatalog.shortcutColor(getContext(), false));
                    }
                    canvas.translate(cx - draw / 2, cy - draw / 2);
                    canvas.clipRect(0, 0, draw, draw);
                    if (tinted) {
                        float padding = draw * 0.22f;
                        shortcutIcon.setBounds(Math.round(padding),
                                Math.round(padding),
                                Math.round(draw - padding),
                                Math.round(draw - padding));
                    } else {
                        shortcutIcon.setBounds(0, 0, Math.round(draw), Math.round(draw));
                    }
                    shortcutIcon.setAlpha((int) (progress * 255));
                    shortcutIcon.draw(canvas);
                } finally {
                    shortcutIcon.setBounds(bounds);
                    shortcutIcon.setAlpha(alpha);
                    if (tinted) {
                        shortcutIcon.setTintList(null);
                    }
                    canvas.restoreToCount(saved);
                }
            } else {
                // This branch also serves apps without an icon. The dot color is black when the
                // accent luminance is above 0.45, otherwise white.
                int background = themeColor(android.R.attr.colorAccent, 0xFF6750A4);
                int glyphColor = Color.luminance(background) > 0.45
                        ? Color.BLACK : Color.WHITE;
                paint.setColor(glyphColor);
                paint.setAlpha((int) (progress * 255));
                float gap = draw * 0.2f;
                for (int dot = -1; dot <= 1; dot++) {
                    // Three dots spaced 20% of the slot size apart, each with a radius of 6.5% of
                    // it.
                    canvas.drawCircle(cx + dot * gap, cy, draw * 0.065f, paint);
                }
            }
        }
        if (!firstFrame) {
            firstFrame = true;
            // The entry animation starts on the next animation frame after the first draw, and
            // only once.
            postOnAnimation(startEntry);
        }
    }

    private final Runnable startEntry = () -> {
        // A post that runs after detachment starts no animator.
        if (!isAttachedToWindow()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(160);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    };

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending startEntry and stops the animator so that it no longer invalidates a
        // detached view.
        removeCallbacks(startEntry);
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
