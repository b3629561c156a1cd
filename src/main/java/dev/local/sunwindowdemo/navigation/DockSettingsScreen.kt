/*
 * Shows a scrollable dock settings page backed by a key=value text file. State starts from
 * readCfg, and every toggle, slider or color tap goes through commit, which updates the Compose
 * state and rewrites the whole file through writeCfg. Opacity and color share one ARGB hex value
 * in the file, so both functions convert between it and the page's percent alpha and RGB base.
 */
package dev.local.sunwindowdemo.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import java.io.File
import java.util.Locale

/** 底栏独立设置页。 */
@Composable
fun DockSettingsScreen() {
    var cfg by remember { mutableStateOf(readCfg()) }
    // The mutation runs on a copy of the current config, which then replaces the state so the page
    // recomposes and is written out at once; there is no separate save step.
    fun commit(mutate: (DockCfg) -> Unit) { val n = cfg.copy().also(mutate); cfg = n; writeCfg(n) }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        GroupTitle("Dock 栏")
        SettingsGroup {
            ToggleRow("启用 Dock 栏", checked = cfg.enable) { commit { c -> c.enable = it } }
        }

        GroupTitle("外观")
        SettingsGroup {
            SliderRow("托盘高度", value = cfg.height, range = 16..50,
                suffix = "%", onValueChange = { commit { c -> c.height = it } })
            SliderRow("圆角", value = cfg.radius, range = 0..80,
                suffix = " dp", onValueChange = { commit { c -> c.radius = it } })
            SliderRow("不透明度", value = cfg.alpha, range = 0..80,
                suffix = "%", onValueChange = { commit { c -> c.alpha = it } })
        }

        GroupTitle("效果")
        SettingsGroup {
            ToggleRow("高斯模糊（实时）", subtitle = "壁纸滚动时模糊实时跟随",
                checked = cfg.blur, onCheckedChange = { commit { c -> c.blur = it } })
            // 关闭模糊时可调范围收缩为 0..0
            SliderRow("模糊半径", value = cfg.blurRadius, range = 0..40,
                suffix = " dp",
                allowedRange = if (cfg.blur) 0..40 else 0..0,
                onValueChange = { commit { c -> c.blurRadius = it } })
            ToggleRow("液态玻璃", subtitle = "顶部高光 + 边缘描边",
                checked = cfg.glass, onCheckedChange = { commit { c -> c.glass = it } })
        }

        GroupTitle("颜色")
        SettingsGroup {
            val presets = listOf("黑" to 0x000000, "深灰" to 0x212121, "白" to 0xFFFFFF,
                "蓝" to 0x2196F3, "紫" to 0x6750A4)
            presets.forEachIndexed { i, (name, base) ->
                SettingRow(title = name,
                    subtitle = if (cfg.colorBase == base) "已选择" else null,
                    onClick = remember(i) { { commit { c -> c.colorBase = base } } })
            }
        }
    }
}

private const val CONF = "/data/local/tmp/dock.conf"

/**
 * Starts from DockCfg defaults and overrides only the keys it finds; a missing or unreadable file
 * returns the defaults, and unknown keys are ignored.
 */
private fun readCfg(): DockCfg {
    val cfg = DockCfg()
    runCatching {
        File(CONF).readLines().forEach { line ->
            val eq = line.indexOf('=')
            // Skips lines without '=' and comment lines starting with '#'.
            if (eq < 0 || line.trim().startsWith("#")) return@forEach
            val key = line.substring(0, eq).trim()
            val value = line.substring(eq + 1).trim()
            // Height is stored as a fraction and shown as a percent: 0.34 becomes 34, and an
            // unparsable number falls back to 0.34.
            when (key) {
                "dockEnable" -> cfg.enable = value.toBoolean()
                "dockColor" -> runCatching {
                    // Parsing as Long lets values with the top bit set, such as FF000000, fit
                    // before truncating to Int.
                    val argb = value.toLong(16).toInt()
                    // Turns the alpha byte into a rounded percent: 0x80 = 128 gives (12800 + 127)
                    // / 255 = 50. A malformed color leaves alpha and colorBase unchanged.
                    cfg.alpha = (((argb ushr 24) and 0xFF) * 100 + 127) / 255
                    cfg.colorBase = argb and 0x00FFFFFF
                }
                "dockRadius" -> value.toFloatOrNull()?.let { cfg.radius = it.toInt() }
                "dockHeightRatio" -> cfg.height = ((value.toFloatOrNull() ?: 0.34f) * 100f + 0.5f).toInt()
                "dockBlur" -> cfg.blur = value.toBoolean()
                "dockBlurRadius" -> value.toFloatOrNull()?.let { cfg.blurRadius = it.toInt() }
                "dockGlass" -> cfg.glass = value.toBoolean()
            }
        }
    }
    return cfg
}

private fun writeCfg(cfg: DockCfg) {
    // Converts the percent back to a byte by truncation: 50 gives 127.5, stored as 127 (0x7F).
    val alpha = ((cfg.alpha * 255f / 100f).toInt() and 0xFF)
    val argb = (alpha shl 24) or (cfg.colorBase and 0x00FFFFFF)
    val text = buildString {
        appendLine("# Amadeus Dock 栏配置")
        appendLine("dockEnable=${cfg.enable}")
        appendLine("dockColor=${"%08X".format(argb)}")
        appendLine("dockRadius=${cfg.radius}")
        // Always written with this fixed value; readCfg does not read this key.
        appendLine("dockTopRatio=0.03")
        // Locale.ROOT keeps the decimal separator a '.' in every locale, so 34 is written as 0.34.
        appendLine("dockHeightRatio=${"%.2f".format(Locale.ROOT, cfg.height / 100f)}")
        appendLine("dockBlur=${cfg.blur}")
        appendLine("dockBlurRadius=${cfg.blurRadius}")
        appendLine("dockGlass=${cfg.glass}")
    }
    // Write failures are swallowed, so the on-screen state can differ from the file.
    runCatching { File(CONF).writeText(text) }
}
