/*
 * Draws one of the app's settings icons by name, tinted with the primary colour. Unknown names
 * fall back to the apps icon.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import dev.local.sunwindowdemo.R

@Composable
fun Glyph(name: String) {
    if (name == "add") {
        Icon(Icons.Filled.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        return
    }
    val drawable = when (name) {
        "window" -> R.drawable.ic_shortcut_window
        "game" -> R.drawable.ic_game
        "spark" -> R.drawable.ic_suggestion_tune
        "phone" -> R.drawable.ic_call_blocking
        "shake" -> R.drawable.ic_motion
        "edge" -> R.drawable.ic_edge_touch
        "desktopDisplay" -> R.drawable.ic_desktop_display
        "systemControls" -> R.drawable.ic_system_controls
        "info" -> R.drawable.ic_info
        "chevron" -> R.drawable.ic_chevron
        "settings" -> R.drawable.ic_game_settings
        "chat" -> R.drawable.ic_barrage_notes
        else -> R.drawable.ic_apps
    }
    Icon(painterResource(drawable), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}
