/*
 * The page behind Home's "骚扰拦截" row: one row each to the call and SMS blocking pages.
 */
package dev.local.sunwindowdemo.features.callblocking

import androidx.compose.runtime.Composable
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

@Composable
fun HarassmentScreen(onCalls: () -> Unit, onSms: () -> Unit) {
  SettingsGroup {
    SettingRow("来电拦截", onClick = onCalls)
    SettingRow("短信拦截", onClick = onSms)
  }
}
