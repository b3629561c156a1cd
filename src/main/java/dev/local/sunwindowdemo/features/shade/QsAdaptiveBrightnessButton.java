/*
 * Shows and flips the system's automatic screen-brightness setting as a quick-settings button. A
 * click toggles the setting between manual and automatic, and a long press opens display settings.
 * While the view is attached, a content observer calls sync whenever the setting changes from
 * anywhere. sync reads the setting, updates the checked state and the ripple tint, then either
 * animates or jumps a 0..1 fraction. drawState turns that fraction into a corner radius and
 * blended surface and icon colors. readColors must run before sync so the blend has real
 * endpoints, and it runs again on every configuration change.
 */
package dev.local.sunwindowdemo.features.shade;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Locale;

final class QsAdaptiveBrightnessButton extends ImageButton {
    static final float SIZE_DP = 44f;
    
    private static final String TAG = "PixelOSControlCenter";
    private static final String MODE = Settings.System.SCREEN_BRIGHTNESS_MODE;
    /**
     * surface is the ripple's content and mask bounds the ripple; drawState gives both the same
     * corner radius so the ripple follows the visible shape.
     */
    private final GradientDrawable surface = new GradientDrawable();
    private final GradientDrawable mask = new GradientDrawable();
    private final ArgbEvaluator colors = new ArgbEvaluator();
    private final RippleDrawable ripple;
    private final ContentObserver observer;
    private ValueAnimator animator;

    /**
     * The last mode sync applied; sync compares against it to skip redundant animations, and
     * accessibility reports it as the checked state.
     */
    private boolean automatic;
    private int activeSurface;
    private int inactiveSurface;
    private int activeIcon;
    private int inactiveIcon;
    /**
     * Current position between the inactive (0) and active (1) look; a new animation starts from
     * here, so an interrupted transition continues instead of jumping.
     */
    private float fraction;

    QsAdaptiveBrightnessButton(Context context) {
        super(context);
        // The mask only needs to be opaque so the ripple fills exactly the rounded shape.
        mask.setColor(0xFFFFFFFF);
        // The transparent starting ripple color is replaced by a tinted one on the first sync
        // below.
        ripple = new RippleDrawable(ColorStateList.valueOf(Color.TRANSPARENT), surface, mask);
        setBackground(ripple);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = Math.round(dp(10));
        setPadding(padding, padding, padding, padding);
        loadIcon();
        setFocusable(true);
        setContentDescription(inChinese() ? "自适应亮度" : "Adaptive brightness");
        // The handler uses the main looper so onChange, and therefore every view update in sync,
        // runs on the UI thread.
        observer = new ContentObserver(new Handler(context.getMainLooper())) {
            @Override public void onChange(boolean self) {
                sync(true);
            }
        };
        setOnClickListener(view -> toggleMode());
        setOnLongClickListener(view -> openDisplaySettings());
        // Colors are read before the first sync; otherwise drawState would blend between
        // zero-valued colors.
        readColors();
        sync(false);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is registered only while attached, so sync(false) catches any change made
        // while the view was detached.
        getContext().getContentResolver().registerContentObserver(Settings.System.getUriFor(MODE), false, observer);
        sync(false);
    }

    @Override protected void onDetachedFromWindow() {
        getContext().getContentResolver().unregisterContentObserver(observer);
        // Cancelling stops update callbacks from redrawing a detached view.
        if (animator != null) animator.cancel();
        animator = null;
        super.onDetachedFromWindow();
    }

    @Override protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setContentDescription(inChinese() ? "自适应亮度" : "Adaptive brightness");
        readColors();
        // Redraws at once, without animation, so the new colors and locale text apply immediately.
        sync(false);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setCheckable(true);
        info.setChecked(automatic);
    }

    private int readMode() {
        // A missing setting is treated as manual.
        return Settings.System.getInt(getContext().getContentResolver(), MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private void toggleMode() {
        try {
            // Any value other than automatic counts as manual, so it flips to automatic.
            int next = readMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            // If the write returns false, there is no haptic feedback and no redraw. A thrown
            // failure, such as a missing write permission, is a RuntimeException and is only
            // logged below.
            if (Settings.System.putInt(getContext().getContentResolver(), MODE, next)) {
                performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                // Animates right away; the observer's later callback sees the same mode and
                // returns early in sync.
                sync(true);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not change adaptive brightness", error);
        }
    }

    private boolean openDisplaySettings() {
        try {
            // NEW_TASK is set because the view's context is not required to be an activity.
            Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Returning true consumes the long press, so no click follows it.
            return true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not open display settings", error);
            return false;
        }
    }

    private void sync(boolean animate) {
        boolean next = readMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        // Only animated calls stop when nothing changed, which keeps a duplicate observer
        // notification from restarting the animation. Non-animated calls always redraw, as they
        // must after colors change.
        if (animate && next == automatic) return;
        automatic = next;
        setStateDescription(inChinese() ? (next ? "已开启" : "已关闭") : (next ? "On" : "Off"));
        // Keeps the icon color's RGB and forces its alpha to 0x20, because & binds tighter than |;
        // an icon color of 0xFFFFFFFF gives a ripple of 0x20FFFFFF.
        ripple.setColor(ColorStateList.valueOf((next ? activeIcon : inactiveIcon) & 0x00FFFFFF | 0x20000000));
        float target = next ? 1f : 0f;
        // Any running animation is cancelled first so two animators never write fraction at once.
        if (animator != null) animator.cancel();
        // If fraction already equals the target, drawState runs directly instead of starting a
        // zero-length animation.
        if (animate && fraction != target) {
            animator = ValueAnimator.ofFloat(fraction, target);
            animator.setDuration(200);
            animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
            animator.addUpdateListener(value -> drawState((float) value.getAnimatedValue()));
            animator.start();
        } else drawState(target);
    }

    private void drawState(float value) {
        fraction = value;
        // Radius goes from 22dp at 0, which is half of SIZE_DP and therefore a circle at that
        // size, to 12dp at 1; at 0.5 it is 17dp.
        float radius = dp(22f - 10f * value);
        surface.setCornerRadius(radius);
        mask.setCornerRadius(radius);
        // ArgbEvaluator blends each channel separately between the inactive and active colors.
        surface.setColor((int) colors.evaluate(value, inactiveSurface, activeSurface));
        setColorFilter((int) colors.evaluate(value, inactiveIcon, activeIcon));
    }

    private void loadIcon() {
        Resources resources = getResources();
        // getIdentifier returns 0 when SystemUI has no such drawable, and then the button keeps no
        // image.
        int icon = resources.getIdentifier("ic_qs_autobrightness", "drawable", "com.android.systemui");
        if (icon != 0) setImageResource(icon);
    }

    private void readColors() {
        // Each color is looked up by name among SystemUI's resources; the given fallback is used
        // when the name is missing.
        activeSurface = systemColor("materialColorPrimary", 0xFF6750A4);
        inactiveSurface = systemColor("materialColorSurfaceContainerHigh", 0xFFECE6F0);
        activeIcon = systemColor("materialColorOnPrimary", 0xFFFFFFFF);
        inactiveIcon = systemColor("materialColorOnSurface", 0xFF1D1B20);
    }

    private int systemColor(String name, int fallback) {
        int id = getResources().getIdentifier(name, "color", "com.android.systemui");
        // Id 0 means the name was not found.
        if (id == 0) return fallback;
        try {
            return getContext().getColor(id);
        } catch (Resources.NotFoundException error) {
            return fallback;
        }
    }

    private float dp(float value) {
        // Converts dp to pixels using the current display density.
        return value * getResources().getDisplayMetrics().density;
    }

    private boolean inChinese() {
        Configuration configuration = getResources().getConfiguration();
        // Only the first locale is checked, and any variant whose language is Chinese matches.
        return Locale.CHINESE.getLanguage().equals(
            configuration.getLocales().get(0).getLanguage());
    }
}
