/*
 * Builds the Compose settings screens for the floating window: a main screen and three sub-pages
 * reached through `navigate`, plus a diagnostics screen. Each settings screen reads a
 * `WindowPreferences` snapshot `p` and never changes it directly. Every edit goes back to the
 * caller through a callback keyed by a string name, so values update only after the caller stores
 * the change and recomposes with new preferences. `DiagnosticsScreen` is the exception: it reads
 * from and calls a `WindowController` directly.
 */
package dev.local.sunwindowdemo.features.floatingwindow.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.WindowPreferences
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import dev.local.sunwindowdemo.navigation.Page

/**
 * The main switch ignores the toggled value and just calls `toggleControl`, so the caller decides
 * the new state, and the switch shows `p.enabled` until preferences change. While `enableChecking`
 * is true the row shows a progress subtitle instead of none. With the default arguments no dialog
 * appears and both dialog actions do nothing.
 */
@Composable
fun WindowScreen(
    p: WindowPreferences,
    navigate: (Page) -> Unit,
    toggleControl: () -> Unit,
    enablePrompt: String? = null,
    enableChecking: Boolean = false,
    dismissEnablePrompt: () -> Unit = {},
    confirmEnablePrompt: () -> Unit = {}
) {
    SettingsGroup {
        ToggleRow(
            "启用小窗",
            if (enableChecking) "正在核验系统 Freeform 能力…" else null,
            p.enabled
        ) { toggleControl() }
    }
    // The dialog stays up for as long as `enablePrompt` is non-null. Tapping outside and tapping
    // the later button both call `dismissEnablePrompt`, so that callback must clear the prompt or
    // the dialog reappears on the next recomposition.
    if (enablePrompt != null) {
        // The prompt text is wrapped in `SelectionContainer` so the user can select and copy it.
        AlertDialog(
            onDismissRequest = dismissEnablePrompt,
            confirmButton = { TextButton(onClick = confirmEnablePrompt) { Text("打开开发者选项") } },
            dismissButton = { TextButton(onClick = dismissEnablePrompt) { Text("稍后") } },
            title = { Text("需要 Freeform 能力") },
            text = { SelectionContainer { Text(enablePrompt) } }
        )
    }
    GroupTitle("小窗设置")
    SettingsGroup {
        // Each row only navigates; the sub-pages themselves receive their preferences and
        // callbacks from the caller.
        SettingRow("小窗入口与菜单", null, { navigate(Page.Gestures) }, { Icon(Icons.Outlined.Menu, contentDescription = null) })
        SettingRow("窗口与多任务", null, { navigate(Page.Behavior) }, { Icon(Icons.Outlined.Settings, contentDescription = null) })
        SettingRow("小窗触发限制", null, { navigate(Page.Prevention) }, { Icon(Icons.Outlined.Lock, contentDescription = null) })
    }
}

/**
 * Slider values are forwarded as `Int` under the given key, and each range bounds what the user
 * can pick. For example, `fanCount` can only be sent as 1 through 5, and `radius` as 120 through
 * 260.
 */
@Composable
fun GestureScreen(p: WindowPreferences, boolean: (String, Boolean) -> Unit, number: (String, Int) -> Unit) {
    GroupTitle("触发与选中")
    SettingsGroup {
        SliderRow("角落热区边长", value = p.heat, range = 36..72, suffix = " dp") { number("heat", it) }
        SliderRow("触发滑动距离", value = p.distance, range = 24..100, suffix = " dp") { number("distance", it) }
        SliderRow("滑动选中距离", value = p.selectionDistance, range = 50..100, suffix = "%") { number("selectionDistance", it) }
    }
    GroupTitle("菜单外观")
    SettingsGroup {
        ToggleRow("菜单背景模糊", checked = p.menuBlur) { boolean("menuBlur", it) }
        SliderRow("扇区快捷项数量", value = p.fanCount, range = 1..5, suffix = " 个") { number("fanCount", it) }
        SliderRow("扇形半径", value = p.radius, range = 120..260, suffix = " dp") { number("radius", it) }
        SliderRow("图标直径", value = p.icon, range = 32..56, suffix = " dp") { number("icon", it) }
    }
}

/**
 * Every row forwards the new checked state under its key through `boolean`; none is applied
 * locally.
 */
@Composable
fun BehaviorScreen(p: WindowPreferences, boolean: (String, Boolean) -> Unit, number: (String, Int) -> Unit) {
    GroupTitle("窗口行为")
    SettingsGroup {
        ToggleRow("应用间跳转小窗打开", checked = p.landscapeShareWindow) { boolean("landscapeShareWindow", it) }
        ToggleRow("联系人快捷切换", checked = p.contactSwitch) { boolean("contactSwitch", it) }
        ToggleRow("通知小窗打开", checked = p.notificationWindow) { boolean("notificationWindow", it) }
        ToggleRow("上滑挂起小窗", checked = p.swipeMini) { boolean("swipeMini", it) }
        // This row is disabled while `swipeMini` is off, but it still shows the stored
        // `swipeMiniHint` value, which is left unchanged.
        ToggleRow("显示上滑提示", checked = p.swipeMiniHint, enabled = p.swipeMini) { boolean("swipeMiniHint", it) }
        ToggleRow("新开小窗时自动最小化", checked = p.autoMinimizeOnOpen) { boolean("autoMinimizeOnOpen", it) }
        ToggleRow("贴边锁屏继续运行", checked = p.keepEdgeAwake) { boolean("keepEdgeAwake", it) }
        ToggleRow("关闭小窗时结束应用", checked = p.endOnClose) { boolean("endOnClose", it) }
        ToggleRow("在多任务中隐藏小窗应用", checked = p.hideRecents) { boolean("hideRecents", it) }
    }
}

/**
 * When `windowExclusions` is null, the second app-list row is not shown. `blocked` only opens a
 * picker elsewhere; the count shown comes from `p`.
 */
@Composable
fun PreventionScreen(p: WindowPreferences, boolean: (String, Boolean) -> Unit, blocked: () -> Unit, windowExclusions: (() -> Unit)? = null) {
    SettingsGroup {
        ToggleRow("横屏时禁用", checked = p.landscapeOff) { boolean("landscape", it) }
        ToggleRow("键盘弹出时禁用", checked = p.keyboardOff) { boolean("keyboard", it) }
        // The subtitle shows the size of `p.blocked`, for example 0 when no app is selected.
        SettingRow("指定应用内禁用", subtitle = "已选择 ${p.blocked.size} 个应用", onClick = blocked)
        if (windowExclusions != null) { SettingRow("不以小窗打开的应用", subtitle = "已选择 ${p.windowExcludedPackages.size} 个应用", onClick = windowExclusions) }
    }
}

/**
 * Unlike the other screens, this one reads `controller.runtime` and `controller.preferences`
 * directly and binds rows to controller methods.
 */
@Composable
internal fun DiagnosticsScreen(controller: WindowController) {
    val runtime = controller.runtime
    SettingsGroup {
        ToggleRow("显示小窗触发热区", checked = controller.preferences.showHeat) { controller.boolean("showHeat", it) }
    }
    GroupTitle("小窗连接")
    SettingsGroup {
        // The order of the `when` cases matters. No connection yet is reported before any version
        // check, so the compatibility flag is only looked at once `received` is true.
        SettingRow("系统后端", subtitle = when {
            !runtime.received -> "尚未连接"
            !runtime.compatible -> "版本不一致，需要重启"
            else -> "已连接 · 协议 16"
        })
        SettingRow("SystemUI 宿主", subtitle = if (runtime.hostConnected) "已连接" else "未连接")
        SettingRow("重新检查", onClick = controller::check)
    }
    GroupTitle("测试与恢复")
    SettingsGroup {
        SettingRow("触摸与键盘诊断", onClick = controller::diagnostic)
        SettingRow("恢复原窗口", onClick = controller::restore)
        SettingRow("打开待恢复任务", onClick = controller::reopen)
    }
    GroupTitle("诊断信息")
    // The report and the last touch state are joined with a blank line between them and made
    // selectable so they can be copied.
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceBright) {
        SelectionContainer {
            Text(
                "${runtime.status}\n\n入口状态：${runtime.lastTouch}",
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
