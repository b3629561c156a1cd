/*
 * Keeps appearance settings as typed properties over one private SharedPreferences file. Each
 * getter reads the stored value with a fixed default. Each setter writes asynchronously with
 * apply, which still updates the in-memory copy at once, so a read right after a write returns the
 * new value.
 */
package dev.local.sunwindowdemo.core.ui

import android.content.Context
import android.content.SharedPreferences

/** Persisted appearance prefs (dark mode + wallpaper theming). */
class UiPreferences(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so a fresh install follows the system dark setting; darkOverride is stored
     * separately and keeps its own value.
     */
    var darkFollowSystem: Boolean
        get() = prefs.getBoolean(KEY_DARK_FOLLOW, true)
        set(value) = prefs.edit().putBoolean(KEY_DARK_FOLLOW, value).apply()

    var darkOverride: Boolean
        get() = prefs.getBoolean(KEY_DARK_OVERRIDE, false)
        set(value) = prefs.edit().putBoolean(KEY_DARK_OVERRIDE, value).apply()

    var dynamicColor: Boolean
        get() = prefs.getBoolean(KEY_DYNAMIC, true)
        set(value) = prefs.edit().putBoolean(KEY_DYNAMIC, value).apply()

    /**
     * Stored as a raw Int defaulting to 0; nothing here limits the range of values written.
     */
    var wallpaperMode: Int
        get() = prefs.getInt(KEY_WALLPAPER_MODE, 0)
        set(value) = prefs.edit().putInt(KEY_WALLPAPER_MODE, value).apply()

    var hasCustomWallpaper: Boolean
        get() = prefs.getBoolean(KEY_CUSTOM_WALLPAPER, false)
        set(value) = prefs.edit().putBoolean(KEY_CUSTOM_WALLPAPER, value).apply()

    companion object {
        // Unlike the private keys, this name is public so other code can locate the image file.
        // hasCustomWallpaper is only a stored flag and does not check that the file exists.
        const val CUSTOM_WALLPAPER_FILE = "custom_wallpaper.img"

        private const val NAME = "amadeus_ui"
        private const val KEY_DARK_FOLLOW = "dark_follow_system"
        private const val KEY_DARK_OVERRIDE = "dark_override"
        private const val KEY_DYNAMIC = "dynamic_color"
        private const val KEY_WALLPAPER_MODE = "wallpaper_mode"
        private const val KEY_CUSTOM_WALLPAPER = "custom_wallpaper"
    }
}
