/*
 * Applies and clears a vendor touch-feature edge rule by running root shell scripts that call a
 * binder service. `check` verifies the device, display and service reply and records the build
 * fingerprint. `set` stores the user's choice and writes or clears the rule. `reconcile` reapplies
 * or clears it when a lifecycle broadcast arrives. The flags native_enabled (wanted) and
 * native_owned (a rule from this code may be installed) are saved before every write, so a failed
 * write still leaves a pending clear.
 */
package dev.local.sunwindowdemo.features.edgetouch

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.util.Log
import android.view.Display
import android.view.Surface
import dev.local.sunwindowdemo.core.RootCommand
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

object NativeEdgeTouch {
    private const val EDGE_WIDTH = 50
    private const val WIDTH = 1200
    private const val HEIGHT = 2670
    private const val TABLE_SIZE = 96
    private const val SERVICE = "vendor.xiaomi.hw.touchfeature.ITouchFeature/default"
    /**
     * Matches a one-line `service call` reply whose first word is zero and captures the second
     * word as eight hex digits.
     */
    private val reply = Regex("^Result: Parcel\\(\\s*00000000 ([0-9a-f]{8})\\s+'[^']*'\\)$")
    /**
     * One worker thread runs broadcast work in arrival order, off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    // Shell preamble that prints an NC_* marker and stops when root, device or touch feature don't fit.
    private val hardwareGuard =
        """[ "$(/system/bin/id -u)" = 0 ] || { echo NC_ROOT_REQUIRED; exit 0; }
[ "$(/system/bin/getprop ro.product.device)" = dada ] && [ -c /dev/xiaomi-touch ] || { echo NC_UNSUPPORTED; exit 0; }
[ ! -f /system_ext/framework/miui-services.jar ] && [ ! -f /system/framework/miui-services.jar ] || { echo NC_FACTORY_OWNER; exit 0; }
flags=${'$'}(/system/bin/getprop ro.vendor.touchfeature.type)
case "${'$'}flags" in ''|*[!0-9]*) echo NC_UNSUPPORTED; exit 0;; esac
[ "$((flags & 4))" -ne 0 ] || { echo NC_UNSUPPORTED; exit 0; }"""

    /**
     * Yields a value only when exactly one line matches; no match or several matches give null,
     * which fails every caller's check. Parsing as unsigned first lets ffffffff become -1 instead
     * of failing, while "Result: Parcel(00000000 00000001 '........')" gives 1.
     */
    internal fun parcelValue(output: String): Int? {
        return output.lineSequence().mapNotNull {
            reply.matchEntire(it.trim())?.groupValues?.get(1)
                ?.toUIntOrNull(16)?.toInt()
        }.singleOrNull()
    }

    // 12 entries of 8 ints; only mode 1 with actions 2 and 3 get the left/right edge bounds.
    internal fun portraitTable(): IntArray {
        val table = IntArray(TABLE_SIZE)
        var index = 0
        // The three modes times four actions give 12 entries of 8 ints, exactly filling the 96
        // slots; unused fields stay zero.
        for (mode in listOf(2, 1, 0)) for (action in 0..3) {
            val base = index++ * 8
            table[base] = mode
            table[base + 1] = action
            // Mode 1 is the second mode, so action 2 lands at base 48 as [1,2,0,1334,50,2669,0,0]
            // and action 3 at base 56 as [1,3,1149,1334,1199,2669,0,0].
            if (mode == 1 && action >= 2) {
                val right = action == 3
                table[base + 2] = if (right) WIDTH - EDGE_WIDTH - 1 else 0
                table[base + 3] = 1334
                table[base + 4] = if (right) WIDTH - 1 else EDGE_WIDTH
                table[base + 5] = HEIGHT - 1
            }
        }
        return table
    }

    private fun display(context: Context): Display? =
        context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)

    /**
     * Sorting the two sides with min and max lets a landscape mode of 2670x1200 pass as well.
     */
    private fun supportedDisplay(context: Context): Boolean {
        val mode = display(context)?.mode ?: return false
        val width = min(mode.physicalWidth, mode.physicalHeight)
        val height = max(mode.physicalWidth, mode.physicalHeight)
        return width == WIDTH && height == HEIGHT
    }

    /**
     * The cheap in-process checks (user 0, device name, display) run before any root shell is
     * started. When the guard prints a marker it exits before the service call, so the reply is
     * null and the marker picks the message.
     */
    private fun requireSupported(context: Context, timeoutSeconds: Long = 20) {
        check(
            Process.myUid() / 100_000 == 0 && Build.DEVICE == "dada" &&
                supportedDisplay(context)
        ) { "当前机型或物理分辨率尚未适配" }
        val output = RootCommand.run(
            context,
            "$hardwareGuard\n/system/bin/service call $SERVICE 16777215",
            timeoutSeconds
        )
        check(parcelValue(output) == 1) {
            when {
                "NC_FACTORY_OWNER" in output -> "系统已自带原厂防误触"
                "NC_ROOT_REQUIRED" in output -> "请为模块 App 授予 root 权限"
                "NC_UNSUPPORTED" in output -> "当前系统未提供小米边缘防误触能力"
                else -> "未读到兼容的小米触控接口"
            }
        }
    }

    @Synchronized
    fun check(context: Context) {
        val preferences = EdgeTouchStore.preferences(context)
        try {
            requireSupported(context)
            preferences.edit().putString(
                "native_checked",
                Build.FINGERPRINT
            ).apply()
        } catch (t: Exception) {
            preferences.edit().remove("native_checked").apply()
            throw t
        }
    }

    /**
     * A null keyguard or power service counts as inactive, because only an explicit false
     * (keyguard) or true (interactive) is accepted.
     */
    private fun activeProfile(context: Context, suspended: Boolean): Boolean {
        if (suspended || !supportedDisplay(context)) return false
        if (display(context)?.rotation != Surface.ROTATION_0) return false
        return context.getSystemService(PowerManager::class.java)?.isInteractive == true &&
            context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == false
    }

    @Suppress("SameParameterValue")
    private fun write(context: Context, enable: Boolean, timeoutSeconds: Long = 20) {
        val table = if (enable) portraitTable() else IntArray(TABLE_SIZE)
        // Each value becomes an "i32 n" argument, so 96 of them follow the fixed header arguments.
        val payload = table.joinToString(" ") { "i32 $it" }
        val userGuard = if (enable) """[ "$(/system/bin/cmd activity get-current-user)" = 0 ] || { echo NC_USER; exit 0; }
mode=${'$'}(/system/bin/service call $SERVICE 1 i32 0 i32 0)
case "${'$'}mode" in *"00000000 00000000"*) ;; *) echo NC_GAME; exit 0;; esac""" else ""
        val output = RootCommand.run(
            context,
            """
            $hardwareGuard
            $userGuard
            /system/bin/service call $SERVICE 8 i32 0 i32 15 i32 96 i32 96 $payload
        """.trimIndent(),
            timeoutSeconds
        )
        // NC_USER and NC_GAME are tested first; any other NC_ line can only come from
        // hardwareGuard.
        if ("NC_USER" in output) throw WriteSkipped("请切回主用户后启用")
        if ("NC_GAME" in output) {
            throw WriteSkipped("系统游戏触控模式正在生效或状态未知")
        }
        if (output.lineSequence().any { it.startsWith("NC_") }) {
            throw WriteSkipped("原厂触控环境已变化，请重新检验")
        }
        // A write counts as done only when the reply's second word is exactly 0.
        check(parcelValue(output) == 0) {
            if (enable) "触控服务未确认下发" else "触控服务未确认清除，请重试"
        }
    }

    private fun setState(context: Context, enabled: Boolean, owned: Boolean) {
        // `commit` is synchronous and its result is checked, so the flags are on disk before the
        // shell write runs.
        check(EdgeTouchStore.preferences(context).edit()
            .putBoolean("native_enabled", enabled)
            .putBoolean("native_owned", owned).commit()
        ) { "保存原厂防误触状态失败" }
        EdgeTouchStore.changed(context)
    }

    /**
     * Disabling records the wish first and clears the rule only if it is owned. If the clear
     * throws, native_owned stays true and a later reconcile retries the clear. Enabling marks
     * ownership before writing, so an interrupted write still leaves a pending clear.
     */
    @Synchronized
    fun set(context: Context, enabled: Boolean) {
        val preferences = EdgeTouchStore.preferences(context)
        val owned = preferences.getBoolean("native_owned", false)
        if (!enabled) {
            setState(context, false, owned)
            if (owned) {
                write(context, false)
                setState(context, false, false)
            }
            return
        }
        requireSupported(context)
        check(activeProfile(context, false)) { "请解锁并保持正向竖屏后启用" }
        setState(context, true, true)
        try {
            write(context, true)
        } catch (t: Exception) {
            // A skipped write left nothing behind unless an earlier rule was already ours.
            setState(context, false, owned || t !is WriteSkipped)
            // The cleanup uses a 4-second timeout and its own failure is swallowed, so the
            // original error is rethrown. native_owned then stays true until a clear succeeds.
            if (owned || t !is WriteSkipped) runCatching {
                write(context, false, 4)
                setState(context, false, false)
            }
            throw t
        }
    }

    @Synchronized
    private fun reconcile(context: Context, suspended: Boolean) {
        val preferences = EdgeTouchStore.preferences(context)
        val enabled = preferences.getBoolean("native_enabled", false)
        val owned = preferences.getBoolean("native_owned", false)
        if (!enabled && !owned) return
        if (enabled && activeProfile(context, suspended)) {
            if (!owned) setState(context, true, true)
            try {
                write(context, true, 4)
            } catch (t: WriteSkipped) {
                // A guard refusal wrote nothing, so ownership is dropped only if it was taken just
                // above. Other failures keep native_owned true for a later clear.
                if (!owned) setState(context, true, false)
                throw t
            }
        } else if (owned) {
            write(context, false, 4)
            setState(context, enabled, false)
        }
    }

    /**
     * Signals that a guard stopped the script before the service call, so no table was sent.
     */
    private class WriteSkipped(message: String) : IllegalStateException(message)

    class LifecycleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A sync broadcast without the extra counts as suspended, which leads to a clear. Boot
            // and package replacement sync as not suspended.
            val suspended = when (intent.action) {
                "dev.nativecomplements.module.EDGE_NATIVE_SYNC" -> {
                    // Only SystemUI may send the sync broadcast.
                    val systemUi = runCatching {
                        context.packageManager.getApplicationInfo(
                            "com.android.systemui", 0
                        ).uid
                    }.getOrNull() ?: return
                    // If the system UI package can't be looked up, or the sender uid differs from
                    // it, the broadcast is dropped.
                    if (sentFromUid != systemUi) return
                    intent.getBooleanExtra(
                        "suspended", true
                    )
                }
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> false
                else -> return
            }
            // Work is done only in the primary user and only when native_managed is set.
            if (Process.myUid() / 100_000 != 0 || !EdgeTouchStore.read(context).getBoolean(
                    "native_managed"
                )
            ) return
            // `goAsync` keeps the broadcast open until `finish` in the finally block, and errors
            // from the worker are only logged.
            val pending = goAsync()
            worker.execute {
                try {
                    reconcile(context.applicationContext, suspended)
                } catch (t: Exception) {
                    Log.w("NativeComplements", "EDGE_TOUCH_NATIVE_SYNC ${t.message}")
                } finally {
                    pending.finish()
                }
            }
        }
    }
}
