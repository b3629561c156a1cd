/*
 * Shows the outdoor fixed 120 Hz settings, but only on devices and shades that support them: an
 * on/off toggle and, once it is on, a choice of trigger with a threshold slider for the chosen
 * trigger. The current options are held in Compose state, read from OutdoorRefreshSettings and
 * reread whenever the shade preferences change. Every control writes a complete Options through
 * save, copying the untouched fields from the current state. The screen then shows the new value
 * only after the preference listener has reread it.
 */
package dev.local.sunwindowdemo.features.shade

import android.content.SharedPreferences
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow

@Composable
internal fun OutdoorRefreshOptions() {
    val context = LocalContext.current
    // Keyed on context, so the support check runs once per context instead of on every
    // recomposition.
    val supported = remember(context) {
        OutdoorRefreshSettings.supportedDevice() &&
            PixelOsShade.supports(context)
    }
    // Returning here also skips the state and the listener, so unsupported devices register
    // nothing.
    if (!supported) return
    val options = remember(context) {
        mutableStateOf(OutdoorRefreshSettings.read(context))
    }
    // Registers the listener once per context and removes it when this leaves composition or the
    // context changes, so no callback writes into state that is gone.
    DisposableEffect(context) {
        val prefs = ShadeStore.preferences(context)
        // The listener ignores which key changed and rereads all options, so any write to these
        // preferences refreshes the screen.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                options.value = OutdoorRefreshSettings.read(context)
            }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    val current = options.value
    // The toggle does not set the state itself; it moves once save triggers the listener.
    ToggleRow(
        "户外固定 120 Hz",
        checked = current.enabled,
        onCheckedChange = {
            OutdoorRefreshSettings.save(
                context,
                OutdoorRefreshSettings.Options(
                    it,
                    options.value.trigger,
                    options.value.brightness,
                    options.value.light
                )
            )
        }
    )
    // Trigger rows and sliders exist only while the feature is enabled, and each of their saves
    // writes enabled as true.
    if (options.value.enabled) {
        // One row per enum entry, in declaration order. The radio button's onClick is null, so
        // only the row handles taps.
        OutdoorRefreshSettings.Trigger.entries.forEach { trigger ->
            SettingRow(
                title = when (trigger) {
                    OutdoorRefreshSettings.Trigger.MANUAL -> "手动触发"
                    OutdoorRefreshSettings.Trigger.BRIGHTNESS ->
                        "按亮度百分比触发"
                    OutdoorRefreshSettings.Trigger.LIGHT -> "按环境光触发"
                },
                onClick = {
                    OutdoorRefreshSettings.save(
                        context,
                        OutdoorRefreshSettings.Options(
                            true,
                            trigger,
                            options.value.brightness,
                            options.value.light
                        )
                    )
                },
                trailing = {
                    RadioButton(
                        selected = options.value.trigger == trigger,
                        onClick = null
                    )
                }
            )
        }
        // MANUAL has no threshold. BRIGHTNESS stores the slider percent as it is. LIGHT shows the
        // stored lux divided by 100 with integer division, so 2550 shows as 25, and moving the
        // slider to 30 saves 3000.
        when (options.value.trigger) {
            OutdoorRefreshSettings.Trigger.MANUAL -> Unit
            OutdoorRefreshSettings.Trigger.BRIGHTNESS ->
                SliderRow(
                    title = "屏幕亮度阈值",
                    value = options.value.brightness,
                    range = 1..100,
                    suffix = "%",
                    onValueChange = {
                        OutdoorRefreshSettings.save(
                            context,
                            OutdoorRefreshSettings.Options(
                                true,
                                options.value.trigger,
                                it,
                                options.value.light
                            )
                        )
                    }
                )
            // The slider moves in steps of 100 lx.
            OutdoorRefreshSettings.Trigger.LIGHT ->
                SliderRow(
                    title = "环境光照度阈值",
                    value = options.value.light / 100,
                    range = 1..300,
                    suffix = " lx",
                    valueText = { "${it * 100} lx" },
                    onValueChange = {
                        OutdoorRefreshSettings.save(
                            context,
                            OutdoorRefreshSettings.Options(
                                true,
                                options.value.trigger,
                                options.value.brightness,
                                it * 100
                            )
                        )
                    }
                )
        }
    }
}
