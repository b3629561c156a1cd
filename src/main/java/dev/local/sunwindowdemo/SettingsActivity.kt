/*
 * Picks the settings page and the app package that the inherited MainActivity flow starts with,
 * both read from intent extras.
 */
package dev.local.sunwindowdemo

import dev.local.sunwindowdemo.navigation.Page

/**
 * Opens the settings UI at the page named by the "settingsPage" extra,
 * mapping the older names "GameApps" and "Tombstone" to their current pages.
 */
class SettingsActivity : MainActivity() {
    override val initialPage: Page get() {
        // With no extra the Window page opens, and a name matching no entry (compared
        // case-sensitively with the enum names) falls back to Home.
        val requested = intent.getStringExtra("settingsPage") ?: return Page.Window
        return when (requested) {
            "GameApps" -> Page.GameMode
            "Tombstone" -> Page.Background
            else -> Page.entries.firstOrNull { it.name == requested } ?: Page.Home
        }
    }

    override val initialAppPackage: String? get() = intent.getStringExtra("iconAppPackage")
}
