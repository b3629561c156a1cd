/*
 * Reports environment details for display: a fixed manager version, the hook framework, whether su
 * grants root, and Android build data. The hook framework is found by loading known class names
 * and reflecting on them. Every probe catches all Throwables and moves on to the next candidate or
 * a fixed label, so none of these functions throws. The `Context` overloads check installed
 * packages before falling back to the class probes.
 */
package dev.local.sunwindowdemo.core.ui

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader

/** 管理器版本、Hook 框架、Root 状态与设备信息读取工具 */
object ModuleInfo {
    // 固定的管理器版本字符串
    fun managerVersion(): String = "1.2fix (397)"

    /** 从 Hook 类反射读取框架 API 版本，返回带框架类型前缀的字符串，如 "LSPosed (libxposed) · API 101" */
    fun hookType(): String {
        // 默认占位
        val defaultType = "Xposed 框架"
        // The first class that loads decides the result, even if no version can be read from it.
        val candidates = listOf(
            "io.github.libxposed.api.XposedModule",
            "de.robv.android.xposed.XposedBridge",
            "io.github.libxposed.XposedBridge",
        )
        for (className in candidates) {
            try {
                val cls = Class.forName(className)
                // 1. 优先尝试静态方法（不需要实例）
                val methodNames = listOf("getXposedVersion", "getApiVersion", "getFrameworkVersion")
                var version: String? = null
                for (m in methodNames) {
                    try {
                        val method = cls.getMethod(m)
                        // `invoke(null)` works only for static methods; an instance method throws,
                        // and the loop moves on to the next name.
                        val res = method.invoke(null)
                        if (res != null) {
                            version = res.toString(); break
                        }
                    } catch (_: Throwable) {
                    }
                }
                // 2. 反射字段（静态字段）
                if (version == null) {
                    val fieldNames = listOf("XPOSED_VERSION", "API_VERSION", "BUILD_API")
                    for (f in fieldNames) {
                        try {
                            // `getDeclaredField` sees only fields declared on this class itself,
                            // not inherited ones. Setting `isAccessible` lets private fields be
                            // read.
                            val field = cls.getDeclaredField(f)
                            field.isAccessible = true
                            val res = field.get(null)
                            if (res != null) {
                                version = res.toString(); break
                            }
                        } catch (_: Throwable) {
                        }
                    }
                }
                // 最终包装字符串
                val typeLabel = if (className.contains("libxposed")) "LSPosed (libxposed)" else defaultType
                // For example, if `io.github.libxposed.api.XposedModule` loads and `getApiVersion`
                // returns 100, the result is "LSPosed (libxposed) · API 100". If only the de.robv
                // class loads and has no version, the result is just "Xposed 框架".
                return if (version != null) "$typeLabel · API $version" else typeLabel
            } catch (_: Throwable) {
            }
        }
        return defaultType
    }

    /**
     * Returns a short category label for the hook framework.
     * - "LSPosed (Zygisk)" if the LSPosed manager package is installed.
     * - "LSPosed (libxposed)" if a libxposed class can be loaded.
     * - "Xposed 框架" otherwise.
     */
    fun hookCategory(ctx: android.content.Context? = null): String {
        // 如果传入 context，则检查 LSPosed 管理器包是否已安装
        if (ctx != null) {
            // `getPackageInfo` throws when the package is absent, and the catch turns that into
            // falling through to the class probes.
            try {
                val pm = ctx.packageManager
                // org.lsposed.manager 是 LSPosed 的标志;  如果存在
                pm.getPackageInfo("org.lsposed.manager", 0)
                return "LSPosed (Zygisk)"
            } catch (_: Throwable) {
            }
        }

        val candidates = listOf(
            "io.github.libxposed.api.XposedModule",
            "de.robv.android.xposed.XposedBridge",
            "io.github.libxposed.XposedBridge"
        )
        for (className in candidates) {
            try {
                Class.forName(className)
                // Unlike `hookType`, no version is read here; only the name of the first loadable
                // class matters.
                return if (className.contains("libxposed")) "LSPosed (libxposed)" else "Xposed 框架"
            } catch (_: Throwable) {
            }
        }
        return "Xposed 框架"
    }

    /** 优先返回已安装管理器的版本，否则回退到带框架类型前缀的 hookType() */
    fun xposedVersion(ctx: android.content.Context): String {
        // 优先尝试 LSPosed manager 包名
        for (pkg in listOf("org.lsposed.manager", "de.robv.android.xposed.installer")) {
            try {
                // Packages are tried in list order. One that is installed but has a null or blank
                // `versionName` is skipped rather than returned, and if neither yields a version,
                // the reflection probe is used.
                val info = ctx.packageManager.getPackageInfo(pkg, 0)
                val version = info.versionName
                if (!version.isNullOrBlank()) {
                    val label = if (pkg == "org.lsposed.manager") "LSPosed" else "Xposed"
                    return "$label $version"
                }
            } catch (_: Throwable) {
            }
        }
        return hookType()
    }

    /** 无需 Context 的版本，返回带框架类型前缀的 hookType() */
    fun xposedVersion(): String = hookType()

    fun rootState(): String {
        // Try simple su -c id
        val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/data/adb/ksu/bin/su", "/data/adb/magisk/su")
        for (p in suPaths) {
            try {
                // Each path is run as "su -c id". A missing binary makes `exec` throw, and the
                // next path is tried.
                val proc = Runtime.getRuntime().exec(arrayOf(p, "-c", "id"))
                val reader = proc.inputStream.bufferedReader()
                // Only the first output line is read. Root counts as granted when that line
                // contains uid=0, which `id` prints for the root user.
                val line = reader.readLine()
                proc.waitFor()
                if (line != null && line.contains("uid=0")) return "已授权"
            } catch (_: Throwable) {
            }
        }
        return "未授权"
    }

    fun androidVersion(): String = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun fingerprint(): String = Build.FINGERPRINT ?: "未知"

    fun appName(ctx: android.content.Context): String {
        // `loadLabel` resolves the label set in the manifest and falls back to the package name
        // when none is set.
        return ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
    }
}
