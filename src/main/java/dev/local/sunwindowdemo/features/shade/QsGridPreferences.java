/*
 * Stores quick-settings grid options as ints in ShadeStore preferences and hands them to SystemUI.
 * The static methods are the writing side: set normalizes, saves and broadcasts a change notice,
 * and writeTo packs every current value into a Bundle. An instance is the reading side: load turns
 * such a Bundle into a snapshot array, and get reads from it by ordinal.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class QsGridPreferences {
    private static final String BROADCAST = "dev.nativecomplements.module.SHADE_CHANGED";

    enum Option {
        PORTRAIT_COLUMNS("portrait_columns", 0, 6, 0),
        PORTRAIT_ROWS("portrait_rows", 0, 6, 0),
        PORTRAIT_COMPACT_ROWS("portrait_compact_rows", 0, 3, 0),
        LANDSCAPE_COLUMNS("landscape_columns", 0, 8, 0),
        LANDSCAPE_ROWS("landscape_rows", 0, 6, 0),
        LANDSCAPE_COMPACT_ROWS("landscape_compact_rows", 0, 3, 0),
        LABEL_SIZE("label_size", 70, 130, 100),
        SECONDARY_LABEL_SIZE("secondary_label_size", 70, 130, 100),
        ROUND_TILES("round_tiles", 0, 1, 0);

        final String key;
        final int min, max, initial;

        Option(String key, int min, int max, int initial) {
            this.key = "qs_grid_" + key;
            this.min = min;
            this.max = max;
            this.initial = initial;
        }

        int normalize(int value) {
            // For column counts, 1 is rejected and replaced by the initial value, so the accepted
            // values are 0 or 2 to max.
            if ((this == PORTRAIT_COLUMNS || this == LANDSCAPE_COLUMNS) && value == 1) return initial;
            // Out-of-range values fall back to the initial value; for example, LABEL_SIZE 150
            // becomes 100.
            return value < min || value > max ? initial : value;
        }
    }

    /**
     * load swaps in a whole new array, so readers of this volatile field see either the old
     * snapshot or the new one, never a half-filled array.
     */
    private volatile int[] values = defaults();

    static int read(Context context, Option option) {
        // Stored values are normalized again on read, so a value saved under older bounds still
        // comes back in range.
        return option.normalize(ShadeStore.preferences(context)
            .getInt(option.key, option.initial));
    }

    static void set(Context context, Option option, int value) {
        ShadeStore.preferences(context).edit()
            .putInt(option.key, option.normalize(value)).apply();
        // The broadcast is limited to the SystemUI package and carries no values, only the notice
        // that something changed.
        context.sendBroadcast(new Intent(BROADCAST).setPackage("com.android.systemui"), null,
            BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    static void writeTo(Context context, Bundle extras) {
        for (Option option : Option.values())
            extras.putInt(option.key, read(context, option));
    }

    void load(Bundle extras) {
        // Null extras yield all defaults; a missing key yields that option's initial value.
        int[] next = defaults();
        if (extras != null) {
            for (Option option : Option.values())
                next[option.ordinal()] = option.normalize(extras.getInt(option.key, option.initial));
        }
        values = next;
    }

    int get(Option option) {
        return values[option.ordinal()];
    }

    private static int[] defaults() {
        int[] result = new int[Option.values().length];
        // The array is indexed by ordinal, matching get.
        for (Option option : Option.values()) result[option.ordinal()] = option.initial;
        return result;
    }
}
