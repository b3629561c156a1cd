/*
 * Builds the Compose settings screen for quick-settings tile appearance and grid sizes. Every
 * QsGridPreferences option is read into one map that drives all rows, and each edit is written
 * back only through QsGridPreferences.set. The displayed values then refresh from storage through
 * a SharedPreferences listener rather than from the edit itself. GridOrientation and RowCount are
 * reused for portrait and landscape, sharing that map and the update callback.
 */
package dev.local.sunwindowdemo.features.shade

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow

@Composable
fun QsGridSettings() {
    val context = LocalContext.current
    // Keyed on context, so a different context rebuilds the map from storage.
    var values by remember(context) {
        mutableStateOf(QsGridPreferences.Option.entries.associateWith { QsGridPreferences.read(context, it) })
    }
    DisposableEffect(context) {
        val preferences = ShadeStore.preferences(context)
        // The listener ignores which key changed and rereads every option, replacing the whole map
        // so the state change triggers recomposition.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            values = QsGridPreferences.Option.entries.associateWith { QsGridPreferences.read(context, it) }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering pairs with the registration above; a new context disposes this listener
        // before a fresh one is registered.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val update: (QsGridPreferences.Option, Int) -> Unit = { option, value -> QsGridPreferences.set(context, option, value) }
    GroupTitle("磁贴外观")
    SettingsGroup {
        // The toggle stores 1 or 0, and any nonzero stored value reads as on.
        ToggleRow("原生圆形磁贴", checked = values.getValue(QsGridPreferences.Option.ROUND_TILES) != 0) { update(QsGridPreferences.Option.ROUND_TILES, if (it) 1 else 0) }
        SliderRow("磁贴标签字号", value = values.getValue(QsGridPreferences.Option.LABEL_SIZE), range = QsGridPreferences.Option.LABEL_SIZE.min..QsGridPreferences.Option.LABEL_SIZE.max, suffix = "%") { update(QsGridPreferences.Option.LABEL_SIZE, it) }
        SliderRow("磁贴副标签字号", value = values.getValue(QsGridPreferences.Option.SECONDARY_LABEL_SIZE), range = QsGridPreferences.Option.SECONDARY_LABEL_SIZE.min..QsGridPreferences.Option.SECONDARY_LABEL_SIZE.max, suffix = "%") { update(QsGridPreferences.Option.SECONDARY_LABEL_SIZE, it) }
    }
    GridOrientation("竖屏磁贴数量", QsGridPreferences.Option.PORTRAIT_COLUMNS, QsGridPreferences.Option.PORTRAIT_ROWS, QsGridPreferences.Option.PORTRAIT_COMPACT_ROWS, values, update)
    GridOrientation("横屏磁贴数量", QsGridPreferences.Option.LANDSCAPE_COLUMNS, QsGridPreferences.Option.LANDSCAPE_ROWS, QsGridPreferences.Option.LANDSCAPE_COMPACT_ROWS, values, update)
}

@Composable
private fun GridOrientation(
    title: String, columns: QsGridPreferences.Option, rows: QsGridPreferences.Option,
    compactRows: QsGridPreferences.Option,
    values: Map<QsGridPreferences.Option, Int>, update: (QsGridPreferences.Option, Int) -> Unit,
) {
    GroupTitle(title)
    SettingsGroup {
        // 0 stands for the system default; the slider moves over list indices.
        val columnCounts = listOf(0) + (2..columns.max)
        // The slider works on list positions and maps them back to counts. With columns.max of 5
        // the list is [0, 2, 3, 4, 5], so position 2 stores 3 columns. Steps of size minus 2 gives
        // three inner stops between the two ends, one per position.
        SliderRow(
            "每行列数", value = columnCounts.indexOf(values.getValue(columns)), range = columnCounts.indices,
            suffix = "",
            steps = columnCounts.size - 2,
            valueText = { index -> if (index == 0) "系统默认" else "${columnCounts[index]} 列" },
        ) { update(columns, columnCounts[it]) }
        // Both row options share RowCount, differing only in title and key.
        RowCount("完整面板每页行数", rows, values.getValue(rows), update)
        RowCount("下拉一次时的行数", compactRows, values.getValue(compactRows), update)
    }
}

@Composable
private fun RowCount(
    title: String,
    option: QsGridPreferences.Option,
    value: Int,
    update: (QsGridPreferences.Option, Int) -> Unit,
) {
    // Here the slider value is the row count itself, with 0 meaning system default. With max 4 the
    // range is 0..4 and steps is 3, one stop for each whole number.
    SliderRow(
        title,
        value = value,
        range = 0..option.max,
        suffix = "",
        steps = option.max - 1,
        valueText = { if (it == 0) "系统默认" else "$it 行" },
    ) { update(option, it) }
}
