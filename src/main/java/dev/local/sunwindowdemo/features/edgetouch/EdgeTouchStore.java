/*
 * Stores the edge-touch settings in device-protected SharedPreferences named edge_touch, so they
 * can be read before the first unlock, and defines the action names EdgeTouchHost listens for.
 * read turns the preferences into the Bundle the host consumes, clamping numbers to the same
 * ranges the geometry applies. The setters accept only known names, clamp, write, and then
 * broadcast CHANGED to SystemUI so the host reloads.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public final class EdgeTouchStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.edgetouch";
    public static final String CHANGED = "dev.nativecomplements.module.EDGE_TOUCH_CHANGED";
    public static final String REGIONS = "dev.nativecomplements.module.EDGE_INPUT_REGIONS";
    public static final String BACKEND =
            "dev.nativecomplements.module.EDGE_INPUT_BACKEND";
    public static final String NATIVE_SYNC =
            "dev.nativecomplements.module.EDGE_NATIVE_SYNC";
    public static final String SYSTEM_UI = "com.android.systemui";
    /**
     * Keys for the native state, kept package-private. read folds them into native_available and
     * native_managed.
     */
    static final String NATIVE_OWNED = "native_owned";
    static final String NATIVE_ENABLED = "native_enabled";
    static final String NATIVE_CHECKED = "native_checked";

    private EdgeTouchStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("edge_touch", Context.MODE_PRIVATE);
    }

    public static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static Bundle read(Context context) {
        var settings = preferences(context);
        var bundle = new Bundle();
        bundle.putBoolean("enabled", settings.getBoolean("enabled", false));
        var nativeEnabled = settings.getBoolean(NATIVE_ENABLED, false);
        var nativeOwned = settings.getBoolean(NATIVE_OWNED, false);
        // A check counts only when it was recorded under the current Build.FINGERPRINT. A check
        // stored under any other build, or missing, reads as unavailable.
        bundle.putBoolean("native_available", Build.FINGERPRINT.equals(
                settings.getString(NATIVE_CHECKED, null)));
        // Either flag alone makes the host skip its windows and hand control to the native side.
        bundle.putBoolean("native_managed", nativeEnabled || nativeOwned);
        bundle.putBoolean("left_enabled", settings.getBoolean("left_enabled", true));
        bundle.putBoolean("right_enabled", settings.getBoolean("right_enabled", true));
        bundle.putInt("left_width_dp", clamp(settings.getInt("left_width_dp", 8), 1, 48));
        bundle.putInt("right_width_dp", clamp(settings.getInt("right_width_dp", 8), 1, 48));
        bundle.putInt("height_percent", clamp(settings.getInt("height_percent", 80), 20, 100));
        bundle.putInt("position_percent", clamp(settings.getInt("position_percent", 50), 0, 100));
        bundle.putInt("corner_dp", clamp(settings.getInt("corner_dp", 24), 0, 64));
        return bundle;
    }

    /**
     * Only the three switch keys are written. Any other name throws before anything is stored or
     * broadcast.
     */
    public static void setBoolean(Context context, String name, boolean value) {
        switch (name) {
            case "enabled", "left_enabled", "right_enabled" -> {
                preferences(context).edit().putBoolean(name, value).apply();
                changed(context);
            }
            default -> throw new IllegalArgumentException("edge touch preference");
        }
    }

    /**
     * An unknown name throws at the first switch, so nothing is written. Example: setNumber with
     * height_percent and 5 stores 20.
     */
    public static void setNumber(Context context, String name, int value) {
        var minimum = switch (name) {
            case "left_width_dp", "right_width_dp" -> 1;
            case "height_percent" -> 20;
            case "position_percent", "corner_dp" -> 0;
            default -> throw new IllegalArgumentException("edge touch preference");
        };
        var maximum = switch (name) {
            case "left_width_dp", "right_width_dp" -> 48;
            case "height_percent" -> 100;
            case "position_percent" -> 100;
            case "corner_dp" -> 64;
            default -> throw new IllegalArgumentException("edge touch preference");
        };
        // apply writes to disk in the background, but the in-memory preferences are already
        // updated when the broadcast below goes out.
        preferences(context).edit().putInt(name, clamp(value, minimum, maximum)).apply();
        changed(context);
    }

    /**
     * Sent only to SystemUI with the sender's identity shared. EdgeTouchHost reloads only when
     * that identity is the dev.nativecomplements.module uid.
     */
    public static void changed(Context context) {
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true)
                        .toBundle());
    }
}
