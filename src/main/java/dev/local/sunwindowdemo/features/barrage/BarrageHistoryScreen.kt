/*
 * Lists the stored barrage messages in BarrageStore's order, newest first, with a button that
 * clears them. The list is re-read whenever the barrage preferences change, so a clear shows at
 * once.
 */
package dev.local.sunwindowdemo.features.barrage

import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

@Composable
fun BarrageHistoryScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    var history by remember { mutableStateOf(BarrageStore.readHistory(context)) }
    DisposableEffect(context) {
        val prefs = BarrageStore.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> history = BarrageStore.readHistory(context) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 32.dp + bottomInset)) {
        if (history.isEmpty()) {
            item(content = BarrageHistoryScreenSingletons.hintLambda)
        } else {
            item { TextButton(onClick = { BarrageStore.clearHistory(context) }, content = BarrageHistoryScreenSingletons.clearLambda) }
            item {
                SettingsGroup {
                    // The app name falls back to the package; the subtitle joins the sender, the
                    // text and the time, leaving out empty fields.
                    history.forEach { entry ->
                        SettingRow(
                            entry.getString("app").orEmpty().ifEmpty { entry.getString("package").orEmpty() },
                            listOf(
                                entry.getString("source").orEmpty(),
                                entry.getString("text").orEmpty(),
                                DateUtils.formatDateTime(context, entry.getLong("time"), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
                            ).filter { it.isNotEmpty() }.joinToString(" · "),
                        )
                    }
                }
            }
        }
    }
}
