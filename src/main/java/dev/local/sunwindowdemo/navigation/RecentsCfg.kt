/*
 * Holds mutable settings for a recents-screen clear-all button: whether it shows, native or custom
 * use, placement, size, text and blur.
 */
package dev.local.sunwindowdemo.navigation

internal data class RecentsCfg(
    var enabled: Boolean = true,
    var useNative: Boolean = false,
    var clearBottom: Boolean = true,
    var bottomMargin: Int = 150,
    var alwaysShow: Boolean = true,
    var centerX: Boolean = true,
    var buttonText: String = "全部清除",
    var buttonWidth: Int = 0,
    var buttonHeight: Int = 36,
    var buttonBlur: Boolean = true,
    var buttonBlurRadius: Int = 20,
)
