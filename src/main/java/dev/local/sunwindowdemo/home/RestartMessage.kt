/*
 * Maps a RestartKind to a root shell command, runs it through RootCommand and returns the text
 * shown to the user. Root is requested first. For Scope, one script per found host is collected:
 * the default launcher, only if it is a system or updated system app, plus system UI. These
 * scripts are run as a single newline-joined command. Exceptions become a failure message, except
 * for the three reboot kinds, which still report as sent.
 */
package dev.local.sunwindowdemo.home

import android.content.Context
import android.content.pm.ApplicationInfo
import dev.local.sunwindowdemo.core.LauncherTargets
import dev.local.sunwindowdemo.core.RootCommand

internal suspend fun restartMessage(context: Context, kind: RestartKind): String { return try {
    // This early return yields its own message and skips the final sent message.
    if (!RootCommand.requestRoot(context)) return "未获得 Root 权限"
    when (kind) {
        RestartKind.Recovery -> RootCommand.run(context, "reboot recovery", 6)
        RestartKind.Fastboot -> RootCommand.run(context, "reboot bootloader", 6)
        RestartKind.Soft -> RootCommand.run(context, "setprop ctl.restart zygote", 15)
        RestartKind.Normal -> RootCommand.run(context, "reboot", 6)
        RestartKind.Scope -> {
            val scripts = mutableListOf<String>()
            LauncherTargets.home(context)?.let { packageName ->
                runCatching {
                    val info = context.packageManager.getApplicationInfo(packageName, 0)
                    // check throws for a launcher without either system flag; runCatching swallows
                    // that, so the launcher is simply left out.
                    check(info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    scripts.add(hostRestartScript(packageName, info.uid))
                }
            }
            runCatching {
                val info = context.packageManager.getApplicationInfo("com.android.systemui", 0)
                scripts.add(hostRestartScript("com.android.systemui", info.uid))
            }
            // Neither host was added, so nothing is run.
            if (scripts.isEmpty()) return "未找到可重启的作用域宿主"
            RootCommand.run(context, scripts.joinToString("\n"))
        }
    }
    "已发送：${kind.label}"
} catch (error: Exception) {
    if (kind == RestartKind.Recovery || kind == RestartKind.Fastboot || kind == RestartKind.Normal) {
        "已发送：${kind.label}"
    } else {
        "${kind.label}失败：${error.message ?: "未知错误"}"
    }
}
}
