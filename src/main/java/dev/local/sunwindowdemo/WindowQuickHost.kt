/*
 * Runs the quick-action tiles of a floating window: action takes an entry key, drops taps that
 * come too fast or while a payment launch is pending, and dispatches to a system toggle, a
 * screenshot or recording request, or a payment shortcut. System toggles run on the calling
 * thread. Screenshots and payment launches go to one worker thread and report back through a
 * main-looper Handler. The flashlight toggle flips the torch state last reported by a camera
 * callback registered at construction. close stops callbacks, pending posts and the worker, and
 * taps after it are ignored.
 */
package dev.local.sunwindowdemo

import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import java.util.concurrent.Executors

/**
 * dismiss hides the window before actions that need the screen or another app, and currentApp runs
 * for the "current" entry. Construction registers a torch callback, so instances should be closed.
 */
class WindowQuickHost(
    private val context: Context,
    private val dismiss: Runnable,
    private val currentApp: Runnable
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so screenshot captures and payment launches run one at a time in submission
     * order; shutdownNow in close drops any still queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val audio = context.getSystemService(AudioManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val wifi = context.getSystemService(WifiManager::class.java)
    private val cameras = context.getSystemService(CameraManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Chosen once at construction. It stays null when there is no camera service, no camera with a
     * flash, or the camera list cannot be read, and then the flashlight entry only shows a
     * message.
     */
    private var torchCamera: String? = findTorchCamera()
    /**
     * Written only by torchCallback on the main looper; it stays false until the first callback
     * arrives.
     */
    private var torchOn = false
    /**
     * Starts at -1000 so the first tap always passes the 400 ms gap check, even when
     * elapsedRealtime is still small right after boot.
     */
    private var lastClick = -1000L
    /**
     * Music volume saved before muting and restored on unmute. It starts at 1, so unmuting with no
     * prior mute gives a low audible level.
     */
    private var lastVolume = 1

    /**
     * Set while a payment launch is in flight and cleared on the main thread by the result
     * receiver or the failure post; until then every tap is dropped.
     */
    private var busy = false
    private var closed = false

    /**
     * Callbacks are delivered on main, so torchOn is only written from the main thread; events for
     * other camera ids are ignored.
     */
    private val torchCallback =
        object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                if (cameraId == torchCamera) {
                    torchOn = enabled
                }
            }

            override fun onTorchModeUnavailable(cameraId: String) {
                if (cameraId == torchCamera) {
                    torchOn = false
                }
            }
        }

    init {
        // Registration reports the current torch mode, which syncs torchOn with the real state; if
        // registration throws, the error is swallowed and torchOn stays false.
        runCatching {
            cameras?.registerTorchCallback(torchCallback, main)
        }
    }

    fun entries(): List<AppList.QuickEntry> = QuickActionCatalog.entries(context)

    private fun message(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Example: taps at 5000 and 5300 ms of elapsed time give a gap of 300, below 400, so the
     * second is dropped without updating lastClick, and a tap at 5450 then passes.
     */
    fun action(value: String) {
        // Ignore taps while closed, busy, or within 400 ms of the previous one.
        if (closed || busy || SystemClock.elapsedRealtime() - lastClick < 400L) {
            return
        }
        lastClick = SystemClock.elapsedRealtime()
        // Any value that PaymentShortcuts maps to a target goes to openPayment before the fixed
        // keys below; keys matching no branch do nothing.
        if (PaymentShortcuts.target(value) != null) {
            openPayment(value)
            return
        }
        // Only RuntimeException is caught, which includes the SecurityException raised when a
        // setting or interruption filter cannot be written without the needed permission; it
        // becomes a log line and a generic message.
        try {
            when (value) {
                "wifi" -> {
                    val ok = wifi.setWifiEnabled(!wifi.isWifiEnabled)
                    if (!ok) message("Wi-Fi 切换未完成")
                }
                "autobrightness" -> {
                    // A missing brightness mode reads as manual, so the toggle then switches to
                    // automatic.
                    val automatic = Settings.System.getInt(
                        context.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                    ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    Settings.System.putInt(
                        context.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        if (automatic) Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                        else Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    )
                }
                "rotation" -> {
                    // autoRotate is true when auto-rotation is on or the setting is missing. In
                    // that case the current display rotation is stored as USER_ROTATION first, so
                    // turning auto-rotation off keeps the present orientation; a context with no
                    // display stores 0.
                    val autoRotate = Settings.System.getInt(
                        context.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION,
                        1
                    ) != 0
                    if (autoRotate) {
                        Settings.System.putInt(
                            context.contentResolver,
                            Settings.System.USER_ROTATION,
                            runCatching { context.display?.rotation }.getOrNull() ?: 0
                        )
                    }
                    Settings.System.putInt(
                        context.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION,
                        if (autoRotate) 0 else 1
                    )
                }
                "screenshot" -> {
                    // The capture starts 240 ms after dismissal so the window has time to leave
                    // the screen and is not captured. The failure Toast is posted back to main
                    // because the check runs on the worker.
                    dismiss.run()
                    main.postDelayed({
                        worker.execute {
                            if (!WindowTools.screenshot(context)) {
                                main.post { message("截屏请求未完成") }
                            }
                        }
                    }, 240L)
                }
                "record" -> {
                    // Recording starts 200 ms after dismissal and, unlike the screenshot, runs on
                    // the main thread.
                    dismiss.run()
                    main.postDelayed({
                        if (!WindowTools.record()) {
                            message("录屏入口暂未就绪，请先打开一次系统快捷设置")
                        }
                    }, 200L)
                }
                "dnd" -> {
                    // Any filter other than ALL, such as priority, alarms or none, counts as on
                    // and is reset to ALL; ALL switches to PRIORITY.
                    notifications.setInterruptionFilter(
                        if (notifications.currentInterruptionFilter !=
                            NotificationManager.INTERRUPTION_FILTER_ALL
                        ) {
                            NotificationManager.INTERRUPTION_FILTER_ALL
                        } else {
                            NotificationManager.INTERRUPTION_FILTER_PRIORITY
                        }
                    )
                }
                "flashlight" -> toggleTorch()
                "batterysaver" -> toggleBatterySaver()
                "airplane" -> toggleAirplane()
                "mute" -> {
                    // Example: at volume 7 of max 15, 7 is saved and the volume set to 0. The next
                    // tap reads 0 and restores 7, clamped to 1..max. Max is raised to at least 1
                    // so the range is never empty, and flag 0 shows no volume UI.
                    val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    if (current > 0) lastVolume = current
                    audio.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        if (current > 0) 0 else lastVolume.coerceIn(
                            1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                        ),
                        0
                    )
                }
                "darkmode" -> {
                    val manager = context.getSystemService(UiModeManager::class.java)
                    // Night state is read from the context's configuration, not from
                    // UiModeManager, and the opposite fixed mode is set, so an automatic night
                    // mode becomes a fixed one.
                    val night =
                        (context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) ==
                            Configuration.UI_MODE_NIGHT_YES
                    manager.nightMode =
                        if (night) UiModeManager.MODE_NIGHT_NO else UiModeManager.MODE_NIGHT_YES
                }
                "current" -> currentApp.run()
            }
        } catch (error: RuntimeException) {
            Log.w("NativeComplements", "QUICK_ACTION_FAILED $value", error)
            message("操作未完成，请稍后重试")
        }
    }

    private fun openPayment(value: String) {
        busy = true
        dismiss.run()
        val receiver =
            object : ResultReceiver(main) {
                override fun onReceiveResult(code: Int, data: Bundle?) {
                    busy = false
                    if (!closed && code != 1) {
                        message("快捷入口打开未完成")
                    }
                }
            }
        worker.execute {
            try {
                PaymentShortcuts.open(context, value, receiver)
            } catch (error: Exception) {
                main.post {
                    busy = false
                    if (!closed) {
                        // An IllegalStateException's own message is shown when present; other
                        // errors get the fixed text.
                        message(if (error is IllegalStateException) {
                            error.message ?: "快捷入口暂不可用"
                        } else {
                            "快捷入口暂不可用"
                        })
                    }
                }
            }
        }
    }

    /**
     * Each camera's characteristics may be read twice. A per-camera error counts as no flash or
     * not back-facing, while a failure listing the ids makes the whole result null.
     */
    private fun findTorchCamera(): String? {
        val manager = cameras ?: return null
        return try {
            val flash = manager.cameraIdList.filter { id ->
                runCatching {
                    manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }.getOrDefault(false)
            }
            // Prefer a back-facing camera with a flash, else any camera with one.
            flash.firstOrNull { id ->
                runCatching {
                    manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK
                }.getOrDefault(false)
            } ?: flash.firstOrNull()
        } catch (_: CameraAccessException) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Requests the opposite of the last reported state; torchOn changes only when the callback
     * reports the new mode.
     */
    private fun toggleTorch() {
        val manager = cameras
        val camera = torchCamera
        if (manager == null || camera == null) {
            message("此设备没有可用闪光灯")
            return
        }
        try {
            manager.setTorchMode(camera, !torchOn)
        } catch (_: CameraAccessException) {
            message("手电筒暂不可操作")
        } catch (_: RuntimeException) {
            message("手电筒暂不可操作")
        }
    }

    private fun toggleAirplane() {
        // enable is true when the setting is 0 or missing, so the target is always the opposite of
        // the stored flag.
        val enable = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0
        // Try the hidden platform method first, then fall back to the global setting.
        val platform = connectivity?.let { manager ->
            try {
                ConnectivityManager::class.java
                    .getDeclaredMethod("setAirplaneMode", java.lang.Boolean.TYPE)
                    .apply { isAccessible = true }
                    .invoke(manager, enable)
                // Reached only when invoke did not throw; its return value is ignored. A missing
                // method, denied access, an error inside the call or a null connectivity manager
                // all yield false.
                true
            } catch (_: Throwable) { false }
        } == true
        if (platform) return

        try {
            // The fallback writes the global flag, then broadcasts the change with a state extra.
            // Writing Global settings without permission throws SecurityException, which is caught
            // below.
            Settings.Global.putInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                if (enable) 1 else 0
            )
            context.sendBroadcast(
                android.content.Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED)
                    .putExtra("state", enable)
            )
        } catch (_: RuntimeException) {
            message("飞行模式切换未完成")
        }
    }

    private fun toggleBatterySaver() {
        val manager = context.getSystemService(PowerManager::class.java)
        val enable = !manager.isPowerSaveMode
        // Try the hidden platform method first, then fall back to the global setting.
        val platform = try {
            val accepted = PowerManager::class.java
                .getDeclaredMethod("setPowerSaveModeEnabled", java.lang.Boolean.TYPE)
                .apply { isAccessible = true }
                .invoke(manager, enable)
            // Counts only when the reflective call returned true; a false result or any Throwable
            // from lookup or invoke falls through to the settings path.
            accepted == true
        } catch (_: Throwable) { false }
        if (platform) return
        try {
            // The raw low_power_mode key is written and a change broadcast sent. 650 ms later
            // isPowerSaveMode is compared with the target, and a message is shown if they differ.
            Settings.Global.putInt(context.contentResolver, "low_power_mode", if (enable) 1 else 0)
            context.sendBroadcast(android.content.Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            main.postDelayed({
                if (manager.isPowerSaveMode != enable) message("省电模式切换未完成")
            }, 650L)
        } catch (_: RuntimeException) {
            message("省电模式切换未完成")
        }
    }

    /**
     * closed is set first, so a payment result arriving later skips its message.
     * removeCallbacksAndMessages drops pending screenshot, recording and battery-saver checks, and
     * shutdownNow interrupts the worker and discards queued tasks.
     */
    override fun close() {
        closed = true
        runCatching { cameras?.unregisterTorchCallback(torchCallback) }
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }
}
