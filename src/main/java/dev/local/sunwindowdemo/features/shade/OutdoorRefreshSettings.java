/*
 * Stores the outdoor refresh options (an enabled flag, a trigger, and brightness and light
 * thresholds) in the shade preference store and publishes them. read and snapshot return clamped
 * values with defaults filled in. save writes them and notifies observers of URI. Options.from
 * rebuilds the same record from a bundle built by snapshot.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

final class OutdoorRefreshSettings {
    static final String READ = "outdoorRefresh";
    static final Uri URI =
            Uri.parse("content://dev.nativecomplements.module.shade/outdoor-refresh");
    private static final String ENABLED = "outdoor_refresh_enabled";
    private static final String TRIGGER = "outdoor_refresh_trigger";
    private static final String BRIGHTNESS = "outdoor_refresh_brightness";
    private static final String LIGHT = "outdoor_refresh_light";
    private static final int DEFAULT_BRIGHTNESS = 80;
    private static final int DEFAULT_LIGHT = 6000;

    /**
     * readTrigger falls back to MANUAL for any missing or unknown name.
     */
    enum Trigger { MANUAL, BRIGHTNESS, LIGHT }

    record Options(boolean enabled, Trigger trigger, int brightness, int light) {
        /**
         * Every construction path clamps, so stored or bundled values out of range are corrected.
         * For example, brightness 0 becomes 1 and light 50000 becomes 30000.
         */
        Options {
            brightness = Math.clamp(brightness, 1, 100);
            light = Math.clamp(light, 100, 30_000);
        }

        static Options from(Bundle values) {
            // A bundle without the enabled key yields false, and missing thresholds take the same
            // defaults as read.
            return new Options(values.getBoolean(ENABLED), readTrigger(values.getString(TRIGGER)),
                    values.getInt(BRIGHTNESS, DEFAULT_BRIGHTNESS), values.getInt(LIGHT, DEFAULT_LIGHT));
        }
    }

    private OutdoorRefreshSettings() {
    }

    static boolean supportedDevice() {
        // Requires both the API level and an exact match on Build.DEVICE.
        return Build.VERSION.SDK_INT == 37 && "dada".equals(Build.DEVICE);
    }

    static Options read(Context context) {
        var preferences = ShadeStore.preferences(context);
        return new Options(preferences.getBoolean(ENABLED, false),
                readTrigger(preferences.getString(TRIGGER, null)),
                preferences.getInt(BRIGHTNESS, DEFAULT_BRIGHTNESS),
                preferences.getInt(LIGHT, DEFAULT_LIGHT));
    }

    static void save(Context context, Options options) {
        ShadeStore.preferences(context).edit()
                .putBoolean(ENABLED, options.enabled())
                .putString(TRIGGER, options.trigger().name())
                .putInt(BRIGHTNESS, options.brightness())
                .putInt(LIGHT, options.light())
                .apply();
        // Observers are notified after apply; apply updates the in-memory preferences at once, so
        // a read triggered by the change sees the new values.
        context.getContentResolver().notifyChange(URI, null);
    }

    static Bundle snapshot(Context context) {
        // Goes through read, so the snapshot always holds clamped values and a valid trigger name.
        Options options = read(context);
        var snapshot = new Bundle();
        snapshot.putBoolean(ENABLED, options.enabled());
        snapshot.putString(TRIGGER, options.trigger().name());
        snapshot.putInt(BRIGHTNESS, options.brightness());
        snapshot.putInt(LIGHT, options.light());
        return snapshot;
    }

    private static Trigger readTrigger(String value) {
        if (value != null) {
            for (Trigger trigger : Trigger.values()) {
                if (trigger.name().equals(value)) return trigger;
            }
        }
        return Trigger.MANUAL;
    }
}
