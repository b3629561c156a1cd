/*
 * Reads a key=value recents config file into a RecentsCfg, shows it as toggles, sliders and a text
 * field, and writes the whole file back after every edit. readRecentsCfg runs only once, when the
 * screen first composes, so later outside changes to the file are not picked up. Every control
 * callback goes through commit, which copies the current config, applies one field change,
 * publishes the copy to Compose state and then rewrites the file.
 */
package dev.local.sunwindowdemo.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import java.io.File

/** 多任务配置文件路径 */
private const val RECENTS_CONF = "/data/local/tmp/recents.conf"

/**
 * Starts from RecentsCfg() defaults and overwrites only the keys it recognises. Unknown keys are
 * ignored, and for a duplicate key the last line wins. If the file is missing or unreadable,
 * readLines throws before the loop runs and the defaults are returned unchanged.
 */
private fun readRecentsCfg(): RecentsCfg {
    val c = RecentsCfg()
    try {
        for (ln in File(RECENTS_CONF).readLines()) {
            // Skips lines with no '=' and lines whose trimmed text starts with '#'. The split
            // happens at the first '=', so a value such as buttonText may itself contain '='.
            val i = ln.indexOf('='); if (i < 0 || ln.trim().startsWith("#")) continue
            val k = ln.substring(0, i).trim(); val v = ln.substring(i + 1).trim()
            // Booleans become true only for "true" in any letter case; anything else, including a
            // typo, gives false. Numbers are parsed as floats and then truncated, so "120.7" gives
            // 120, while an unparsable "abc" for bottomMargin falls back to 150.
            when (k) {
                "enabled" -> c.enabled = v.toBoolean()
                "clearBottom" -> c.clearBottom = v.toBoolean()
                "bottomMargin" -> c.bottomMargin = v.toFloatOrNull()?.toInt() ?: 150
                "useNative" -> c.useNative = v.toBoolean()
                "alwaysShow" -> c.alwaysShow = v.toBoolean()
                "centerX" -> c.centerX = v.toBoolean()
                "buttonText" -> c.buttonText = v
                "buttonWidth" -> c.buttonWidth = v.toFloatOrNull()?.toInt() ?: 0
                "buttonHeight" -> c.buttonHeight = v.toFloatOrNull()?.toInt() ?: 36
                "buttonBlur" -> c.buttonBlur = v.toBoolean()
                "buttonBlurRadius" -> c.buttonBlurRadius = v.toFloatOrNull()?.toInt() ?: 20
            }
        }
    } catch (_: Throwable) {}
    return c
}

private fun writeRecentsCfg(c: RecentsCfg) {
    // Writes every field, in a fixed order, under the same keys the reader accepts, so a
    // read-write round trip keeps all values. The file is always replaced in full.
    val t = "# Amadeus 多任务配置\n" +
        "enabled=${c.enabled}\nuseNative=${c.useNative}\n" +
        "clearBottom=${c.clearBottom}\nbottomMargin=${c.bottomMargin}\n" +
        "alwaysShow=${c.alwaysShow}\ncenterX=${c.centerX}\n" +
        "buttonText=${c.buttonText}\nbuttonWidth=${c.buttonWidth}\n" +
        "buttonHeight=${c.buttonHeight}\nbuttonBlur=${c.buttonBlur}\n" +
        "buttonBlurRadius=${c.buttonBlurRadius}\n"
    // Errors are swallowed, so a failed write leaves the new state on screen while the file keeps
    // its old contents.
    try { File(RECENTS_CONF).writeText(t) } catch (_: Throwable) {}
}

@Composable
fun RecentsSettingsScreen() {
    val cfg = remember { mutableStateOf(readRecentsCfg()) }

    /** 改字段后整体重建对象触发重组 + 写回磁盘；其他字段保持不变 */
    fun commit(mutate: (RecentsCfg) -> Unit) {
        // A new object is needed because mutating cfg.value in place would leave the state holding
        // the same reference, and Compose would see no change to recompose. Fields other than the
        // one mutate touches carry over from the copy.
        val next = cfg.value.copy()
        mutate(next)
        cfg.value = next
        writeRecentsCfg(next)
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── 全部清除按钮 ──
        GroupTitle("全部清除按钮")
        SettingsGroup {
            ToggleRow(title = "启用多任务", checked = cfg.value.enabled) { v ->
                commit { it.enabled = v }
            }
            ToggleRow(title = "保留系统清除按钮", checked = cfg.value.useNative) { v ->
                commit { it.useNative = v }
            }
            ToggleRow(
                title = "移到底部",
                subtitle = "把卡片堆里的全部清除按钮固定到屏幕底部",
                checked = cfg.value.clearBottom,
            ) { v -> commit { it.clearBottom = v } }
            ToggleRow(
                title = "常驻显示",
                subtitle = "不用右划，按钮一直显示",
                checked = cfg.value.alwaysShow,
            ) { v -> commit { it.alwaysShow = v } }
            ToggleRow(title = "水平居中", checked = cfg.value.centerX) { v ->
                commit { it.centerX = v }
            }
        }
        Hint("底部常驻按钮的文字/大小/模糊在两种模式下都可自定义")

        // ── 位置 ──
        GroupTitle("位置")
        SettingsGroup {
            // 置底时可在 40..220 调节；未置底时固定为 40
            SliderRow(
                title = "距底部距离",
                value = cfg.value.bottomMargin,
                range = 40..220,
                suffix = " dp",
                allowedRange = if (cfg.value.clearBottom) 40..220 else 40..40,
            ) { v -> commit { it.bottomMargin = v } }
        }

        // ── 按钮文本 ──
        GroupTitle("按钮文本")
        SettingsGroup {
            // Any edit that would make the text longer than 12 characters is dropped whole.
            // Pasting 13 characters therefore leaves the field at its previous value instead of
            // truncating it.
            OutlinedTextField(
                value = cfg.value.buttonText,
                onValueChange = { if (it.length <= 12) commit { c -> c.buttonText = it } },
                label = { Text("全部清除") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        Hint("改完自动生效，留空则恢复默认「全部清除」")

        // ── 按钮尺寸 ──
        GroupTitle("按钮大小")
        SettingsGroup {
            SliderRow(
                title = "宽度",
                subtitle = "0 = 按文字自适应",
                value = cfg.value.buttonWidth,
                range = 0..240,
                suffix = " dp",
            ) { v -> commit { it.buttonWidth = v } }
            SliderRow(
                title = "高度",
                value = cfg.value.buttonHeight,
                range = 24..64,
                suffix = " dp",
            ) { v -> commit { it.buttonHeight = v } }
        }

        // ── 按钮毛玻璃 ──
        GroupTitle("毛玻璃")
        SettingsGroup {
            ToggleRow(
                title = "模糊背景",
                subtitle = "按钮背后实时毛玻璃",
                checked = cfg.value.buttonBlur,
            ) { v -> commit { it.buttonBlur = v } }
            // Same pattern as the margin slider: when blur is off, valueRange shrinks to the
            // single value 4. The stored radius is still written back whenever the slider reports
            // a change.
            SliderRow(
                title = "模糊半径",
                value = cfg.value.buttonBlurRadius,
                range = 4..40,
                suffix = " dp",
                allowedRange = if (cfg.value.buttonBlur) 4..40 else 4..4,
            ) { v -> commit { it.buttonBlurRadius = v } }
        }
    }
}
