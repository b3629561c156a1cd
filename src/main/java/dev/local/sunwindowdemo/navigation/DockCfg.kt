/*
 * Holds mutable settings for the launcher dock panel: whether it shows, its height, corner radius,
 * opacity and RGB base colour, and blur and glass. The defaults are DockModule's: a 0x33000000
 * fill (20% black), 40 dp corners, a 0.34 height ratio, 18 dp blur, blur and glass on.
 */
package dev.local.sunwindowdemo.navigation

internal data class DockCfg(
    var enable: Boolean = false,
    var height: Int = 34,
    var radius: Int = 40,
    var alpha: Int = 20,
    var colorBase: Int = 0x000000,
    var blur: Boolean = true,
    var blurRadius: Int = 18,
    var glass: Boolean = true,
)
