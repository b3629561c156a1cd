/*
 * Mirrors the display brightness and music-stream volume as Compose state for two sliders, and
 * writes slider moves back to the system. The constructor reads both values once. start()
 * registers a settings observer, a display listener and a volume-change receiver, which all call
 * refresh() on the main looper, and close() removes them. Brightness is kept as 0–1000 progress on
 * the curve from gameBrightnessProgress, mapped through the display's min–max range. Writes only
 * take effect between start() and close(), and each begin/end pair keeps refresh() from
 * overwriting a value being dragged.
 */
package dev.local.sunwindowdemo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.round
import kotlin.ranges.ClosedFloatingPointRange

internal class GameSliderState(
    private val context: Context,
    private val readBrightness: () -> Float? = {
        runCatching {
            val manager = context.getSystemService(DisplayManager::class.java)
            val display = context.display ?: error("No display")
            manager.javaClass
                .getMethod("getBrightness", Int::class.javaPrimitiveType)
                .invoke(manager, display.displayId) as Float
        }.getOrNull()
    },
    private val writeBrightness: (Float) -> Unit = systemBrightnessWriter(context),
    private val brightnessRange: () -> ClosedFloatingPointRange<Float> = {
        runCatching {
            val display = context.display ?: error("No display")
            val info = display.javaClass.getMethod("getBrightnessInfo").invoke(display)
                ?: error("No brightness info")
            val min = info.javaClass.getField("brightnessMinimum").getFloat(info)
            val max = info.javaClass.getField("brightnessMaximum").getFloat(info)
            require(min.isFinite() && max.isFinite() && min >= 0f && max <= 1f && max > min)
            min..max
        }.getOrElse { 0f..1f }
    }
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(AudioManager::class.java)
    private val displays = context.getSystemService(DisplayManager::class.java)
    // Gates every callback and both setters; true only between start() and close().
    internal var observing = false
        private set
    // While set, refresh() leaves that slider's state alone, so system echoes of the user's own
    // writes do not make the thumb jump.
    private var brightnessDragging = false
    private var volumeDragging = false
    // Last validated brightness range; setBrightnessProgress() maps progress into it, so it is
    // only meaningful after a refresh().
    private var range = 0f..1f

    // Holds progress on the 0–1000 scale of gameBrightnessProgress, not the physical brightness.
    var brightness by mutableStateOf(0f)
        private set
    var brightnessEnabled by mutableStateOf(false)
        private set
    var volume by mutableStateOf(0f)
        private set
    var volumeMin by mutableStateOf(0f)
        private set
    var volumeMax by mutableStateOf(0f)
        private set
    var volumeEnabled by mutableStateOf(false)
        private set

    // All three listeners are delivered on the main handler, so refresh() and the Compose state
    // writes stay on the main thread.
    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            if (observing) refresh()
        }
    }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (observing) refresh()
        }
    }
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) {
            if (observing) refresh()
        }

        override fun onDisplayRemoved(id: Int) {
            if (observing) refresh()
        }

        override fun onDisplayChanged(id: Int) {
            if (observing) refresh()
        }
    }

    // Fills in initial values before start(), so the sliders have a position to show.
    init {
        refresh()
    }

    internal fun refresh() {
        if (!brightnessDragging) {
            // Revalidated here because an injected brightnessRange may return any range; an
            // invalid one falls back to 0..1 rather than dividing by a zero or negative span.
            range = runCatching {
                brightnessRange().also { value ->
                    require(
                        value.start.isFinite() &&
                        value.endInclusive.isFinite() &&
                        value.start >= 0f &&
                        value.endInclusive <= 1f &&
                        value.endInclusive > value.start
                    )
                }
            }.getOrDefault(0f..1f)
            // Example: range 0.1..0.5 and a reading of 0.3 give linear 0.5, and
            // gameBrightnessProgress(0.5) gives 872. A null, non-finite or out-of-range reading
            // disables the slider instead.
            runCatching(readBrightness).getOrNull()?.takeIf { it.isFinite() && it in 0f..1f }?.let { current ->
                val linear =
                    (current.coerceIn(range.start, range.endInclusive) - range.start) /
                        (range.endInclusive - range.start)
                brightnessEnabled = true
                brightness = gameBrightnessProgress(linear).toFloat()
            } ?: run {
                brightnessEnabled = false
            }
        }
        if (!volumeDragging) {
            runCatching {
                val min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC)
                // Max is raised to at least min so an inverted range cannot occur; volumeEnabled
                // then needs a real span and a stream that is not fixed.
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(min)
                volumeMin = min.toFloat()
                volumeMax = max.toFloat()
                volumeEnabled = !audio.isVolumeFixed && max > min
                // The current volume is clamped into the published min..max, so the slider value
                // always lies within its bounds.
                volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    .coerceIn(min, volumeMax.toInt()).toFloat()
            }.onFailure { volumeEnabled = false }
        }
    }

    fun beginBrightness() {
        brightnessDragging = true
    }

    fun setBrightnessProgress(progress: Float) {
        // Ignored before start() and while disabled; NaN or infinite drag values are dropped.
        if (!observing || !brightnessEnabled || !progress.isFinite()) return
        runCatching {
            val value = progress.coerceIn(0f, 1000f)
            // Progress is rounded to an integer step before mapping; for example, 500 on range
            // 0.1..0.5 gives 0.1 + (1/12)·0.4 ≈ 0.133.
            val physical = range.start + gameBrightnessLinear(round(value).toInt()) * (range.endInclusive - range.start)
            writeBrightness(physical)
            // State changes only after the write succeeds; a throwing writer disables the slider
            // until a later refresh() reads a valid value again.
            brightness = value
        }.onFailure { brightnessEnabled = false }
    }

    fun endBrightness() {
        brightnessDragging = false
        // Resyncs to whatever the system actually applied once the drag ends.
        if (observing) refresh()
    }

    fun beginVolume() {
        volumeDragging = true
    }

    fun setVolumeProgress(progress: Float) {
        if (!observing || !volumeEnabled || !progress.isFinite()) return
        runCatching {
            // The stream can become fixed after refresh(), so it is checked again; because
            // runCatching is inline, this return exits setVolumeProgress.
            if (audio.isVolumeFixed) {
                volumeEnabled = false
                return
            }
            // Bounds are reread from AudioManager rather than taken from volumeMin/volumeMax, so a
            // change since the last refresh() is respected; flags 0 requests no extra behaviour.
            val value = round(progress).toInt().coerceIn(
                audio.getStreamMinVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            )
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            volume = value.toFloat()
        }.onFailure { volumeEnabled = false }
    }

    fun endVolume() {
        volumeDragging = false
        if (observing) refresh()
    }

    fun start() {
        // Repeated calls do nothing until close().
        if (observing) return
        // Set before registering, so callbacks fired during registration already pass the
        // observing check.
        observing = true
        runCatching {
            // One observer covers the integer brightness, the brightness mode and the float
            // brightness setting; a failure skips the remaining registrations in this block.
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, observer
            )
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, observer
            )
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor("screen_brightness_float"), false, observer
            )
        }
        runCatching {
            // Hidden overload taking an event-flag mask; 8L selects brightness events.
            displays.javaClass.getMethod(
                "registerDisplayListener",
                DisplayManager.DisplayListener::class.java,
                Handler::class.java,
                Long::class.javaPrimitiveType
            ).invoke(
                displays, displayListener, main, 8L
            )
        }.onFailure {
            // Falls back to the public overload, which has no event mask.
            runCatching { displays.registerDisplayListener(displayListener, main) }
        }
        runCatching {
            // Receives the volume-change broadcast on the main handler; exported so that
            // broadcasts from other processes can reach it.
            context.registerReceiver(
                receiver,
                IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                null,
                main,
                Context.RECEIVER_EXPORTED
            )
        }
        // Picks up changes made between construction and registration.
        refresh()
    }

    override fun close() {
        // Drag flags are cleared even when not observing, so the instance never stays stuck
        // ignoring refreshes.
        brightnessDragging = false
        volumeDragging = false
        if (!observing) return
        observing = false
        // A single unregister removes the observer from all three URIs.
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
        runCatching { displays.unregisterDisplayListener(displayListener) }
        runCatching { context.unregisterReceiver(receiver) }
        // Drops any deliveries still queued on the main handler, so no refresh() runs after close.
        main.removeCallbacksAndMessages(null)
    }
}
