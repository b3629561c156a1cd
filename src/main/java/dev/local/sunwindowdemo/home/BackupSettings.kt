/*
 * Lets the user export the app's settings to a JSON document and restore them from one. Export and
 * restore each start a system document picker and do their file work on the IO dispatcher. Restore
 * has two steps: the picked file is first read into a snapshot kept in pending, and settings are
 * only written after the user confirms in the dialog. A single busy flag, together with pending,
 * keeps the rows, dialog buttons and progress bar consistent while work is in flight.
 */
package dev.local.sunwindowdemo.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.backup.SettingsBackup
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun BackupSettings() {
    // The application context is captured by IO work that can outlive this composition, so an
    // activity context is not held.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Set when a row is tapped and cleared when the picker returns nothing or the work finishes;
    // while true, the rows and dialog buttons are disabled and the progress bar shows.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Holds a backup that was read successfully but not yet applied; while it is non-null, the
    // confirmation dialog shows and both rows stay disabled.
    var pending by remember { mutableStateOf<SettingsBackup.Snapshot?>(null) }

    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) {
            // A null uri means the user left the picker without choosing, so only the busy flag
            // from the tap needs undoing.
            busy = false
        } else {
            scope.launch {
                try {
                    try {
                        withContext(Dispatchers.IO) {
                            val bytes = SettingsBackup.export(context)
                            // Mode "wt" truncates the target, so overwriting a longer existing
                            // file leaves no stale trailing bytes.
                            val stream = requireNotNull(context.contentResolver.openOutputStream(uri, "wt")) {
                                "无法写入文档"
                            }
                            stream.use { it.write(bytes) }
                        }
                        message = "备份已导出。文件为明文，请妥善保管。"
                    } catch (exception: Exception) {
                        // Coroutine cancellation is passed on rather than being reported to the
                        // user as a failed export.
                        if (exception is CancellationException) throw exception
                        message = "导出失败，文档可能不完整，请重新选择位置。"
                    }
                } finally {
                    // Runs on every path, including cancellation, so the UI can never stay stuck
                    // in the busy state.
                    busy = false
                }
            }
        }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            busy = false
        } else {
            scope.launch {
                try {
                    try {
                        val snapshot = withContext(Dispatchers.IO) {
                            val stream = requireNotNull(context.contentResolver.openInputStream(uri)) {
                                "无法读取文档"
                            }
                            // use closes the stream even when read throws, and that exception then
                            // reaches the catch below.
                            stream.use { SettingsBackup.read(it) }
                        }
                        // Nothing has been written yet at this point; applying the snapshot waits
                        // for the dialog's confirm button.
                        pending = snapshot
                    } catch (exception: Exception) {
                        if (exception is CancellationException) throw exception
                        message = "无法恢复：文件损坏、版本不支持或不是有效的设置备份。现有设置未改变。"
                    }
                } finally {
                    busy = false
                }
            }
        }
    }
    // Copied to a local so the dialog's lambdas capture a stable, smart-cast non-null snapshot.
    val confirming = pending
    if (confirming != null) {
        // Dismissal is ignored while a restore is running, so the snapshot cannot be cleared out
        // from under it.
        AlertDialog(
            onDismissRequest = { if (!busy) pending = null },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // NotificationException is caught before the general Exception
                                // clause so it gets its own partial-success message.
                                try {
                                    // The restore runs to completion even if the calling scope is cancelled.
                                    withContext(NonCancellable + Dispatchers.IO) {
                                        SettingsBackup.restore(context, confirming)
                                    }
                                    message = "设置已恢复。若宿主尚未刷新，可重新打开对应功能；小窗总开关保持不变。"
                                } catch (_: SettingsBackup.NotificationException) {
                                    message = "设置已保存，但部分宿主刷新未完成。请重新打开对应功能或稍后重启宿主。"
                                } catch (_: Exception) {
                                    message = "恢复失败，请检查当前设置后重试；如果曾开始写入，已尝试回滚。"
                                }
                                // Cleared after success or any caught failure, so the dialog
                                // closes and a retry must read the file again.
                                pending = null
                            } finally {
                                busy = false
                            }
                        }
                    }
                ) { Text(if (busy) "正在恢复…" else "覆盖并恢复") }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { pending = null }) { Text("取消") }
            },
            title = { Text("恢复设置") },
            text = {
                Text(
                    "已校验 ${confirming.groupCount()} 组、${confirming.settingCount()} 项设置。恢复将覆盖备份包含的设置组，组内未保存的选项恢复默认；当前未备份的数据保持不变。\n\n" +
                        "功能开关及来电、短信拦截规则可能立即生效。小窗总开关、系统权限、LSPosed 作用域、壁纸及图标素材不恢复。建议先导出当前设置。"
                )
            }
        )
    }
    GroupTitle("备份与恢复")
    SettingsGroup {
        SettingRow(
            title = "导出备份",
            onClick = if (busy || pending != null) null else {{
                busy = true
                message = ""
                // The suggested name embeds today's date as yyyy-MM-dd; launch can throw when no
                // picker app exists, so busy is undone here.
                try { export.launch("NativeComplements-settings-${LocalDate.now()}.json") }
                catch (_: Exception) { busy = false; message = "无法打开系统文件选择器。" }
            }}
        )
        SettingRow(
            title = "恢复备份",
            onClick = if (busy || pending != null) null else {{
                busy = true
                message = ""
                // Several MIME types are accepted so backups saved under a generic type can still
                // be picked.
                try { restore.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
                catch (_: Exception) { busy = false; message = "无法打开系统文件选择器。" }
            }}
        )
    }
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
    // An empty message means nothing to report; each new action clears it before launching.
    if (message.isNotEmpty()) Text(message, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
}
