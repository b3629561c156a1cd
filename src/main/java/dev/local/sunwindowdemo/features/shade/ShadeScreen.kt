/*
 * Builds a scrollable settings screen whose groups depend on the section argument: desktop, lock
 * screen and display options in one section, and status bar, control center, quick settings and
 * volume options in the other. Each setting is held in Compose state that is first read from
 * ShadeStore, IconLayerStore or NavbarStore. Row callbacks only write back through those stores.
 * Three SharedPreferences listeners then re-read the values, so the rows recompose. Some rows and
 * groups also depend on PixelOsShade support, the SDK level, the running user or the device name.
 */
package dev.local.sunwindowdemo.features.shade

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import dev.local.sunwindowdemo.features.iconlayers.IconLayerStore
import dev.local.sunwindowdemo.features.navbar.NavbarStore

/**
 * Renders one section of the settings. bottomInset is added to the bottom padding so the last rows
 * can scroll clear of whatever overlaps the screen. desktopExtras is placed inside the desktop
 * group right after the first toggle. displayExtras appears only when the display group itself is
 * shown.
 */
@Composable
fun ShadeScreen(
    bottomInset: Dp = 0.dp,
    desktopExtras: @Composable () -> Unit = {},
    displayExtras: @Composable () -> Unit = {},
    section: ShadeSection = ShadeSection.DesktopDisplay,
) {
    val context = LocalContext.current
    // These states are read once when first composed; remember has no key here, so after that they
    // change only when a listener below assigns them.
    var enabled by remember { mutableStateOf(ShadeStore.read(context).getBoolean("enabled")) }
    var appVolumeEnabled by remember { mutableStateOf(ShadeStore.read(context).getBoolean("appVolume")) }
    var bluetoothCenter by remember { mutableStateOf(ShadeStore.bluetoothOption(context, "bluetooth_center")) }
    var bluetoothHeadsetPopup by remember { mutableStateOf(ShadeStore.bluetoothOption(context, "bluetooth_headset_popup")) }
    var appVolumePercentage by remember { mutableStateOf(ShadeStore.appVolumePercentage(context)) }
    var drawerIconMonet by remember { mutableStateOf(ShadeStore.drawerMonet(context)) }
    var coverIconMonet by remember { mutableStateOf(ShadeStore.coverMonet(context)) }
    var lockscreenDoubleTapSleep by remember { mutableStateOf(ShadeStore.lockscreenDoubleTapSleep(context)) }
    var hideUdfpsBackground by remember { mutableStateOf(ShadeStore.hideUdfpsBackground(context)) }
    var hideUdfpsForeground by remember { mutableStateOf(ShadeStore.hideUdfpsForeground(context)) }
    var udfpsSize by remember { mutableIntStateOf(ShadeStore.udfpsSize(context)) }
    var desktopDoubleTapSleep by remember { mutableStateOf(ShadeStore.desktopDoubleTapSleep(context)) }
    var iconLayerSystemThemed by remember { mutableStateOf(IconLayerStore.systemThemed(context)) }
    var offset by remember { mutableIntStateOf(ShadeStore.offset(context)) }
    var notificationIconScale by remember { mutableIntStateOf(ShadeStore.iconScale(context, true)) }
    var systemIconScale by remember { mutableIntStateOf(ShadeStore.iconScale(context, false)) }
    var signalDisplay by remember { mutableStateOf(ShadeStore.read(context).getBoolean("signalDisplay")) }
    // Computed once per context, so a change in PixelOsShade support is not seen until the context
    // changes.
    val supportsPixelOsShade = remember(context) { PixelOsShade.supports(context) }
    var mergeSignalIcons by remember { mutableStateOf(ShadeStore.mergeSignalIcons(context)) }
    var floatingCallRefresh by remember { mutableStateOf(ShadeStore.floatingCallRefresh(context)) }
    var navbarImmersive by remember { mutableStateOf(NavbarStore.preferences(context).getBoolean("enabled", false)) }
    var navbarBottomStyle by remember { mutableStateOf(NavbarStore.preferences(context).getBoolean("bottom_style", false)) }
    // Keyed on context, unlike most of the states above, so a new context re-reads the handle size
    // and opacity from NavbarStore.
    var navbarSize by remember(context) { mutableStateOf(NavbarStore.handleSize(NavbarStore.preferences(context))) }
    var navbarOpacity by remember(context) { mutableStateOf(NavbarStore.handleOpacity(NavbarStore.preferences(context))) }
    // Evaluated on every composition from the current configuration, so the handle width slider
    // switches to the other orientation's value after a rotation.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Keyed on context: if it changes, onDispose unregisters the old listeners and the body
    // registers fresh ones. The listeners are kept in locals captured by onDispose, which keeps
    // them referenced while the effect is active.
    DisposableEffect(context) {
        val shade = ShadeStore.preferences(context)
        // Ignores which key changed and re-reads every shade-backed value. Any single write
        // through ShadeStore therefore refreshes all of these states together.
        val shadeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            enabled = ShadeStore.read(context).getBoolean("enabled")
            appVolumeEnabled = ShadeStore.read(context).getBoolean("appVolume")
            appVolumePercentage = ShadeStore.appVolumePercentage(context)
            bluetoothCenter = ShadeStore.bluetoothOption(context, "bluetooth_center")
            bluetoothHeadsetPopup = ShadeStore.bluetoothOption(context, "bluetooth_headset_popup")
            drawerIconMonet = ShadeStore.drawerMonet(context)
            coverIconMonet = ShadeStore.coverMonet(context)
            desktopDoubleTapSleep = ShadeStore.desktopDoubleTapSleep(context)
            lockscreenDoubleTapSleep = ShadeStore.lockscreenDoubleTapSleep(context)
            hideUdfpsBackground = ShadeStore.hideUdfpsBackground(context)
            hideUdfpsForeground = ShadeStore.hideUdfpsForeground(context)
            udfpsSize = ShadeStore.udfpsSize(context)
            offset = ShadeStore.offset(context)
            notificationIconScale = ShadeStore.iconScale(context, true)
            systemIconScale = ShadeStore.iconScale(context, false)
            signalDisplay = ShadeStore.read(context).getBoolean("signalDisplay")
            mergeSignalIcons = ShadeStore.mergeSignalIcons(context)
            floatingCallRefresh = ShadeStore.floatingCallRefresh(context)
        }
        val iconLayer = IconLayerStore.prefs(context)
        val iconLayerListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            iconLayerSystemThemed = IconLayerStore.systemThemed(context)
        }
        val navbar = NavbarStore.preferences(context)
        // Reads from the same navbar instance it is registered on, instead of calling
        // NavbarStore.preferences again.
        val navbarListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            navbarImmersive = navbar.getBoolean("enabled", false)
            navbarBottomStyle = navbar.getBoolean("bottom_style", false)
            navbarSize = NavbarStore.handleSize(navbar)
            navbarOpacity = NavbarStore.handleOpacity(navbar)
        }
        // Registered only after all three listeners exist, so each preference file has a listener
        // from the moment this effect starts.
        shade.registerOnSharedPreferenceChangeListener(shadeListener)
        iconLayer.registerOnSharedPreferenceChangeListener(iconLayerListener)
        navbar.registerOnSharedPreferenceChangeListener(navbarListener)
        onDispose {
            shade.unregisterOnSharedPreferenceChangeListener(shadeListener)
            iconLayer.unregisterOnSharedPreferenceChangeListener(iconLayerListener)
            navbar.unregisterOnSharedPreferenceChangeListener(navbarListener)
        }
    }

    // The scroll modifier comes before padding, so the padding scrolls with the content. The
    // bottom padding grows with bottomInset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (section == ShadeSection.DesktopDisplay) {
            GroupTitle("桌面")
            SettingsGroup {
                // The callback only writes to the store; the checked state flips when the shade
                // listener re-reads the value.
                ToggleRow("双击桌面锁屏", checked = desktopDoubleTapSleep) {
                    ShadeStore.setDesktopDoubleTapSleep(context, it)
                }
                desktopExtras()
                // Shown checked only when both flags are true, and disabled while icon layers are
                // not system themed. For example, a stored drawer value of true with theming off
                // shows as unchecked and cannot be changed.
                ToggleRow("抽屉莫奈图标", checked = drawerIconMonet && iconLayerSystemThemed, enabled = iconLayerSystemThemed) {
                    ShadeStore.setDrawerMonet(context, it)
                }
                ToggleRow("遮罩莫奈图标", checked = coverIconMonet && iconLayerSystemThemed, enabled = iconLayerSystemThemed) {
                    ShadeStore.setCoverMonet(context, it)
                }
                ToggleRow("小白条沉浸", checked = navbarImmersive) {
                    NavbarStore.setEnabled(context, it)
                }
                // The bottom-style toggle appears only while immersion is on. The opacity and size
                // controls appear only while both flags are on.
                if (navbarImmersive) {
                    ToggleRow("贴底样式", checked = navbarBottomStyle) {
                        NavbarStore.setBottomStyle(context, it)
                    }
                    if (navbarBottomStyle) {
                        // The two opacity sliders limit each other. With idle at 30 and active at
                        // 80, this slider allows 30..100 and the idle slider allows 0..80. Each
                        // one passes a toast as the hint for values outside its allowed range.
                        SliderRow(
                            "默认不透明度",
                            navbarOpacity.active(),
                            0..100,
                            suffix = "%",
                            allowedRange = navbarOpacity.idle()..100,
                            invalidValueHint = { Toast.makeText(context, "默认不透明度不能低于闲置不透明度", Toast.LENGTH_SHORT).show() },
                        ) { NavbarStore.setActiveOpacity(context, it) }
                        SliderRow(
                            "闲置不透明度",
                            navbarOpacity.idle(),
                            0..100,
                            suffix = "%",
                            allowedRange = 0..navbarOpacity.active(),
                            invalidValueHint = { Toast.makeText(context, "闲置不透明度不能高于默认不透明度", Toast.LENGTH_SHORT).show() },
                        ) { NavbarStore.setIdleOpacity(context, it) }
                        // Resets both opacities in one call using the idle and active parts of
                        // DEFAULT_OPACITY; the navbar listener then updates both sliders.
                        SettingRow(title = "恢复默认不透明度", onClick = {
                            NavbarStore.setHandleOpacity(context, NavbarStore.DEFAULT_OPACITY.idle(), NavbarStore.DEFAULT_OPACITY.active())
                        })
                        // The displayed width depends on the landscape flag, but the write passes
                        // only the new value to NavbarStore.
                        SliderRow("小白条宽度", navbarSize.widthPercent(landscape), NavbarStore.MIN_WIDTH..NavbarStore.MAX_WIDTH, suffix = "%") { NavbarStore.setHandleWidth(context, it) }
                        SliderRow("小白条高度", navbarSize.heightDp(), 0..NavbarStore.MAX_HEIGHT, suffix = " dp", steps = 5) { NavbarStore.setHandleHeight(context, it) }
                    }
                }
            }
            GroupTitle("锁屏")
            SettingsGroup {
                ToggleRow("双击锁屏空白处息屏", checked = lockscreenDoubleTapSleep) {
                    ShadeStore.setLockscreenDoubleTapSleep(context, it)
                }
                // These fingerprint rows appear only when PixelOsShade is supported. The boolean
                // argument to setUdfpsHidden picks the foreground (true) or background (false)
                // setting.
                if (supportsPixelOsShade) {
                    ToggleRow("隐藏屏下指纹背景", checked = hideUdfpsBackground) {
                        ShadeStore.setUdfpsHidden(context, false, it)
                    }
                    ToggleRow("移除屏下指纹前景图标", checked = hideUdfpsForeground) {
                        ShadeStore.setUdfpsHidden(context, true, it)
                    }
                    // The size slider (50..200 percent) is offered only while neither the
                    // fingerprint background nor the foreground icon is hidden.
                    if (!hideUdfpsBackground && !hideUdfpsForeground) {
                        SliderRow("指纹背景大小", udfpsSize, LockscreenFingerprintLayers.MIN_SIZE..LockscreenFingerprintLayers.MAX_SIZE, suffix = "%") {
                            ShadeStore.setUdfpsSize(context, it)
                        }
                    }
                }
            }
            // Display options are only offered on API 37 when running as the system user
            if (Build.VERSION.SDK_INT == 37 && Process.myUserHandle() == UserHandle.getUserHandleForUid(Process.SYSTEM_UID)) {
                GroupTitle("显示")
                SettingsGroup {
                    // Writes through ShadeStore. The toggle then reflects the stored value once
                    // the shade listener runs.
                    ToggleRow("视频悬浮窗保持高刷", checked = floatingCallRefresh) {
                        ShadeStore.setFloatingCallRefresh(context, it)
                    }
                    // displayExtras sits between the refresh toggle and OutdoorRefreshOptions, so
                    // it renders only under the same SDK and user check.
                    displayExtras()
                    OutdoorRefreshOptions()
                }
            }
        }

        // Separate from the desktop branch, so a given section value renders one set of groups or
        // neither.
        if (section == ShadeSection.Controls) {
            GroupTitle("状态栏")
            SettingsGroup {
                ToggleRow("信号显示调整", checked = signalDisplay) {
                    ShadeStore.setSignalDisplay(context, it)
                }
                if (supportsPixelOsShade) {
                    // Merging is offered only with PixelOsShade support; signal display adjustment
                    // above is always shown.
                    ToggleRow("合并信号图标", checked = mergeSignalIcons) {
                        ShadeStore.setMergeSignalIcons(context, it)
                    }
                }
                // Both icon scale sliders share the 80..120 percent range. The boolean argument to
                // iconScale and setIconScale selects notification (true) or system (false) icons.
                SliderRow("通知图标大小", notificationIconScale, 80..120, suffix = "%") {
                    ShadeStore.setIconScale(context, true, it)
                }
                SliderRow("系统状态图标大小", systemIconScale, 80..120, suffix = "%") {
                    ShadeStore.setIconScale(context, false, it)
                }
                // Vertical offset in dp, symmetric around zero from -32 to 32.
                SliderRow("图标垂直位置", offset, -32..32, suffix = " dp") { ShadeStore.setOffset(context, it) }
            }

            GroupTitle("控制中心")
            SettingsGroup {
                ToggleRow("横屏双栏", checked = enabled) {
                    ShadeStore.setEnabled(context, it)
                }
                // Same SDK and user check as the display group; the two Bluetooth rows are stored
                // under their own keys through setBluetoothOption.
                if (Build.VERSION.SDK_INT == 37 && Process.myUserHandle() == UserHandle.getUserHandleForUid(Process.SYSTEM_UID)) {
                    ToggleRow("蓝牙设备中心", checked = bluetoothCenter) {
                        ShadeStore.setBluetoothOption(context, "bluetooth_center", it)
                    }
                    ToggleRow("耳机连接弹窗", checked = bluetoothHeadsetPopup) {
                        ShadeStore.setBluetoothOption(context, "bluetooth_headset_popup", it)
                    }
                }
            }
            // The quick settings slider and grid groups are added only with PixelOsShade support.
            if (supportsPixelOsShade) {
                QsSliderSettings()
                QsGridSettings()
            }
            // The volume group requires both the exact SDK level and a matching Build.DEVICE
            // value.
            if (Build.VERSION.SDK_INT == 37 && Build.DEVICE == "dada") {
                GroupTitle("音量")
                SettingsGroup {
                    ToggleRow("独立应用音量", checked = appVolumeEnabled) {
                        ShadeStore.setAppVolume(context, it)
                    }
                    // Disabled while per-app volume is off but still shows its stored checked
                    // value; toggling per-app volume back on makes it editable again.
                    ToggleRow("显示音量百分比", checked = appVolumePercentage, enabled = appVolumeEnabled) {
                        ShadeStore.setAppVolumePercentage(context, it)
                    }
                }
            }
        }
    }
}
