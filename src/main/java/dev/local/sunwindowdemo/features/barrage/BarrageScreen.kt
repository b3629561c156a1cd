/*
 * Shows the barrage notification settings as a padded LazyColumn holding one settings group.
 * BarrageSettings loads a config snapshot and a history count from BarrageStore and sends each
 * control change back through a BarrageStore setter. The controls never change local state
 * themselves. The values on screen refresh only when the SharedPreferences listener fires and
 * rereads the store. BarrageColorRow holds no state: it draws a fixed palette and reports the
 * tapped color as an ARGB Int.
 */
package dev.local.sunwindowdemo.features.barrage

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import java.util.Locale

@Composable
fun BarrageScreen(bottomInset: Dp = 0.dp, onHistory: () -> Unit = {}) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp + bottomInset),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        item { BarrageSettings(onHistory) }
    }
}

@Composable
private fun BarrageSettings(onHistory: () -> Unit = {}) {
    val context = LocalContext.current
    // remember keeps these snapshots across recompositions, and only the listener below reassigns
    // them.
    var config by remember { mutableStateOf(BarrageStore.read(context)) }
    var historyCount by remember { mutableStateOf(BarrageStore.historyCount(context)) }
    // Keyed on context, so a new context unregisters the old listener before a new one is
    // registered. The captured local gives the listener a strong reference while it is registered,
    // because SharedPreferences holds listeners only weakly.
    DisposableEffect(context) {
        val prefs = BarrageStore.prefs(context)
        // A change to any key rereads both the whole config and the count, not just the key that
        // changed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            config = BarrageStore.read(context)
            historyCount = BarrageStore.historyCount(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    SettingsGroup {
        val enabled = config.getBoolean("enabled")
        ToggleRow("启用弹幕通知", checked = enabled) { BarrageStore.enabled(context, it) }
        // Slider index for the stored line count (3, 5, or 0 for unlimited)
        val lineChoice = when (config.getInt("lines", 3)) {
            5 -> 1
            0 -> 2
            else -> 0
        }
        SliderRow(
            "同时显示条数",
            value = lineChoice,
            range = 0..2,
            suffix = "",
            steps = 1,
            valueText = { listOf("三条", "五条", "无限")[it] }
        ) {
            // This reverses the mapping above, so index 2 stores 0. A stored count the mapping
            // doesn't know, such as 7, shows as index 0 and stays stored until the slider moves.
            BarrageStore.lines(context, listOf(3, 5, 0)[it])
        }
        // 0xFFFFFFFF.toInt() is -1, the same Int as the palette's white entry, so an unset color
        // selects the white swatch.
        BarrageColorRow(config.getInt("color", 0xFFFFFFFF.toInt())) { BarrageStore.color(context, it) }
        // Speed is stored as a percentage from 40 to 240. The formatter shows multiples of 10 with
        // one decimal and other values with two, so 100 shows as "1.0x" and 125 as "1.25x".
        SliderRow(
            "滚动速度",
            value = config.getInt("speed", 100),
            range = 40..240,
            suffix = "x",
            valueText = { percent ->
                String.format(
                    Locale.ROOT,
                    if (percent % 10 == 0) "%.1fx" else "%.2fx", percent / 100.0
                )
            }) { BarrageStore.speed(context, it) }
        // Text size is stored in sp from 12 to 32, with a default of 18.
        SliderRow("文字大小", value = config.getInt("size", 18), range = 12..32, suffix = " sp") {
            BarrageStore.size(context, it)
        }
        SettingRow("弹幕记录", "$historyCount 条", onClick = onHistory)
    }
}

@Composable
private fun BarrageColorRow(value: Int, onChange: (Int) -> Unit) {
    val colors = listOf(
        "白色" to 0xFFFFFFFF, "黄色" to 0xFFFFE082, "橙色" to 0xFFFFAB91,
        "紫色" to 0xFFB39DDB, "青色" to 0xFF80DEEA, "绿色" to 0xFFA5D6A7,
        "蓝色" to 0xFF90CAF9, "粉色" to 0xFFF48FB1
    )
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .selectableGroup()
            .background(MaterialTheme.colorScheme.surfaceBright)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("文字颜色", style = MaterialTheme.typography.titleMedium)
        // Eight colors chunked by four make two rows, and weight(1f) gives each swatch cell an
        // equal share of the width.
        colors.chunked(4).forEach { rowColors ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowColors.forEach { (name, color) ->
                    val argb = color.toInt()
                    // Selection uses exact ARGB equality, so a stored color outside the palette
                    // leaves no swatch selected.
                    val selected = argb == value
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color(argb))
                                .border(
                                    if (selected) 3.dp else 1.dp,
                                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                    CircleShape
                                )
                                .selectable(selected, role = Role.RadioButton) { onChange(argb) }
                                .semantics { contentDescription = name },
                            contentAlignment = Alignment.Center
                        ) {
                            if (selected) {
                                // The description is null because the swatch's semantics already
                                // give its color name, and selectable reports the selected state.
                                Icon(Icons.Default.Check, contentDescription = null, tint = Color(0xFF202124))
                            }
                        }
                    }
                }
            }
        }
    }
}
