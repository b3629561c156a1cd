/*
 * The background-management pages, each a plain list of groups over BackgroundStore. Every control
 * writes through a BackgroundStore setter and nothing is kept locally: the pages re-read the store
 * whenever its preferences change, so what they show is what the provider's "read" returns.
 * Background holds the two switches, the wake-lock page and the list of manageable apps;
 * BackgroundApp one app's mode, autostart, keep-active and playback protection; BackgroundAdvanced
 * its package-wide action and each known process's action and retention; BackgroundWakeLocks the
 * wake-lock limit and which apps it covers.
 */
package dev.local.sunwindowdemo.features.background

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BackgroundScreen(onApp: (String) -> Unit, onWakeLocks: () -> Unit) {
    val context = LocalContext.current
    val settings = storeState { BackgroundStore.settings(context) }
    val apps by eligibleApps()
    SettingsGroup {
        ToggleRow("启用后台管理", checked = settings.enabled()) { BackgroundStore.enabled(context, it) }
        ToggleRow("自启动管理", "关闭自启动的应用不再随开机广播启动", settings.managesAutostart()) {
            BackgroundStore.autostartEnabled(context, it)
        }
        SettingRow("后台唤醒锁限制", onClick = onWakeLocks)
    }
    GroupTitle("应用")
    SettingsGroup {
        for ((pkg, label) in apps) {
            val rule = settings.rule(pkg)
            SettingRow(
                label,
                "${modeLabel(rule.mode())} · ${if (rule.autostart()) "允许自启动" else "禁止自启动"}",
                onClick = { onApp(pkg) },
            )
        }
    }
}

@Composable
fun BackgroundAppScreen(pkg: String, onAdvanced: (String) -> Unit) {
    val context = LocalContext.current
    val rule = storeState { BackgroundStore.settings(context) }.rule(pkg)
    GroupTitle("后台模式")
    SettingsGroup {
        for (mode in BackgroundPolicy.Mode.entries) {
            SettingRow(
                modeLabel(mode),
                onClick = { BackgroundStore.mode(context, pkg, mode) },
                leading = { RadioButton(selected = rule.mode() == mode, onClick = null) },
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    SettingsGroup {
        ToggleRow("允许自启动", checked = rule.autostart()) { BackgroundStore.autostart(context, pkg, it) }
        ToggleRow("保持活跃", "主进程与消息进程不被冻结", rule.keepActive()) {
            BackgroundStore.keepActive(context, pkg, it)
        }
        ToggleRow(
            "播放时保护",
            "播放音频时不冻结",
            rule.playbackProtected(),
            enabled = BackgroundPolicy.supportsPlaybackOverride(pkg),
        ) { BackgroundStore.protectPlayback(context, pkg, it) }
        SettingRow("高级设置", "整体动作与逐进程设置", onClick = { onAdvanced(pkg) })
    }
}

@Composable
fun BackgroundAdvancedScreen(pkg: String) {
    val context = LocalContext.current
    val rule = storeState { BackgroundStore.settings(context) }.rule(pkg)
    val main = remember(pkg) {
        runCatching { context.packageManager.getApplicationInfo(pkg, 0).processName }.getOrNull() ?: pkg
    }
    // Re-read with the rules, since recordProcess changes the same preferences.
    val processes = storeState { BackgroundStore.observedProcesses(context, pkg) } +
        main + rule.actions().keys + rule.retainedProcesses()
    GroupTitle("整体动作")
    SettingsGroup {
        for (action in listOf(null) + BackgroundPolicy.Action.entries) {
            SettingRow(
                if (action == null) "逐进程设置" else "全部${actionLabel(action)}",
                onClick = { BackgroundStore.batch(context, pkg, action) },
                leading = { RadioButton(selected = rule.batch() == action, onClick = null) },
            )
        }
    }
    GroupTitle("进程")
    Hint("点按进程名切换：跟随模式 → 允许运行 → 冻结")
    SettingsGroup {
        for (name in processes.sorted()) {
            val action = rule.actions()[name]
            SettingRow(name, action?.let(::actionLabel) ?: "跟随模式", onClick = {
                BackgroundStore.process(context, pkg, name, when (action) {
                    null -> BackgroundPolicy.Action.ALLOW
                    BackgroundPolicy.Action.ALLOW -> BackgroundPolicy.Action.FREEZE
                    BackgroundPolicy.Action.FREEZE -> null
                })
            })
            val retained = name in rule.retainedProcesses() || (rule.protectBackground() && name == main)
            ToggleRow("保留 $name", "留在内存中不被清理", retained) {
                BackgroundStore.protectProcess(context, pkg, name, main, it)
            }
        }
    }
}

@Composable
fun BackgroundWakeLocksScreen() {
    val context = LocalContext.current
    val settings = storeState { BackgroundStore.wakeLockSettings(context) }
    val apps by eligibleApps()
    val default = BackgroundStore.DEFAULT_WAKE_LOCK_RULE
    SettingsGroup {
        ToggleRow(
            "限制后台唤醒锁",
            "默认延迟 ${default.delaySeconds()} 秒，之后每 ${default.periodSeconds()} 秒最多持有 ${default.budgetSeconds()} 秒",
            settings.enabled(),
        ) { BackgroundStore.wakeLocksEnabled(context, it) }
    }
    GroupTitle("受限应用")
    SettingsGroup {
        for ((pkg, label) in apps) {
            val rule = settings.rule(pkg)
            ToggleRow(
                label,
                rule?.let { "延迟 ${it.delaySeconds()} 秒，每 ${it.periodSeconds()} 秒 ${it.budgetSeconds()} 秒" } ?: "不限制",
                rule != null,
            ) { BackgroundStore.wakeLockRule(context, pkg, if (it) default else null) }
        }
    }
}

/** Reads the store now and again after every change to its preferences. */
@Composable
private fun <T> storeState(read: () -> T): T {
    val context = LocalContext.current
    var value by remember { mutableStateOf(read()) }
    DisposableEffect(context) {
        val prefs = BackgroundStore.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> value = read() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return value
}

/** Installed apps BackgroundStore can manage, as package and label, sorted by label. */
@Composable
private fun eligibleApps() = LocalContext.current.let { context ->
    produceState(emptyList<Pair<String, String>>(), context) { value = loadEligibleApps(context) }
}

private suspend fun loadEligibleApps(context: Context) = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    pm.getInstalledApplications(0).filter(BackgroundStore::eligible)
        .map { it.packageName to it.loadLabel(pm).toString() }.sortedBy { it.second }
}

private fun modeLabel(mode: BackgroundPolicy.Mode) = when (mode) {
    BackgroundPolicy.Mode.ALLOW -> "允许后台运行"
    BackgroundPolicy.Mode.SMART -> "智能冻结"
}

private fun actionLabel(action: BackgroundPolicy.Action) = when (action) {
    BackgroundPolicy.Action.ALLOW -> "允许运行"
    BackgroundPolicy.Action.FREEZE -> "冻结"
}
