/*
 * Offers a refresh button that restarts the system launcher, SystemUI or both by killing their
 * processes through a root shell. The composable keeps the target choices and a running flag, then
 * passes the chosen targets to restart. restart gets root on the IO dispatcher, checks that each
 * target package is a system app and runs the script from hostRestartScript. It gathers one result
 * line per target into a long toast.
 */
package dev.local.sunwindowdemo.home

import android.content.Context
import android.content.pm.ApplicationInfo
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CheckableDropdownMenuItem
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import dev.local.sunwindowdemo.core.LauncherTargets
import dev.local.sunwindowdemo.core.RootCommand
import dev.local.sunwindowdemo.core.ui.SettingsMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With systemUiOnly true, a single button restarts SystemUI at once; otherwise the button opens a
 * menu where targets are ticked before the final restart item.
 */
@Composable
internal fun HostRestartActions(systemUiOnly: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var menuExpanded by remember { mutableStateOf(false) }
    // Checkbox choices use rememberSaveable so they survive configuration changes, while the menu
    // and running flags reset to false.
    var restartLauncher by rememberSaveable { mutableStateOf(false) }
    var restartSystemUi by rememberSaveable { mutableStateOf(false) }
    var running by remember { mutableStateOf(false) }

    // 无设置菜单，直接一键重启 SystemUI。
    if (systemUiOnly) {
        IconButton(
            onClick = { restart(scope, { running }, { running = it }, context, listOf("SystemUI" to false)) },
            enabled = !running,
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = "重启")
        }
        return
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { menuExpanded = true },
            enabled = !running,
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = "重启")
        }
        SettingsMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            CheckableDropdownMenuItem(
                checked = restartLauncher,
                onCheckedChange = { restartLauncher = it },
                text = { Text("桌面") },
                shapes = MenuDefaults.itemShapes(),
                leadingIcon = { Checkbox(checked = restartLauncher, onCheckedChange = null) },
                colors = MenuDefaults.selectableItemColors(),
            )
            CheckableDropdownMenuItem(
                checked = restartSystemUi,
                onCheckedChange = { restartSystemUi = it },
                text = { Text("SystemUI") },
                shapes = MenuDefaults.itemShapes(),
                leadingIcon = { Checkbox(checked = restartSystemUi, onCheckedChange = null) },
                colors = MenuDefaults.selectableItemColors(),
            )

            HorizontalDivider()

            DropdownMenuItem(
                text = { Text("重启选中") },
                onClick = {
                    val targets = buildList {
                        // The Boolean tells restart to resolve the launcher package at run time
                        // (true) or use the fixed SystemUI package (false); list order sets the
                        // order of result lines.
                        if (restartLauncher) add("桌面" to true)
                        if (restartSystemUi) add("SystemUI" to false)
                    }
                    menuExpanded = false
                    restart(scope, { running }, { running = it }, context, targets)
                },
                enabled = restartLauncher || restartSystemUi,
                colors = MenuDefaults.itemColors(),
                shape = MenuDefaults.standaloneItemShape
            )
        }
    }
}

private fun restart(
    scope: CoroutineScope,
    isRunning: () -> Boolean,
    setRunning: (Boolean) -> Unit,
    context: Context,
    targets: List<Pair<String, Boolean>>,
) {
    // Rejects a second call while one is in flight, even if the button has not yet recomposed as
    // disabled.
    if (isRunning()) return
    setRunning(true)
    scope.launch {
        try {
            val message = withContext(Dispatchers.IO) {
                // Without root, no target is tried and the toast shows only the root failure
                // message.
                if (!RootCommand.requestRoot(context)) {
                    return@withContext "未获得 Root 权限"
                }
                // Each target has its own try, so one failure becomes that target's line and the
                // next target still runs; two targets give two newline-joined lines.
                targets.joinToString("\n") { (label, useLauncher) ->
                    try {
                        val packageName = if (useLauncher) {
                            LauncherTargets.home(context)
                                ?: throw IllegalStateException("未找到支持的系统桌面")
                        } else {
                            "com.android.systemui"
                        }
                        val application = context.packageManager.getApplicationInfo(
                            packageName,
                            0
                        )
                        // Only system or updated system apps pass; any other package is reported
                        // as that target's failure.
                        if (application.flags and
                            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                        ) {
                            throw IllegalStateException("目标不是系统宿主")
                        }
                        // Passing the app's uid makes the script kill only that app's processes;
                        // trimmed output "stopped" or "idle" maps to a message, and anything else
                        // counts as unconfirmed.
                        val output = RootCommand.run(
                            context,
                            hostRestartScript(packageName, application.uid)
                        ).trim()
                        "$label：" + when (output) {
                            "stopped" -> "已发送重启请求"
                            "idle" -> "当前未运行"
                            else -> "未确认执行结果"
                        }
                    } catch (exception: Exception) {
                        "$label：${exception.message ?: "执行失败"}"
                    }
                }
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } finally {
            // Cleared in finally so an exception or scope cancellation never leaves the button
            // disabled.
            setRunning(false)
        }
    }
}

/**
 * The package must be one of three known names and the uid non-negative, or require throws
 * IllegalArgumentException before any script text is built.
 */
internal fun hostRestartScript(pkg: String, uid: Int): String {
    require(
        pkg in setOf(
            "com.google.android.apps.nexuslauncher",
            "com.android.launcher3",
            "com.android.systemui",
        )
    )
    require(uid >= 0)
    // ${'$'} and ${"$"} emit a literal dollar sign, so shell variables pass through while pkg and
    // uid are filled in by Kotlin. A pid is skipped unless the first value on its /proc status
    // Uid: line equals uid. For example, with pids 1234 and 5678 where only 1234 matches, only
    // 1234 is killed and the script prints stopped; if no pid matches it prints idle. A failing
    // awk or kill exits with status 1.
    return """
        pids=${'$'}(pidof '$pkg')
        stopped=0
        for pid in ${'$'}pids; do
            actual=${"$"}(awk '/^Uid:/{print ${"$"}2}' /proc/"${"$"}pid"/status) || exit 1
            [ "${"$"}actual" = '$uid' ] || continue
            kill -9 "${"$"}pid" || exit 1
            stopped=1
        done
        if [ "${"$"}stopped" = 1 ]; then echo stopped; else echo idle; fi
    """.trimIndent()
}
