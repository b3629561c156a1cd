/*
 * Shows a per-app picker that gives each launchable app one of three restriction modes, plus a
 * master on/off toggle. Settings come from MotionStore.read and are read again whenever the
 * store's shared preferences change. Writes made through MotionStore.enabled and MotionStore.mode
 * therefore reach the screen through that listener, not by setting local state. Packages and modes
 * are stored as parallel arrays and joined into a map keyed by package name. Apps with no entry
 * fall back to the default mode.
 */
package dev.local.sunwindowdemo.features.motion

import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.AppListIcon
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import dev.local.sunwindowdemo.features.gamemode.AppListPicker

@Composable
fun MotionScreen(apps: List<LaunchableApp>, loaded: Boolean, bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    // This is read once per composition lifetime; later values arrive only through the listener
    // registered below.
    var config by remember { mutableStateOf(MotionStore.read(context)) }
    var editing by remember { mutableStateOf<LaunchableApp?>(null) }

    // Keyed on context, so the listener is re-registered if the context changes. onDispose removes
    // it so it does not outlive the screen.
    DisposableEffect(context) {
        val prefs = MotionStore.prefs(context)
        // A change to any key triggers a full re-read, which replaces config and recomposes.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            config = MotionStore.read(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val packages = config.getStringArray("packages").orEmpty()
    val modes = config.getIntArray("modes") ?: IntArray(0)
    // The two arrays are matched by position. If modes is shorter, missing entries become 0:
    // packages [a, b] with modes [2] gives {a=2, b=0}. Extra modes are ignored, and a repeated
    // package keeps its last mode because toMap keeps the last pair.
    val selected = packages.mapIndexed { index, pkg ->
        pkg to modes.getOrElse(index) { 0 }
    }.toMap()
    val defaultMode = config.getInt("default_mode", 0)
    val enabled = config.getBoolean("enabled")

    // System components and launchers are hidden; the most restricted apps come first.
    val list = remember(apps, selected, defaultMode) {
        // sortedByDescending is stable, so apps with equal modes keep their incoming order.
        apps.filterNot {
            it.packageName in setOf(
                "dev.nativecomplements.module", "com.android.systemui",
                "com.google.android.apps.nexuslauncher", "com.android.launcher3",
            )
        }.sortedByDescending { selected[it.packageName] ?: defaultMode }
    }

    AppListPicker(
        apps = list,
        title = "逐应用设置",
        bottomInset = bottomInset,
        loaded = loaded,
        header = {
            SettingsGroup {
                // The toggle writes only to the store; checked changes once the listener reloads
                // config.
                ToggleRow(
                    title = "启用控制",
                    subtitle = "默认：${modeLabel(defaultMode)}",
                    checked = enabled,
                ) { MotionStore.enabled(context, it) }
            }
        },
        row = { app ->
            val mode = selected[app.packageName] ?: defaultMode
            SettingRow(
                title = app.label,
                subtitle = modeLabel(mode),
                onClick = { editing = app },
                leading = { AppListIcon(app) },
            )
        },
        modifier = Modifier.widthIn(max = 680.dp),
    )

    editing?.let { app ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = { TextButton(onClick = { editing = null }) { Text("完成") } },
            title = { Text(app.label) },
            text = {
                Column {
                    // Indices 0 to 2 match the cases that modeLabel handles.
                    for (index in MotionPolicy.ALLOW..MotionPolicy.ALWAYS) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The chosen index is stored and the dialog closes; the radio
                                    // state refreshes through the listener. A refused rule, such as
                                    // one past the 300-rule cap, is shown instead of stored.
                                    runCatching { MotionStore.mode(context, app.packageName, index) }
                                        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                                    editing = null
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onClick set to null, the whole row is the click target.
                            RadioButton(
                                selected = (selected[app.packageName] ?: defaultMode) == index,
                                onClick = null,
                            )
                            Text(modeLabel(index), modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Any value other than 1 or 2, including unexpected stored values, shows the allowed label.
 */
private fun modeLabel(mode: Int): String = when (mode) {
    MotionPolicy.FIRST_SCREEN -> "进入前台前 7 秒限制"
    MotionPolicy.ALWAYS -> "始终限制"
    else -> "允许使用"
}
