/*
 * Deletes local records on the IO dispatcher, reloads them into state whatever the outcome, clears
 * the busy flag, then posts a success or failure notice.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.os.Bundle
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRecords(
    state: MutableState<Bundle>,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    val notice = try {
        withContext(Dispatchers.IO) { clearDiagnostics() }
        "本地记录已删除，已导出文件不受影响。"
    } catch (e: CancellationException) {
        // Cancellation is not a failure; let it propagate
        throw e
    } catch (e: Exception) {
        "删除失败，请稍后重试。"
    } finally {
        // Runs after success or failure, so the shown records match what storage now holds.
        state.value = withContext(Dispatchers.IO) { loadDiagnosticsState() }
        busy.value = false
    }
    message.value = notice
}
