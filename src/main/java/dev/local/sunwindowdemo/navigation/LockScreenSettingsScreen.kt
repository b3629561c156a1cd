/*
 * Shows two lock-screen toggles whose values are kept in a key=value text file instead of app
 * preferences. Each toggle reads its starting value from that file, and every change rewrites the
 * whole file and then shows a restart toast. Read and write errors are swallowed, so a missing or
 * unreadable file just yields the defaults.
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

/**
 * 锁屏相机配置文件：每行 key=value，# 开头为注释；写入后 chmod 666。
 */
private const val LOCKSCREEN_CONF = "/data/local/tmp/lockscreen.conf"

/**
 * Lines are trimmed, and the key and value are trimmed again around '=', so " a = true " gives
 * a→true. If a key appears twice, the later line wins.
 */
private fun readLockConf(): MutableMap<String, String> {
    val map = mutableMapOf<String, String>()
    // Any read error returns an empty map, because the lines are read in full before parsing.
    runCatching {
        File(LOCKSCREEN_CONF).readLines().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val eq = line.indexOf('=')
            // eq of -1 means there is no '=', and eq of 0 means the key is empty; both lines are
            // skipped.
            if (eq <= 0) return@forEach
            map[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
        }
    }
    return map
}

/**
 * Only a missing key gives the default; any value other than "true" (ignoring case) reads as
 * false.
 */
private fun readLockConf(key: String, default: Boolean): Boolean =
    readLockConf()[key]?.toBoolean() ?: default

private fun writeLockConf(key: String, value: Boolean) {
    // Reading first keeps the other keys, but comment lines in the old file are lost because only
    // the header below is written.
    val map = readLockConf()
    map[key] = value.toString()
    val sb = StringBuilder("# Amadeus 锁屏相机配置\n")
    for ((k, v) in map) sb.append(k).append('=').append(v).append('\n')
    runCatching {
        File(LOCKSCREEN_CONF).writeText(sb.toString())
        // chmod runs only after a successful write, and its own failure or exit code is ignored.
        runCatching { Runtime.getRuntime().exec(arrayOf("chmod", "666", LOCKSCREEN_CONF)).waitFor() }
    }
}

@Composable
fun LockScreenSettingsScreen() {
    val ctx = LocalContext.current

    // remember reads the file only when the screen enters composition, not on each recomposition.
    var enabled by remember { mutableStateOf(readLockConf("enabled", false)) }
    var longPress by remember { mutableStateOf(readLockConf("longPress", true)) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GroupTitle("锁屏快捷方式")
        SettingsGroup {
            ToggleRow(
                title = "覆盖系统触发方式",
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    writeLockConf("enabled", it)
                    ctx.toastRestart()
                },
            )
            ToggleRow(
                title = "长按触发（关闭则点一下直接开）",
                checked = longPress,
                onCheckedChange = {
                    longPress = it
                    writeLockConf("longPress", it)
                    ctx.toastRestart()
                },
                enabled = enabled,
            )
        }
    }
}
