/*
 * Keeps the dark AOD settings in the device-protected "dark_aod" preferences, the file and keys
 * SettingsBackup writes: enabled (boolean) and dark_lux (float). systemSnapshot packs them into
 * the Bundle DarkAodHost reads; DarkAodHost observes URI, which SettingsBackup notifies after a
 * restore.
 */
package dev.local.sunwindowdemo.features.darkaod;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public final class DarkAodStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.darkaod";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);

    private DarkAodStore() {}

    /**
     * Device-protected storage lets SystemUI read these preferences before the user unlocks.
     */
    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(
                "dark_aod", Context.MODE_PRIVATE);
    }

    /**
     * The dark threshold defaults to DarkAodPolicy's 1 lux; bright_lux is not stored, so
     * DarkAodHost uses its 5 lux default.
     */
    public static Bundle systemSnapshot(Context context) {
        SharedPreferences prefs = preferences(context);
        Bundle result = new Bundle();
        result.putBoolean("enabled", prefs.getBoolean("enabled", false));
        result.putFloat("dark_lux", prefs.getFloat("dark_lux", 1f));
        return result;
    }
}
