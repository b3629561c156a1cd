/*
 * Renders the quick-settings slider group in Compose from a map that holds every
 * QsSliderPreferences option, kept as state. A listener on ShadeStore.preferences rebuilds the
 * whole map on any change, so values written by these rows, or changed elsewhere in that store,
 * redraw the UI. Boolean options are stored as integers, and any nonzero value means on.
 * Brightness mode and the media slider toggle decide whether dependent rows are enabled. The
 * effect removes its listener when it is disposed or when the context changes.
 */
package dev.local.sunwindowdemo.features.shade

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import dev.local.sunwindowdemo.R
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow

@Composable
fun QsSliderSettings() {
    val context = LocalContext.current
    // Keyed on context, so a new context reads every option again; because the map covers every
    // Option entry, the getValue calls below always find a key.
    var values by remember(context) {
        mutableStateOf(QsSliderPreferences.Option.entries.associateWith {
            QsSliderPreferences.read(context, it)
        })
    }
    DisposableEffect(context) {
        val prefs = ShadeStore.preferences(context)
        // The changed key is ignored and every option is read again, so even an unrelated write to
        // the store replaces the state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            values = QsSliderPreferences.Option.entries.associateWith {
                QsSliderPreferences.read(context, it)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Removing the listener here stops a disposed or replaced context from writing into state
        // it no longer owns.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val mediaEnabled = values.getValue(QsSliderPreferences.Option.MEDIA_SLIDER) != 0
    val brightnessMode = values.getValue(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY)
    val brightnessModes = listOf("完整展开时", "始终显示", "隐藏")
    GroupTitle("快捷设置滑杆")
    SettingsGroup {
        // Range 0..2 with step 1; the formatter shows the brightnessModes label at the value's
        // index, so 2 shows the third label.
        SliderRow("亮度条显示", brightnessMode, 0..2, steps = 1, valueText = { brightnessModes[it] }) {
            QsSliderPreferences.set(context, QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY, it)
        }
        // Enabled only when brightness mode is 1.
        ToggleRow("亮度条置底", null, values.getValue(QsSliderPreferences.Option.BRIGHTNESS_BOTTOM) != 0, brightnessMode == 1) {
            setSliderOption(context, QsSliderPreferences.Option.BRIGHTNESS_BOTTOM, it)
        }
        // Disabled only when brightness mode is 2.
        ToggleRow("自适应亮度快捷按钮", null, values.getValue(QsSliderPreferences.Option.ADAPTIVE_BRIGHTNESS_SHORTCUT) != 0, brightnessMode != 2) {
            setSliderOption(context, QsSliderPreferences.Option.ADAPTIVE_BRIGHTNESS_SHORTCUT, it)
        }
        ToggleRow("媒体音量条", null, mediaEnabled) {
            setSliderOption(context, QsSliderPreferences.Option.MEDIA_SLIDER, it)
        }
        // Enabled only while the media slider is on.
        ToggleRow("音量条常驻", null, values.getValue(QsSliderPreferences.Option.VOLUME_COMPACT) != 0, mediaEnabled) {
            setSliderOption(context, QsSliderPreferences.Option.VOLUME_COMPACT, it)
        }
        // Needs the media slider on and brightness mode other than 2.
        ToggleRow("亮度和音量分行显示", null, values.getValue(QsSliderPreferences.Option.SLIDER_LAYOUT) != 0, mediaEnabled && brightnessMode != 2) {
            setSliderOption(context, QsSliderPreferences.Option.SLIDER_LAYOUT, it)
        }
        SettingRow("添加媒体音量磁贴", null, {
            // If the system service is unavailable, the click does nothing; the request's result
            // callback is empty, so its outcome is ignored.
            val manager = context.getSystemService(StatusBarManager::class.java) ?: return@SettingRow
            manager.requestAddTileService(
                ComponentName(context, QsMediaVolumeTile::class.java),
                context.getString(R.string.qs_media_volume_tile),
                Icon.createWithResource(context, R.drawable.ic_game_volume_up),
                context.mainExecutor,
            ) {}
        })
        // Range 1..100 with a percent suffix and no label formatter.
        SliderRow("取消静音后的音量", values.getValue(QsSliderPreferences.Option.VOLUME_UNMUTE), 1..100, suffix = "%") {
            QsSliderPreferences.set(context, QsSliderPreferences.Option.VOLUME_UNMUTE, it)
        }
    }
}

// Stores a boolean option as 1 or 0.
private fun setSliderOption(context: Context, option: QsSliderPreferences.Option, enabled: Boolean) {
    QsSliderPreferences.set(context, option, if (enabled) 1 else 0)
}
