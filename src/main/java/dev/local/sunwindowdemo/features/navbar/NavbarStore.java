/*
 * Keeps the navigation handle settings in device-protected shared preferences and clamps every
 * value on both read and write. Each setter writes with apply() and then notifies
 * NavbarProvider.URI so that observers reload. systemSnapshot packs the current values into a
 * Bundle, and the Bundle overloads of handleSize and handleOpacity read them back with the same
 * defaults. The two records normalize their values whenever one is constructed.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class NavbarStore {
  public static final String AUTHORITY = "dev.nativecomplements.module.navbar";
  public static final String BOTTOM_STYLE = "bottom_style";
  public static final String HANDLE_WIDTH = "handle_width_percent";
  public static final String HANDLE_HEIGHT = "handle_height_dp";
  public static final String IDLE_OPACITY = "landscape_idle_opacity";
  public static final String ACTIVE_OPACITY = "landscape_active_opacity";
  public static final int MIN_WIDTH = 10;
  public static final int MAX_WIDTH = 75;
  public static final int MAX_HEIGHT = 6;
  /**
   * A width of 0 here means the orientation default from widthPercent.
   */
  static final HandleSize DEFAULT_SIZE = new HandleSize(0, MAX_HEIGHT);
  public static final HandleOpacity DEFAULT_OPACITY = new HandleOpacity(30, 65);

  private NavbarStore() {}

  /**
   * Device-protected storage lets these preferences be read before the user unlocks the device.
   */
  public static SharedPreferences preferences(Context context) {
    return context.createDeviceProtectedStorageContext().getSharedPreferences(
        "navbar_immersive", Context.MODE_PRIVATE);
  }

  public static Bundle systemSnapshot(Context context) {
    Bundle result = new Bundle();
    SharedPreferences prefs = preferences(context);
    result.putBoolean("enabled", prefs.getBoolean("enabled", false));
    result.putBoolean(BOTTOM_STYLE, prefs.getBoolean(BOTTOM_STYLE, false));
    HandleSize size = handleSize(prefs);
    result.putInt(HANDLE_WIDTH, size.width());
    result.putInt(HANDLE_HEIGHT, size.heightDp());
    HandleOpacity opacity = handleOpacity(prefs);
    result.putInt(IDLE_OPACITY, opacity.idle());
    result.putInt(ACTIVE_OPACITY, opacity.active());
    return result;
  }

  public static void setEnabled(Context context, boolean enabled) {
    set(context, "enabled", enabled);
  }

  public static void setBottomStyle(Context context, boolean bottom) {
    set(context, BOTTOM_STYLE, bottom);
  }

  public static HandleSize handleSize(SharedPreferences prefs) {
    return new HandleSize(prefs.getInt(HANDLE_WIDTH, 0),
        prefs.getInt(HANDLE_HEIGHT, MAX_HEIGHT));
  }

  static HandleSize handleSize(Bundle settings) {
    return new HandleSize(settings.getInt(HANDLE_WIDTH, 0),
        settings.getInt(HANDLE_HEIGHT, MAX_HEIGHT));
  }

  /**
   * Clamps the width to 10..75, so this setter can never store the 0 default; a request of 5
   * stores 10.
   */
  public static void setHandleWidth(Context context, int widthPercent) {
    setDimension(context, HANDLE_WIDTH,
        Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, widthPercent)));
  }

  public static void setHandleHeight(Context context, int heightDp) {
    setDimension(context, HANDLE_HEIGHT,
        Math.max(0, Math.min(MAX_HEIGHT, heightDp)));
  }

  public static HandleOpacity handleOpacity(SharedPreferences prefs) {
    return new HandleOpacity(
        prefs.getInt(IDLE_OPACITY, DEFAULT_OPACITY.idle()),
        prefs.getInt(ACTIVE_OPACITY, DEFAULT_OPACITY.active()));
  }

  static HandleOpacity handleOpacity(Bundle settings) {
    return new HandleOpacity(
        settings.getInt(IDLE_OPACITY, DEFAULT_OPACITY.idle()),
        settings.getInt(ACTIVE_OPACITY, DEFAULT_OPACITY.active()));
  }

  /**
   * The record clamps the pair before it is stored; idle 80 with active 50 becomes idle 80, active
   * 80.
   */
  public static void setHandleOpacity(Context context, int idle,
      int active) {
    HandleOpacity opacity = new HandleOpacity(idle, active);
    preferences(context).edit()
        .putInt(IDLE_OPACITY, opacity.idle())
        .putInt(ACTIVE_OPACITY, opacity.active())
        .apply();
    context.getContentResolver().notifyChange(NavbarProvider.URI, null);
  }

  private static void setDimension(Context context, String key, int value) {
    preferences(context).edit().putInt(key, value).apply();
    context.getContentResolver().notifyChange(NavbarProvider.URI, null);
  }

  /**
   * The idle value is capped at the stored active value: with active 65, a request of 90 stores
   * 65.
   */
  public static void setIdleOpacity(Context context, int percent) {
    HandleOpacity opacity = handleOpacity(preferences(context));
    setDimension(context, IDLE_OPACITY,
        Math.max(0, Math.min(opacity.active(), percent)));
  }

  /**
   * The active value is raised to at least the stored idle value, and capped at 100.
   */
  public static void setActiveOpacity(Context context, int percent) {
    HandleOpacity opacity = handleOpacity(preferences(context));
    setDimension(context, ACTIVE_OPACITY,
        Math.max(opacity.idle(), Math.min(100, percent)));
  }

  private static void set(Context context, String key, boolean value) {
    preferences(context).edit().putBoolean(key, value).apply();
    context.getContentResolver().notifyChange(NavbarProvider.URI, null);
  }

  public record HandleSize(int width, int heightDp) {
    public HandleSize {
      // A width of 0 selects the orientation-dependent default.
      width = width == 0 ? 0
          : Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width));
      // The height is clamped to 0..6 dp; a height of 9 becomes 6.
      heightDp = Math.max(0, Math.min(MAX_HEIGHT, heightDp));
    }

    public int widthPercent(boolean landscape) {
      // Example: a width of 0 gives 38 in landscape and 35 in portrait.
      return width == 0 ? (landscape ? 38 : 35) : width;
    }
  }

  public record HandleOpacity(int idle, int active) {
    public HandleOpacity {
      idle = Math.max(0, Math.min(100, idle));
      // active is clamped after idle, so it always ends up at or above idle.
      active = Math.max(idle, Math.min(100, active));
    }

    public float value(boolean landscape, boolean active) {
      // The idle opacity applies only in landscape when the handle is not active; with the
      // defaults, landscape idle gives 0.30 and everything else gives 0.65.
      return (landscape && !active ? idle : this.active) / 100f;
    }
  }
}
