/*
 * Counts how many apps are in one LSPosed module's scope. A shell command run through RootCommand
 * copies LSPosed's config database and its -wal/-shm companions into app-private storage. The copy
 * is then opened read-only in this process and one count query is run on it. Any exception, or a
 * failed copy, yields null.
 */
package dev.local.sunwindowdemo.scope

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import dev.local.sunwindowdemo.core.ModuleIdentity
import dev.local.sunwindowdemo.core.RootCommand
import java.io.File

/**
 * 读取 LSPosed 的**模块作用域**应用数量。
 *
 * 用 root 把 LSPosed 的配置库（含 -wal / -shm）拷到本应用目录、chmod 后，再用本进程只读打开。
 */
object LsposedScopeCount {
    private const val MODULE_PKG = ModuleIdentity.WINDOW_PACKAGE

    /**
     * 返回作用域应用数量；读不到时 null。**阻塞，须 IO 线程调用**。
     * 只数非框架、非系统基础应用（系统/SystemUI/launcher/设置/电话 等不算"应用"）。
     */
    fun read(context: Context): Int? = runCatching {
        val dir = File(context.filesDir, "lspd").apply { if (!exists()) mkdirs() }
        val out = File(dir, "modules_config.db")
        val cmd = buildString {
            append("cp /data/adb/lspd/config/modules_config.db '${out.absolutePath}' 2>/dev/null; ")
            append("cp /data/adb/lspd/config/modules_config.db-wal '${out.absolutePath}-wal' 2>/dev/null; ")
            append("cp /data/adb/lspd/config/modules_config.db-shm '${out.absolutePath}-shm' 2>/dev/null; ")
            // The chmod makes the root-made copies readable by this app's process.
            append("chmod 666 '${out.absolutePath}' '${out.absolutePath}-wal' '${out.absolutePath}-shm' 2>/dev/null; ")
            append("test -s '${out.absolutePath}' && echo ok")
        }
        // The shell prints ok only when the copied main file exists and is non-empty; otherwise
        // the result is null.
        if (!RootCommand.run(context, cmd, 12L).contains("ok")) return@runCatching null
        val db = SQLiteDatabase.openDatabase(out.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            val excluded = listOf(
                "android", "system", "com.android.systemui",
                "com.google.android.apps.nexuslauncher", "com.android.launcher3",
                "com.android.settings", "com.android.phone",
            )
            // There is one ? per excluded package so the names bind as arguments; the module name
            // fills the first ?, and only user 0 is counted.
            val ph = excluded.joinToString(",") { "?" }
            db.rawQuery(
                "select count(*) from scope where module_pkg_name=? and user_id=0 and app_pkg_name not in ($ph)",
                (listOf(MODULE_PKG) + excluded).toTypedArray(),
            ).use { if (it.moveToFirst()) it.getInt(0) else null }
        } finally {
            // Closing in finally releases the handle even when the query throws.
            db.close()
        }
    }.getOrNull()
}
