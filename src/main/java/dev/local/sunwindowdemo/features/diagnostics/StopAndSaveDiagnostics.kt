/*
 * Stops diagnostics recording on the IO dispatcher. Whatever the outcome, it then reloads the
 * store state into the Compose state and clears the busy flag, before it sets a status message.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.os.Bundle
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun stopAndSaveDiagnostics(
    state: MutableState<Bundle>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            DiagnosticsStore.stop()
        }
    } catch (cancelled: CancellationException) {
        withContext(NonCancellable) {
            finishDiagnosticsStop(state, busy)
        }
        throw cancelled
    } catch (exception: Exception) {
        finishDiagnosticsStop(state, busy)
        // An ordinary failure is reported through the message state and is not rethrown.
        message.value = "停止请求失败，请重试或使用通知中的停止按钮。"
        return
    } catch (exception: Throwable) {
        finishDiagnosticsStop(state, busy)
        throw exception
    }
    finishDiagnosticsStop(state, busy)
    message.value = "正在停止并保存…"
}

// Runs on every exit path: reloads the store state and clears the busy flag.
private suspend fun finishDiagnosticsStop(
    state: MutableState<Bundle>,
    busy: MutableState<Boolean>,
) {
    state.value = withContext(Dispatchers.IO) {
        DiagnosticsStore.state()
    }
    busy.value = false
}
