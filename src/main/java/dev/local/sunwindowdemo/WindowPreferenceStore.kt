/*
 * Exposes the window feature's settings as one typed snapshot and a set of checked writers. read()
 * collects every value from Config into WindowPreferences, copying its collections. Each writer
 * checks or clamps its input, saves it, then calls ConfigProvider.changed. The enabled flag is
 * saved through WindowBackendEligibility rather than the preferences file.
 */
package dev.local.sunwindowdemo

import android.content.Context
import android.content.SharedPreferences
import dev.local.sunwindowdemo.core.WindowBackendEligibility

class WindowPreferenceStore(private val context: Context) {
    companion object {
        const val MAX_TARGETS = 12
    }

    private val config = Config(context)
    /**
     * The !! throws at construction if Config exposes no preferences.
     */
    val preferences: SharedPreferences = config.prefs!!

    /**
     * Arguments are positional, so reordering two values of the same type would silently swap
     * them.
     */
    fun read(): WindowPreferences = WindowPreferences(
        config.enabled(), config.longBackWindow(),
        config.targets().toList(), config.targetLabels().toMap(), config.blocked().toSet(),
        config.heat(), config.distance(), config.selectionDistance(), config.radius(), config.icon(), config.fanCount(),
        config.hideTopHint(), config.showHeat(), config.menuBlur(), config.windowDim(),
        config.landscapeOff(), config.keyboardOff(), config.autoMinimizeOnOpen(), config.endOnClose(),
        config.keepEdgeAwake(), config.hideRecents(), config.doubleClose(), config.notificationWindow(),
        config.landscapeShareWindow(), config.contactSwitch(), config.swipeMini(), config.swipeMiniHint(),
        config.windowExcludedPackages().toSet(),
    )

    internal fun enable() {
        WindowBackendEligibility.saveEnabled(context, true)
        ConfigProvider.changed(context)
    }

    fun boolean(key: String, value: Boolean) {
        // Turning the feature on must go through enable()
        require(key != "enabled" || !value) { "Use the checked enable path" }
        // Any key not listed throws IllegalArgumentException before anything is saved.
        require(key in setOf("enabled", "longBackWindow", "hideTopHint", "showHeat", "menuBlur", "landscape",
            "keyboard", "hideRecents", "doubleClose", "contactSwitch", "notificationWindow",
            "landscapeShareWindow", "autoMinimizeOnOpen", "endOnClose", "keepEdgeAwake", "swipeMini",
            "swipeMiniHint"))
        // Only a false "enabled" reaches this branch, because the earlier require rejects true.
        if (key == "enabled") WindowBackendEligibility.saveEnabled(context, value)
        else preferences.edit().putBoolean(key, value).apply()
        ConfigProvider.changed(context)
    }

    /**
     * For example, number("fanCount", 9) stores 5. An unknown key throws IllegalStateException and
     * skips the change notification.
     */
    fun number(key: String, value: Int) {
        // Each numeric preference is clamped to its allowed range before saving
        when (key) {
            "heat" -> { preferences.edit().putInt(key, value.coerceIn(36, 72)).apply(); ConfigProvider.changed(context) }
            "distance" -> { preferences.edit().putInt(key, value.coerceIn(24, 100)).apply(); ConfigProvider.changed(context) }
            "selectionDistance" -> { preferences.edit().putInt(key, value.coerceIn(50, 100)).apply(); ConfigProvider.changed(context) }
            "radius" -> { preferences.edit().putInt(key, value.coerceIn(120, 260)).apply(); ConfigProvider.changed(context) }
            "windowDim" -> { preferences.edit().putInt(key, value.coerceIn(0, 100)).apply(); ConfigProvider.changed(context) }
            "icon" -> { preferences.edit().putInt(key, value.coerceIn(32, 56)).apply(); ConfigProvider.changed(context) }
            "fanCount" -> { preferences.edit().putInt(key, value.coerceIn(1, 5)).apply(); ConfigProvider.changed(context) }
            else -> error("Unknown preference")
        }
    }
    /**
     * Invalid keys are dropped and duplicates keep their first position, so ["a", "b", "a"] is
     * saved as ["a", "b"].
     */
    fun apps(packages: List<String>) { config.targets(packages.filter(ShortcutTarget::validKey).distinct()); ConfigProvider.changed(context) }
    /**
     * Unlike blocked(), this set is stored without per-package validation.
     */
    fun windowExcludedPackages(packages: Set<String>) { config.windowExcludedPackages(packages); ConfigProvider.changed(context) }
    /**
     * Only packages passing Rules.validPackage are kept. An empty result is still saved.
     */
    fun blocked(packages: Set<String>) { preferences.edit().putStringSet("blocked", packages.filter(Rules::validPackage).toSet()).apply(); ConfigProvider.changed(context) }
}
