/*
 * Keeps composable lambdas in top-level vals, so one instance of each is shared wherever it is
 * passed instead of a new lambda being built at each call site.
 */
package dev.local.sunwindowdemo.features.suggestions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.SettingRow

/**
 * Renders one SettingRow per catalog app. The subtitle's first line picks the share-text label
 * when supportsShareText() is true, and its second line joins the app's domains with the
 * ideographic comma.
 */
internal val appRowsContent: @Composable ColumnScope.() -> Unit = {
    SuggestionRules.catalog().forEach { app ->
        SettingRow(
            app.displayName(),
            "${if (app.supportsShareText()) "链接与分享口令/文本" else "链接"}\n${app.domains().joinToString("、")}",
        )
    }
}

internal val sparkGlyphContent: @Composable () -> Unit = { Glyph("spark") }
/**
 * The arrow is decorative, so a null contentDescription keeps accessibility services from
 * announcing it.
 */
internal val arrowIconContent: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
