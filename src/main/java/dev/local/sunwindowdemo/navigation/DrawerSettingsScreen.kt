/*
 * Shows a settings screen whose two switches are stored as key=value lines in a text file at a
 * fixed path. Each switch takes its starting value from that file once. Flipping a switch updates
 * Compose state, rewrites the whole file with that key changed, then shows a restart toast. The
 * file is read again before every write, so keys that this screen does not handle are kept.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import dev.local.sunwindowdemo.core.ui.toastRestart
import java.io.File

private const val DRAWER_CONF = "/data/local/tmp/drawer.conf"

// Parses key=value lines, skipping blank lines and # comments; read errors yield what was parsed so far.
private fun readConfMap(): LinkedHashMap<String, String> {
    val map = linkedMapOf<String, String>()
    runCatching {
        File(DRAWER_CONF).readLines().forEach { raw ->
            val line = raw.trim()
            if (line.isNotEmpty() && !line.startsWith("#")) {
                val eq = line.indexOf('=')
                // A line with no '=' or starting with '=' is dropped, and a repeated key
                // overwrites the earlier value. For example, "columns = 4" becomes "columns" to
                // "4".
                if (eq > 0) map[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
            }
        }
    }
    return map
}

/**
 * toBoolean gives true only for "true" in any case. Any other stored value gives false rather than
 * the default.
 */
private fun readConf(key: String, default: Boolean): Boolean = readConfMap()[key]?.toBoolean() ?: default

private fun writeConf(key: String, value: Boolean) {
    val map = readConfMap()
    // These four keys are added when absent, so every written file holds them. Values already
    // present are kept.
    map["enabled"] = map["enabled"] ?: "true"
    map["longedit"] = map["longedit"] ?: "true"
    map["columns"] = map["columns"] ?: "4"
    map["rows"] = map["rows"] ?: "5"
    map[key] = value.toString()
    val txt = buildString {
        appendLine("# Amadeus 桌面配置")
        // The linked map keeps keys in the order they were read, and keys added above are appended
        // after them.
        map.forEach { (k, v) -> appendLine("$k=$v") }
    }
    // A failed write is ignored, and the toggle state already set in the UI is not rolled back.
    runCatching { File(DRAWER_CONF).writeText(txt) }
}

@Composable
fun DrawerSettingsScreen() {
    val context = LocalContext.current
    // remember reads the file only on first composition, not on recomposition.
    // A missing key reads as true, as DrawerConfig and writeConf take it.
    var enabled by remember { mutableStateOf(readConf("enabled", true)) }
    var longEdit by remember { mutableStateOf(readConf("longedit", true)) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupTitle("桌面")
        SettingsGroup {
            ToggleRow(
                title = "关闭抽屉模式",
                checked = enabled,
                onCheckedChange = { on -> enabled = on; writeConf("enabled", on); context.toastRestart() }
            )
            ToggleRow(
                title = "长按编辑",
                checked = longEdit,
                onCheckedChange = { on -> longEdit = on; writeConf("longedit", on); context.toastRestart() }
            )
        }
    }
}
