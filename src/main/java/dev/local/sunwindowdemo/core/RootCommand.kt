/*
 * Runs shell scripts through su and checks whether root is granted, sending every root check
 * through one shared RootPermissionRequests. The output of run is captured in a cache temp file,
 * which is returned only when the process exits with status zero within the timeout.
 */
package dev.local.sunwindowdemo.core

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object RootCommand {
    /**
     * SupervisorJob keeps a failed probe from cancelling the scope for later requests.
     */
    private val permissions = RootPermissionRequests(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    suspend fun requestRoot(context: Context): Boolean = request(context, startup = false) == true

    suspend fun requestStartupRoot(context: Context) {
        request(context, startup = true)
    }

    private suspend fun request(context: Context, startup: Boolean): Boolean? {
        val appContext = context.applicationContext
        return permissions.request(startup = startup) {
            try {
                // Any exception from run, such as a timeout or a nonzero exit, counts as not root.
                isRootUid(run(appContext, "id -u", timeoutSeconds = 60))
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Trimming drops the trailing newline, so "0\n" counts as root but "10\n" does not.
     */
    internal fun isRootUid(output: String): Boolean = output.trim() == "0"

    fun run(context: Context, script: String, timeoutSeconds: Long = 20): String {
        val captured = File.createTempFile("root-command-", ".tmp", context.cacheDir)
        var process: Process? = null
        try {
            process = ProcessBuilder("su", "-c", script)
                .redirectErrorStream(true)
                .redirectOutput(captured)
                .start()
            // Closing stdin gives su end of input rather than leaving it open.
            process.outputStream.close()
            check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { "root 操作超时，请检查授权" }
            check(process.exitValue() == 0) { "root 命令未完成；若已开始切换，可能仅部分生效，请重新读取状态" }
            // Output over 64 KiB is rejected before it is read into memory.
            check(captured.length() <= 64 * 1024) { "系统返回内容异常" }
            return captured.readText()
        } finally {
            // This runs on every exit path, so a timed-out su is killed and the temp file is
            // removed.
            if (process?.isAlive == true) process.destroyForcibly()
            captured.delete()
        }
    }
}
