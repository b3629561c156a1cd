/*
 * The leading icons of the suggestion pages that are not a feature's own drawable: a SettingsGlyph
 * drawn in a tint given as an ARGB Long, on a 44 dp circle of that tint at 16% alpha when filled
 * (the same badge SuggestionScreen's SuggestionIcon draws), or bare otherwise. indexedTint gives
 * list rows their tints by position.
 */
package dev.local.sunwindowdemo.features.suggestions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.R

internal enum class SettingsGlyph(val drawable: Int) {
    Suggestion(R.drawable.ic_suggestion_tune),
    Enabled(R.drawable.ic_check),
    Disabled(R.drawable.ic_block),
    Catalog(R.drawable.ic_suggestion_link),
}

@Composable
internal fun LaunchIcon(glyph: SettingsGlyph, description: String?, filled: Boolean, tint: Long) {
    val tone = Color(tint)
    Box(
        Modifier
            .size(44.dp)
            .background(if (filled) tone.copy(alpha = 0.16f) else Color.Transparent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(painterResource(glyph.drawable), description, Modifier.size(22.dp), tint = tone)
    }
}

/**
 * The light-theme tones of SuggestionScreen's features, repeated for longer lists: row 0 (the
 * verification code) gets the code tone, the catalog rows the others in turn.
 */
private val tints = longArrayOf(0xFF00897B, 0xFF7B4DBD, 0xFF1A73E8, 0xFFB26A00, 0xFF2E7D32, 0xFF00639B, 0xFFC58A00, 0xFF6750A4)

internal fun indexedTint(index: Int): Long = tints[index % tints.size]
