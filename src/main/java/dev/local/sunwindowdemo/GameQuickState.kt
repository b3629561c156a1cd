/*
 * GameQuickState keeps an on, off or unknown value for each toggle id in a Compose state map, so
 * composables that read states recompose when it changes. start() registers three kinds of
 * listener: a settings observer, a broadcast receiver and a torch callback. Each delivers on the
 * main thread and calls refresh(), which re-reads every fact at once. The observing flag ties them
 * together: start() sets it, close() clears it, and every callback checks it. Deliveries that
 * arrive after close are therefore ignored. Flashlight is the only fact pushed rather than read:
 * refresh() copies whatever the torch callback last recorded.
 */
package dev.local.sunwindowdemo

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf

/**
 * Watches the system state behind the quick toggles so each button shows, and stays in
 * sync with, the real system state. Every observer here is callback-based. Each fact falls
 * back to null if its API is unavailable, so one missing source can't break the row.
 */
internal class GameQuickState(private val context: Context) : AutoCloseable {

    /**
     * Seeded with every id mapped to null, so each button reads as unknown until start() takes the
     * first reading.
     */
    private val statesState = mutableStateOf<Map<String, Boolean?>>(TOGGLE_IDS.associateWith { null })

    private var cameras: CameraManager? = null
    /**
     * Chosen once per start(); the torch callback ignores reports for any other camera id.
     */
    private var torchCamera: String? = null
    /**
     * Last torch state reported by the callback; null until it reports, or after the camera
     * becomes unavailable.
     */
    private var torch: Boolean? = null
    internal var observing = false
        private set

    /**
     * Passed to the content observer, the receiver and the torch callback, so all their callbacks
     * run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * One instance is registered for three settings URIs, and any change re-reads every fact
     * rather than only the one that changed.
     */
    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            if (observing) refresh()
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (observing) refresh()
        }
    }

    internal val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            if (observing && cameraId == torchCamera) {
                torch = enabled
                refresh()
            }
        }

        // Unavailable means the torch state can no longer be known, so flashlight drops back to
        // null instead of keeping its last value.
        override fun onTorchModeUnavailable(cameraId: String) {
            if (observing && cameraId == torchCamera) {
                torch = null
                refresh()
            }
        }
    }

    /** toggle id -> on (true) / off (false) / unknown (null). */
    val states: Map<String, Boolean?> get() = statesState.value

    /**
     * Recomputes every fact. Each read is individually guarded, so a failure degrades to
     * null for that one id instead of throwing out of the observer.
     */
    fun refresh() {
        // Assigns a whole new map, which is what notifies Compose readers; the keys here must
        // match TOGGLE_IDS.
        statesState.value = mapOf(
            "dnd" to guard {
                // Priority, none and alarms-only all count as Do Not Disturb on. Any other value
                // throws, and guard turns that into null.
                when (context.getSystemService(NotificationManager::class.java).currentInterruptionFilter) {
                    NotificationManager.INTERRUPTION_FILTER_ALL -> false
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                    NotificationManager.INTERRUPTION_FILTER_NONE,
                    NotificationManager.INTERRUPTION_FILTER_ALARMS -> true
                    else -> error("Unknown interruption filter")
                }
            },
            "wifi" to guard {
                context.getSystemService(WifiManager::class.java).isWifiEnabled
            },
            "rotation" to guard {
                // True means rotation is locked. For example, a setting of 1 (auto-rotate on)
                // gives false. getInt with no default throws if the setting is missing, which also
                // yields null.
                Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 0
            },
            "mute" to guard {
                val audio = context.getSystemService(AudioManager::class.java)
                // A stream that is unmuted but set to volume 0 still counts as muted.
                audio.isStreamMute(AudioManager.STREAM_MUSIC) ||
                        audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
            },
            "flashlight" to torch,
            "airplane" to guard {
                Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) == 1
            },
            "autobrightness" to guard {
                Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
                ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            },
            "batterysaver" to guard {
                context.getSystemService(PowerManager::class.java).isPowerSaveMode
            },
            "darkmode" to guard {
                // The mask keeps only the night bits; UI_MODE_NIGHT_UNDEFINED falls to the else
                // branch and becomes null.
                when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> false
                    Configuration.UI_MODE_NIGHT_YES -> true
                    else -> error("Unknown night mode")
                }
            }
        )
    }

    /**
     * Registers the observers and takes the initial reading. Does nothing if already
     * observing, so a second call can't stack a second set of observers.
     */
    fun start() {
        if (observing) return
        observing = true
        // Cleared so a value left from an earlier start/close cycle can't show before the callback
        // reports again.
        torch = null
        cameras = runCatching { context.getSystemService(CameraManager::class.java) }.getOrNull()
        // Any failure here leaves torchCamera null, which skips torch registration and keeps
        // flashlight unknown.
        torchCamera = runCatching {
            val manager = checkNotNull(cameras) { "No cameras" }
            val ids = manager.cameraIdList.filter {
                // A camera whose flash key is absent or whose lookup throws counts as having no
                // flash.
                runCatching { manager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
                    .getOrDefault(false)
            }
            // Prefer the back camera; else the first camera with a flash.
            ids.firstOrNull {
                runCatching {
                    manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                            CameraCharacteristics.LENS_FACING_BACK
                }.getOrDefault(false)
            } ?: ids.firstOrNull()
        }.getOrNull()
        // If one registration throws, the rest in this block are skipped, but the receiver and
        // torch registration below still run.
        runCatching {
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, observer
            )
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, observer
            )
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON), false, observer
            )
        }
        runCatching {
            // Covers the facts the settings observer doesn't: Wi-Fi, volume, mute, Do Not Disturb,
            // power saving, and configuration changes for dark mode.
            val filter = IntentFilter().apply {
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction("android.media.VOLUME_CHANGED_ACTION")
                addAction("android.media.STREAM_MUTE_CHANGED_ACTION")
                addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            }
            // Exported so broadcasts sent by the system can reach this receiver.
            context.registerReceiver(receiver, filter, null, main, Context.RECEIVER_EXPORTED)
        }
        if (torchCamera != null) {
            runCatching { cameras?.registerTorchCallback(torchCallback, main) }
        }
        // Runs after registration, so a change made during start() is still picked up by the
        // observers or by this reading.
        refresh()
    }

    override fun close() {
        // Makes close() idempotent and a no-op if start() was never called.
        if (!observing) return
        observing = false
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
        runCatching { context.unregisterReceiver(receiver) }
        runCatching { cameras?.unregisterTorchCallback(torchCallback) }
        main.removeCallbacksAndMessages(null) // drop pending callbacks
        torch = null
        // Other ids keep their last-known values; flashlight becomes unknown because torch changes
        // are no longer tracked.
        statesState.value = states + ("flashlight" to null)
    }

    /** Runs [block], mapping any failure to null. */
    private fun guard(block: () -> Boolean?): Boolean? = runCatching(block).getOrNull()

    /**
     * TOGGLE_IDS seeds the initial all-unknown map before the first refresh.
     */
    companion object {
        /** The toggle ids whose on/off state is tracked. */
        val TOGGLE_IDS = setOf(
            "dnd", "wifi", "rotation", "mute", "flashlight", "airplane", "autobrightness",
            "batterysaver", "darkmode"
        )
    }
}
