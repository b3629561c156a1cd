/*
 * The long-press pick settings as a hooked process sees them. refresh asks the pick config
 * provider for the values the app keeps through PickPrefs and holds them for the hooks; until a
 * read succeeds, and after a failed one, the last values stay, starting from PickConfig's defaults.
 */
package dev.local.sunwindowdemo.pick;

import android.content.Context;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.ui.PickConfig;

import java.util.ArrayList;
import java.util.Set;

final class Config {
    private Config() {}

    private static volatile PickConfig sConfig = new PickConfig();

    static void refresh(Context context) {
        try {
            Bundle b = context.getContentResolver().call(ConfigProvider.URI, "get_config", null, null);
            if (b == null) return;
            ArrayList<String> excluded = b.getStringArrayList("excluded_pkgs");
            sConfig = new PickConfig(b.getBoolean("pick_enabled"), b.getInt("hold_ms"),
                    b.getBoolean("sys_select"), b.getBoolean("suppress"), b.getBoolean("suggest_mode"),
                    b.getBoolean("haptic_off"), b.getBoolean("freeform_gesture"), b.getInt("sensitivity"),
                    excluded == null ? Set.of() : Set.copyOf(excluded));
        } catch (Throwable ignored) {}
    }

    static boolean enabled() { return sConfig.getEnabled(); }
    static boolean suppress() { return sConfig.getSuppress(); }
    static boolean sysSelect() { return sConfig.getSysSelect(); }
    static boolean hapticOff() { return sConfig.getHapticOff(); }
    static boolean suggestMode() { return sConfig.getSuggestMode(); }
    static boolean isExcluded(String pkg) { return sConfig.getExcluded().contains(pkg); }
    static int sensitivity() { return sConfig.getSensitivity(); }
    static int holdMs() { return sConfig.getHoldMs(); }
}
