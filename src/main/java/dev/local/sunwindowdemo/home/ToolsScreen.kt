/*
 * Builds the developer tools page that About reveals after seven version taps: the two restart
 * menus (device reboots and scope restart, and the launcher and SystemUI hosts), each of which asks
 * for root before it runs, then rows that open the diagnostics pages through the caller's
 * callbacks.
 */
package dev.local.sunwindowdemo.home

import androidx.compose.runtime.Composable
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

@Composable
fun ToolsScreen(onWindowDiagnostics: () -> Unit, onIconDiagnostics: () -> Unit, onLogs: () -> Unit) {
    GroupTitle("重启")
    SettingsGroup {
        SettingRow("重启系统", "Recovery、Fastboot、软重启、正常重启或作用域重启", trailing = { AmadeusRestartMenu() })
        SettingRow("重启宿主", "桌面、SystemUI", trailing = { HostRestartActions() })
    }
    GroupTitle("诊断")
    SettingsGroup {
        SettingRow("小窗诊断与恢复", onClick = onWindowDiagnostics)
        SettingRow("图标实验与诊断", onClick = onIconDiagnostics)
        SettingRow("诊断日志", onClick = onLogs)
    }
}
