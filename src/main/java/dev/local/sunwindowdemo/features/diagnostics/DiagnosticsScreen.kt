/*
 * Builds a Compose screen that drives a root-based diagnostic log recorder: the user confirms,
 * grants root, records, stops, then exports ZIP archives or clears the log. A LaunchedEffect
 * prepares the recorder once, then polls a Bundle of recorder state every 500 ms, and that Bundle
 * drives the status line and which buttons are enabled. Start, stop, clear and export run in the
 * composition's coroutine scope and report back through callbacks that set the state, the busy
 * flag and a message. The shared busy flag blocks overlapping actions until a callback clears it.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val ROOT_REQUIRED_MESSAGE = "未获 Root 授权，无法记录。请在 Root 管理器中允许本应用后重试。"

/**
 * Asks for root first and calls start only when it was granted; otherwise it returns the
 * root-required message without starting anything. The returned text is for display.
 */
suspend fun requestDiagnosticsStart(
    requestRoot: suspend () -> Boolean,
    start: suspend () -> Unit
): String {
    if (!requestRoot()) return ROOT_REQUIRED_MESSAGE
    start()
    return "正在启动记录…"
}

/**
 * Unknown or absent status falls back to the not-yet-recorded text, and an unknown or absent
 * reason maps to an empty string.
 */
fun diagnosticsStatusText(state: android.os.Bundle): String {
    val status = when (state.getString("status")) {
        "starting" -> "正在启动"; "recording" -> "正在记录"; "stopping" -> "正在停止，请稍候"
        "stopped" -> "已停止"; "interrupted" -> "记录已中断，日志不完整"; "expired" -> "本地记录已过期"
        "error" -> "记录失败，日志可能不完整"; else -> "尚未记录"
    }
    val reason = when (state.getString("reason")) {
        "user_stop" -> "手动停止"; "local_expired" -> "本地保留时间已到"; "duration_limit" -> "已达 10 分钟上限，日志已截断"
        "size_limit" -> "已达 64 MiB 上限，日志已截断"; "process_interrupted" -> "记录服务或进程中断，日志不完整"
        "service_destroyed" -> "记录服务或进程中断，日志不完整"
        "root_denied_or_unavailable" -> "Root 不可用或授权已失效，未获得完整日志"
        "capture_failed" -> "日志进程异常，日志不完整"; "storage_failed" -> "本地保存失败，日志可能不完整"
        "start_failed" -> "启动失败，未获得完整日志"; else -> ""
    }
    // Negative elapsed time or byte counts are clamped to zero, and elapsedMs is truncated to
    // whole seconds, so 125400 ms becomes 125 s and is shown as 2 分 5 秒.
    val seconds = state.getLong("elapsedMs").coerceAtLeast(0L) / 1000L
    val bytes = state.getLong("bytes").coerceAtLeast(0L)
    // The reason goes on its own line, and only when it mapped to non-empty text.
    return "$status · ${seconds / 60} 分 ${seconds % 60} 秒 · $bytes 字节 / 64 MiB" + if (reason.isEmpty()) "" else "\n$reason"
}

@Composable
fun DiagnosticsScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Starts as an empty Bundle, so before the first poll every flag reads false, loaded is false
    // and all buttons stay disabled.
    val stateHolder = remember { mutableStateOf(Bundle()) }
    var state by stateHolder
    val busyHolder = remember { mutableStateOf(false) }
    var busy by busyHolder
    var loaded by remember { mutableStateOf(false) }
    var hasLaunches by remember { mutableStateOf(false) }
    var confirmStart by remember { mutableStateOf(false) }
    val messageHolder = remember { mutableStateOf("") }
    var message by messageHolder
    // Kept with rememberSaveable so that, after the activity is recreated, the picker result
    // callback still knows which export kind was chosen.
    val launchesOnlyHolder = rememberSaveable { mutableStateOf(true) }
    var launchesOnly by launchesOnlyHolder
    // While starting, recording or stopping, the start, full export and clear buttons are
    // disabled.
    val active = state.getBoolean("starting") || state.getBoolean("recording") || state.getBoolean("stopping")
    // A cancelled picker returns a null uri, and busy must then be reset here because the export
    // button set it before launching.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri == null) busy = false else scope.launch { exportRecords(launchesOnlyHolder, context, uri, busyHolder, messageHolder) }
    }
    LaunchedEffect(context) {
        withContext(Dispatchers.IO) { connectDiagnostics(context) }
        // Poll the recorder state every 500 ms
        while (true) {
            // Each read yields the new state and whether launch diagnostics exist; loaded is taken
            // from the state itself.
            withContext(Dispatchers.IO) { diagnosticsStateWithLogs(context) }.let { (newState, launches) -> state = newState; loaded = newState.getBoolean("loaded"); hasLaunches = launches }
            delay(500)
        }
    }
    if (confirmStart) {
        // Confirming sets busy and shows a waiting message before the root request, and the
        // message is replaced by the start result once runDiagnosticsStart returns.
        AlertDialog(onDismissRequest = { confirmStart = false }, confirmButton = {
            TextButton(onClick = { confirmStart = false; busy = true; message = "正在等待 Root 授权…"; scope.launch { runDiagnosticsStart(context, stateHolder, busyHolder, messageHolder) } }) { Text("授权并开始") }
        }, dismissButton = { TextButton(onClick = { confirmStart = false }) { Text("取消") } },
            title = { Text("开始记录诊断日志？") },
            text = { Text("日志仅保存在本机。复现时请避免输入密码、验证码等敏感信息。记录停止 24 小时后过期，应用下次运行时清理；导出文件需自行删除。") })
    }
    Column(Modifier.fillMaxWidth().padding(bottom = bottomInset), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("开始记录 → 复现问题 → 停止 → 导出 ZIP")
        Text("需 Root；后台可继续记录，最多 10 分钟 / 64 MiB。")
        Text("记录停止 24 小时后过期，应用下次运行时清理；导出文件需自行删除。")
        Text(diagnosticsStatusText(state))
        // An idle recording that can be exported but holds zero bytes means no log body was
        // captured.
        if (!active && state.getBoolean("canExport") && state.getLong("bytes") == 0L) Text("未取得系统日志正文，请检查导出包中的错误说明。")
        Button(onClick = { confirmStart = true }, enabled = loaded && !busy && !active) { Text("开始记录") }
        // Stop is allowed while starting or recording but not once stopping has begun, so a second
        // stop is not sent.
        Button(onClick = { busy = true; scope.launch { stopAndSaveDiagnostics(stateHolder, busyHolder, messageHolder) } }, enabled = loaded && !busy && (state.getBoolean("recording") || state.getBoolean("starting")) && !state.getBoolean("stopping")) { Text("停止") }
        // launchesOnly is set before the picker opens so the result callback exports the matching
        // kind; if the picker cannot open, busy is reset here because no callback will run.
        OutlinedButton(onClick = { busy = true; launchesOnly = false; try { exportLauncher.launch("native-complements-diagnostics.zip") } catch (e: Exception) { busy = false; message = "无法打开文件选择器，请稍后重试。" } }, enabled = loaded && !busy && !active && state.getBoolean("canExport")) { Text("导出完整诊断") }
        // Launch export needs only existing launch data, not an idle recorder.
        OutlinedButton(onClick = { busy = true; launchesOnly = true; try { exportLauncher.launch("native-complements-launches.zip") } catch (e: Exception) { busy = false; message = "无法打开文件选择器，请稍后重试。" } }, enabled = loaded && !busy && hasLaunches) { Text("导出启动诊断") }
        OutlinedButton(onClick = { busy = true; scope.launch { deleteRecords(stateHolder, busyHolder, messageHolder) } }, enabled = loaded && !busy && !active) { Text("清除记录") }
        if (busy) Text("正在处理，请稍候…")
        if (message.isNotEmpty()) Text(message)
    }
}
