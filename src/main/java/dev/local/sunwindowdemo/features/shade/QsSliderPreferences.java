/*
 * Stores slider-related shade options as ints in ShadeStore preferences, using the same pattern as
 * the grid options. set normalizes, saves and broadcasts a change notice to SystemUI, and writeTo
 * exports all values into a Bundle. An instance's load snapshots such a Bundle and reports whether
 * anything changed, and get reads by ordinal.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

final class QsSliderPreferences {
    private static final String BROADCAST = "dev.nativecomplements.module.SHADE_CHANGED";

    enum Option {
        BRIGHTNESS_VISIBILITY("brightness_visibility", 0, 2, 0),
        BRIGHTNESS_BOTTOM("brightness_bottom", 0, 1, 0),
        ADAPTIVE_BRIGHTNESS_SHORTCUT("adaptive_brightness_shortcut", 0, 1, 0),
        MEDIA_SLIDER("media_slider", 0, 1, 0),
        VOLUME_COMPACT("volume_compact", 0, 1, 0),
        SLIDER_LAYOUT("slider_layout", 0, 1, 0),
        /**
         * The percentage of the music range that QsMediaVolumeTile restores on unmute, from 1 to
         * 100.
         */
        VOLUME_UNMUTE("volume_unmute", 1, 100, 50);

        final String key;
        final int min;
        final int max;
        final int initial;

        Option(String key, int min, int max, int initial) {
            this.key = "qs_" + key;
            this.min = min;
            this.max = max;
            this.initial = initial;
        }

        int normalize(int value) {
            // Out-of-range values become the initial value; for example, VOLUME_UNMUTE 0 becomes
            // 50.
            return value < min || value > max ? initial : value;
        }
    }

    /**
     * Starts as all zeros rather than defaults, so even a first load of pure defaults differs,
     * through VOLUME_UNMUTE's 50, and returns true.
     */
    private int[] values = new int[Option.values().length];

    static int read(Context context, Option option) {
        return option.normalize(ShadeStore.preferences(context)
            .getInt(option.key, option.initial));
    }

    static void set(Context context, Option option, int value) {
        ShadeStore.preferences(context).edit()
            .putInt(option.key, option.normalize(value)).apply();
        context.sendBroadcast(new Intent(BROADCAST).setPackage("com.android.systemui"), null,
            BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    static void writeTo(Context context, Bundle extras) {
        for (Option option : Option.values())
            extras.putInt(option.key, read(context, option));
    }

    boolean load(Bundle extras) {
        int[] next = new int[values.length];
        for (Option option : Option.values()) {
            // Null extras or a missing key give the initial value.
            int value = extras == null ? option.initial
                : extras.getInt(option.key, option.initial);
            next[option.ordinal()] = option.normalize(value);
        }
        // Returns false when every value matches the current snapshot, so callers can skip work;
        // true only after a real change is stored.
        if (Arrays.equals(values, next)) return false;
        values = next;
        return true;
    }

    int get(Option option) {
        return values[option.ordinal()];
    }
}
