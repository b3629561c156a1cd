/*
 * Starts diagnostics for the UI and writes the outcome into three Compose state holders. It passes
 * root-request and background-start lambdas to requestDiagnosticsStart, and the text that call
 * returns becomes the message.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun runDiagnosticsStart(
        application: Context,
        state: MutableState<Bundle>,
        busy: MutableState<Boolean>,
        message: MutableState<String>,
    ) {
        message.value = try {
            requestDiagnosticsStart(
                requestRoot = { requestRootAccess(application) },
                start = { startDiagnosticsInBackground(application) },
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing the failure text,
            // and the finally block still runs.
            throw cancelled
        } catch (_: Exception) {
            "启动失败，请检查 Root 授权后重试。"
        } finally {
            // Refresh the state and clear the busy flag before the message is shown
            state.value = withContext(NonCancellable + Dispatchers.IO) { diagnosticsState() }
            busy.value = false
        }
    }
