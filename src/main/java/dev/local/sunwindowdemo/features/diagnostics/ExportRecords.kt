/*
 * Exports diagnostics to a user-chosen URI on the IO dispatcher, picking a launches-only or full
 * export from the flag, then clears busy and posts a success or failure notice.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRecords(
    launchesOnly: MutableState<Boolean>,
    application: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    val notice = try {
        // Read once before switching to IO, so toggling the flag mid-export doesn't change this
        // export.
        val only = launchesOnly.value
        withContext(Dispatchers.IO) {
            exportArchive(only, application, uri)
        }
        "已导出 ZIP，分享前请检查隐私信息。"
    } catch (e: CancellationException) {
        // Cancellation is not a failure; let it propagate
        throw e
    } catch (e: Exception) {
        "导出失败（文档可能不完整），请重新选择位置。"
    } finally {
        busy.value = false
    }
    message.value = notice
}
