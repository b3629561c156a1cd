/*
 * Builds the quick-suggestion settings page, its bottom sheets and a read-only list of adapted
 * apps. SuggestionScreen loads a settings snapshot from SuggestionStore into Compose state and
 * draws toggle, split-switch and slider rows from it. Every edit is written back through
 * SuggestionStore or its preferences, not into the snapshot, so the rows change only after the
 * snapshot is re-read by the preference listener or on resume. Row taps set one activeSheet value,
 * which picks the bottom-sheet body shown until it is dismissed. SuggestionIcon gives each row the
 * same tinted circular badge.
 */
package dev.local.sunwindowdemo.features.suggestions

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.local.sunwindowdemo.R
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.IconSliderRow
import dev.local.sunwindowdemo.core.ui.IconToggleRow
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SplitSwitchRow

/**
 * Each value selects one body in the when inside the bottom sheet; activeSheet holds at most one,
 * so only one sheet can be open at a time.
 */
private enum class SuggestionSheet { Button, Bluetooth, Otp, HeadsetVolume }

/**
 * Renders the settings groups and, when activeSheet is set, a ModalBottomSheet, which needs the
 * experimental Material 3 opt-in. Per-row navigation to the supported-apps page goes through
 * onSupportedApps, and the Bluetooth sheet reads its app catalog from controller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SuggestionScreen(controller: WindowController, onSupportedApps: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Snapshot of stored settings; the row callbacks below never assign it, so it changes only
    // through the listener or resume handler in the effect.
    var config by remember { mutableStateOf(SuggestionStore.read(context)) }
    // Read once at first composition; later updates come from the permission launcher result and
    // the resume check.
    var smsGranted by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) }
    // The callback receives the grant result, so a refusal sets smsGranted back to false.
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        smsGranted = it
    }
    // Reload the settings on preference changes and re-check the SMS permission on resume
    DisposableEffect(context, lifecycle) {
        // Keyed on context and lifecycle, so a new owner re-registers both hooks; onDispose
        // removes them so no listener outlives the screen.
        val preferences = SuggestionStore.preferences(context)
        // Any key change re-reads the whole snapshot rather than patching one field. Android's
        // SharedPreferences holds listeners weakly, and capturing changes in onDispose keeps it
        // reachable while the effect lives.
        val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            config = SuggestionStore.read(context)
        }
        // The resume check catches a permission granted or revoked in system settings while the
        // app was in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                config = SuggestionStore.read(context)
                smsGranted = context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(changes)
        lifecycle.addObserver(observer)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(changes)
            lifecycle.removeObserver(observer)
        }
    }
    // null means no sheet is shown; dismissing a sheet or picking a Bluetooth app resets it to
    // null.
    var activeSheet by remember { mutableStateOf<SuggestionSheet?>(null) }
    // The default empty string means no app is chosen, which the blank check below turns into no
    // subtitle.
    val selectedBluetoothPackage = config.getString("bluetooth_app", "")
    // Matched by package name against the controller's catalog; null if the catalog lacks that
    // package, for example while it is still loading.
    val selectedBluetoothLabel = controller.apps.find { it.packageName == selectedBluetoothPackage }?.label
    // Example: a stored package whose label is "Music" shows "已选择 Music"; a package not in the
    // catalog shows the package name itself; a blank value shows no subtitle.
    val bluetoothSubtitle = when {
        selectedBluetoothPackage.isBlank() -> null
        selectedBluetoothLabel != null -> "已选择 $selectedBluetoothLabel"
        else -> "已选择 $selectedBluetoothPackage"
    }
    // Each tone has a lighter variant for dark theme and a deeper one for light theme; both pairs
    // are used for the icon tint and, at 16% alpha, its badge.
    val darkTheme = isSystemInDarkTheme()
    val torchColor = if (darkTheme) Color(0xFFFFB74D) else Color(0xFFB26A00)
    val awakeColor = if (darkTheme) Color(0xFFFFD54F) else Color(0xFFC58A00)
    val bluetoothColor = if (darkTheme) Color(0xFF8AB4F8) else Color(0xFF1A73E8)
    val otpColor = if (darkTheme) Color(0xFF4DB6AC) else Color(0xFF00897B)
    val linkColor = if (darkTheme) Color(0xFFC4A7FF) else Color(0xFF7B4DBD)
    val mapColor = if (darkTheme) Color(0xFF81C784) else Color(0xFF2E7D32)
    // Rotation and window share the same colour pair, and bluetoothColor is also used by the
    // headset-volume row.
    val rotationColor = if (darkTheme) Color(0xFF8ECDF8) else Color(0xFF00639B)
    val buttonColor = if (darkTheme) Color(0xFFD0BCFF) else Color(0xFF6750A4)
    val windowColor = if (darkTheme) Color(0xFF8ECDF8) else Color(0xFF00639B)

    SettingsGroup {
        // Master switch; the content rows below are drawn and editable whatever its value.
        val enabled = config.getBoolean("enabled")
        // Positional arguments are title, subtitle, checked state, change callback and leading
        // icon, the same order used by every IconToggleRow here.
        IconToggleRow(
            "启用快捷建议",
            null,
            enabled,
            { SuggestionStore.setBoolean(context, "enabled", it) },
            { LaunchIcon(SettingsGlyph.Suggestion, null, true, 4278981721) }
        )
    }
    GroupTitle("建议内容")
    SettingsGroup {
        val torchEnabled = config.getBoolean("torch")
        IconToggleRow(
            "手电筒",
            null,
            torchEnabled,
            { SuggestionStore.setBoolean(context, "torch", it) },
            { SuggestionIcon(R.drawable.ic_suggestion_torch, torchColor) }
        )
        val awakeEnabled = config.getBoolean("awake")
        IconToggleRow(
            "本次常亮",
            null,
            awakeEnabled,
            { SuggestionStore.setBoolean(context, "awake", it) },
            { SuggestionIcon(R.drawable.ic_suggestion_awake, awakeColor) }
        )
        // SplitSwitchRow takes a switch callback and a separate tap action, here opening the
        // Bluetooth app sheet.
        val bluetoothEnabled = config.getBoolean("bluetooth")
        SplitSwitchRow(
            "蓝牙音频设备",
            bluetoothSubtitle,
            bluetoothEnabled,
            { SuggestionStore.setBoolean(context, "bluetooth", it) },
            { activeSheet = SuggestionSheet.Bluetooth },
            leading = { SuggestionIcon(R.drawable.ic_suggestion_bluetooth, bluetoothColor) }
        )
        val headsetVolumeEnabled = config.getBoolean("headset_volume")
        // The subtitle shows the stored percentage, e.g. "10%" when nothing is stored, matching
        // the slider default in the headset sheet.
        SplitSwitchRow(
            "蓝牙耳机音量",
            "${config.getInt("headset_volume_percent", 10)}%",
            headsetVolumeEnabled,
            { SuggestionStore.setBoolean(context, "headset_volume", it) },
            { activeSheet = SuggestionSheet.HeadsetVolume },
            leading = { SuggestionIcon(R.drawable.ic_suggestion_headphones, bluetoothColor) }
        )
        val otpEnabled = config.getBoolean("otp")
        SplitSwitchRow(
            "验证码填充",
            null,
            otpEnabled,
            { SuggestionStore.setBoolean(context, "otp", it) },
            { activeSheet = SuggestionSheet.Otp },
            leading = { SuggestionIcon(R.drawable.ic_suggestion_otp, otpColor) }
        )
        val linksEnabled = config.getBoolean("links")
        // Its tap action leaves this screen through onSupportedApps instead of opening a sheet.
        SplitSwitchRow(
            "链接与分享口令",
            null,
            linksEnabled,
            { SuggestionStore.setBoolean(context, "links", it) },
            onSupportedApps,
            leading = { SuggestionIcon(R.drawable.ic_suggestion_link, linkColor) }
        )
        val locationEnabled = config.getBoolean("maps")
        IconToggleRow(
            "地址与地点",
            null,
            locationEnabled,
            { SuggestionStore.setBoolean(context, "maps", it) },
            { SuggestionIcon(R.drawable.ic_suggestion_location, mapColor) }
        )
        val rotateEnabled = config.getBoolean("rotate")
        IconToggleRow(
            "屏幕旋转",
            null,
            rotateEnabled,
            { SuggestionStore.setBoolean(context, "rotate", it) },
            { SuggestionIcon(R.drawable.ic_suggestion_rotate, rotationColor) }
        )
    }
    GroupTitle("按钮与打开方式")
    SettingsGroup {
        // Plain navigation row with no switch; it only opens the button sheet, shown by the
        // trailing arrow.
        SettingRow(
            "按钮显示",
            null,
            { activeSheet = SuggestionSheet.Button },
            { SuggestionIcon(R.drawable.ic_suggestion_tune, buttonColor) },
            trailing = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) }
        )
        val windowEnabled = config.getBoolean("window")
        IconToggleRow(
            "以小窗打开",
            null,
            windowEnabled,
            { SuggestionStore.setBoolean(context, "window", it) },
            { SuggestionIcon(R.drawable.ic_qs_current_window, windowColor) }
        )
    }
    // The sheet lives only while activeSheet is non-null; swiping or tapping outside calls
    // onDismissRequest, which clears it.
    activeSheet?.let { sheet ->
        ModalBottomSheet(onDismissRequest = { activeSheet = null }) {
            // The system-bar and keyboard insets keep the sheet's last rows visible above the
            // navigation bar and IME.
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp)
            ) {
                when (sheet) {
                    SuggestionSheet.Bluetooth -> {
                        Text(
                            "蓝牙连接后打开",
                            Modifier.padding(top = 4.dp, bottom = 12.dp),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // Three states: a progress bar until the catalog is loaded, an empty
                        // message if it has no apps, otherwise the pickable list.
                        if (!controller.catalogLoaded) {
                            LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 16.dp))
                        } else if (controller.apps.isEmpty()) {
                            Text(
                                "暂无可显示的应用",
                                Modifier.padding(vertical = 16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        } else {
                            // The height cap keeps a long app list scrolling inside the sheet
                            // instead of stretching it past 420 dp.
                            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                                // Package names serve as LazyColumn keys, which must be unique, so
                                // a duplicate package in controller.apps would fail here. The
                                // empty leading slot gives these rows no icon.
                                items(controller.apps, key = { it.packageName }) { app ->
                                    SettingRow(
                                        app.label,
                                        app.packageName,
                                        {
                                            // Writes the preference directly; the change listener
                                            // then re-reads config, which moves the check mark and
                                            // the row subtitle on the main screen.
                                            SuggestionStore.preferences(context).edit()
                                                .putString("bluetooth_app", app.packageName)
                                                .apply()
                                            // Closing right after the pick means one tap both
                                            // selects and dismisses.
                                            activeSheet = null
                                        },
                                        { },
                                        trailing = {
                                            if (app.packageName == selectedBluetoothPackage) {
                                                // Marks only the package that matches the stored
                                                // value, so at most one row is checked.
                                                Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                    SuggestionSheet.HeadsetVolume -> {
                        Text(
                            "蓝牙耳机音量",
                            Modifier.padding(top = 4.dp, bottom = 12.dp),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        SettingsGroup {
                            // Same default of 10 as the main-screen subtitle; the slider limits
                            // choices to 1 through 100 percent.
                            val percent = config.getInt("headset_volume_percent", 10)
                            IconSliderRow(
                                "耳机初始音量上限",
                                null,
                                percent,
                                1..100,
                                "%",
                                { SuggestionStore.setHeadsetVolumePercent(context, it) },
                                { SuggestionIcon(R.drawable.ic_suggestion_headphones, bluetoothColor) }
                            )
                        }
                    }
                    SuggestionSheet.Otp -> {
                        Text(
                            "验证码填充",
                            Modifier.padding(top = 4.dp, bottom = 14.dp),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        SettingsGroup {
                            // Once granted, the row shows "已允许" with a check and gets a null click
                            // action, so it can no longer relaunch the request; until then,
                            // tapping asks for RECEIVE_SMS.
                            SettingRow(
                                "短信读取",
                                if (smsGranted) "已允许" else null,
                                if (smsGranted) null else {
                                    { smsLauncher.launch(Manifest.permission.RECEIVE_SMS) }
                                },
                                { SuggestionIcon(R.drawable.ic_suggestion_otp, otpColor) },
                                trailing = {
                                    if (smsGranted) {
                                        Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                                    }
                                }
                            )
                            // Unlike the other sliders, no default is passed for delay, so its
                            // initial value comes from whatever config.getInt returns for a
                            // missing key; the slider spans 50 to 500 ms.
                            IconSliderRow(
                                "逐位输入间隔",
                                null,
                                config.getInt("delay"),
                                50..500,
                                " ms",
                                { SuggestionStore.setDelay(context, it) },
                                { SuggestionIcon(R.drawable.ic_suggestion_tune, buttonColor) }
                            )
                            IconToggleRow(
                                "隐藏对应验证码通知",
                                null,
                                config.getBoolean("hide_sms"),
                                { SuggestionStore.setBoolean(context, "hide_sms", it) },
                                { SuggestionIcon(R.drawable.ic_suggestion_otp, otpColor) }
                            )
                        }
                    }
                    SuggestionSheet.Button -> {
                        Text(
                            "按钮显示",
                            Modifier.padding(top = 4.dp, bottom = 14.dp),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        SettingsGroup {
                            // Duration defaults to 60 seconds within 5 to 300, and the size slider
                            // below defaults to 48 dp within 32 to 80.
                            IconSliderRow(
                                "显示时长",
                                null,
                                config.getInt("duration", 60),
                                5..300,
                                " 秒",
                                { SuggestionStore.setDuration(context, it) },
                                { SuggestionIcon(R.drawable.ic_suggestion_tune, buttonColor) }
                            )
                            IconSliderRow(
                                "按钮大小",
                                null,
                                config.getInt("size", 48),
                                32..80,
                                " dp",
                                { SuggestionStore.setSize(context, it) },
                                { SuggestionIcon(R.drawable.ic_qs_current_window, windowColor) }
                            )
                            // Stored under "right"; the title describes placing the button in the
                            // bottom-right corner.
                            IconToggleRow(
                                "显示在右下角",
                                null,
                                config.getBoolean("right"),
                                { SuggestionStore.setBoolean(context, "right", it) },
                                { SuggestionIcon(R.drawable.ic_suggestion_tune, buttonColor) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 44 dp circle filled with the tone at 16% alpha and centres a 22 dp drawable tinted with
 * the full tone; icon is a drawable resource id passed to painterResource.
 */
@Composable
private fun SuggestionIcon(icon: Int, tone: Color) {
    Box(
        Modifier
            .size(44.dp)
            .background(tone.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(painterResource(icon), contentDescription = null, Modifier.size(22.dp), tint = tone)
    }
}

/**
 * Read-only list with no click actions, built from buildSuggestionAppCriteria. Only the first
 * entry is treated differently: its glyph follows whether suggestionVerificationCodePermission is
 * granted, and it gets false for LaunchIcon's third argument, while every other entry gets the
 * catalog glyph and true. Tints come from indexedTint by position.
 */
@Composable
fun SuggestionAppsScreen() {
    GroupTitle("已适配应用")
    SettingsGroup {
        buildSuggestionAppCriteria().forEachIndexed { index, item ->
            SettingRow(
                item.title,
                item.subtitle,
                onClick = null,
                leading = {
                    LaunchIcon(
                        when {
                            // The permission is checked during composition, so the enabled or
                            // disabled glyph updates only when this row is recomposed.
                            index == 0 && suggestionVerificationCodePermission.isGranted(LocalContext.current) -> SettingsGlyph.Enabled
                            index == 0 -> SettingsGlyph.Disabled
                            else -> SettingsGlyph.Catalog
                        },
                        null,
                        index != 0,
                        indexedTint(index)
                    )
                }
            )
        }
    }
}
