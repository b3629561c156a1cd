/*
 * Converts PickConfig to and from the private "settings" SharedPreferences. Missing keys read back
 * as the same defaults PickConfig declares. Saving clamps the numeric fields and writes every key
 * in one synchronous commit.
 */
package dev.local.sunwindowdemo.core.ui

import android.annotation.SuppressLint
import android.content.Context
import kotlin.ranges.coerceIn

/** PickConfig 與 settings SharedPreferences 之間的慣用轉換（讀檔預設 / 存的 commit）。 */
class PickPrefs(private val context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Excluded packages are stored as one comma-joined string. Reading splits it, trims each part
     * and drops blanks, so "a, ,b" gives {a, b} and an empty or missing value gives an empty set.
     */
    fun read(): PickConfig = PickConfig(
        enabled = if (prefs.contains("pick_enabled")) prefs.getBoolean("pick_enabled", true) else true,
        holdMs = prefs.getInt("hold_ms", 500),
        sysSelect = if (prefs.contains("sys_select")) prefs.getBoolean("sys_select", true) else true,
        suppress = if (prefs.contains("suppress")) prefs.getBoolean("suppress", false) else false,
        suggestMode = if (prefs.contains("suggest_mode")) prefs.getBoolean("suggest_mode", true) else true,
        hapticOff = if (prefs.contains("haptic_off")) prefs.getBoolean("haptic_off", false) else false,
        freeformGesture = if (prefs.contains("freeform_gesture")) prefs.getBoolean("freeform_gesture", true) else true,
        sensitivity = prefs.getInt("sensitivity", 1),
        excluded = prefs.getString("excluded_pkgs", "")
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    )

    @SuppressLint("ApplySharedPref")
    fun save(c: PickConfig) {
        // Out-of-range numbers are clamped before storing: holdMs 50 becomes 100, and sensitivity
        // 5 becomes 3.
        prefs.edit()
            .putBoolean("pick_enabled", c.enabled)
            .putInt("hold_ms", c.holdMs.coerceIn(100, 5000))
            .putBoolean("sys_select", c.sysSelect)
            .putBoolean("suppress", c.suppress)
            .putBoolean("suggest_mode", c.suggestMode)
            .putBoolean("haptic_off", c.hapticOff)
            .putBoolean("freeform_gesture", c.freeformGesture)
            .putInt("sensitivity", c.sensitivity.coerceIn(0, 3))
            .putString("excluded_pkgs", c.excluded.joinToString(","))
            .commit()
    }
}
