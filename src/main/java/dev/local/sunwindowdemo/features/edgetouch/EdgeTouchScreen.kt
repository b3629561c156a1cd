/*
 * Renders the edge-touch settings screen from a Bundle snapshot that EdgeTouchStore returns. Each
 * control writes straight back to the store. A preference listener and a resume observer then
 * re-read the whole Bundle, so the UI updates by recomposing from fresh state rather than editing
 * it locally. Native actions run one at a time on the IO dispatcher, guarded by a busy flag that
 * also disables their controls. While the native mode is managed, the fixed-zone settings are
 * paused or hidden. RegionPreview turns the current values and window metrics into suppression
 * rectangles and draws them scaled inside PhonePreview.
 */
package dev.local.sunwindowdemo.features.edgetouch

import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.PhonePreview
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EdgeTouchScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Config is only ever replaced by a full re-read, never edited in place; Bundle getters return
    // false or 0 for keys that are absent.
    var config by remember { mutableStateOf(EdgeTouchStore.read(context)) }
    var nativeBusy by remember { mutableStateOf(false) }
    var nativeMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val appContext = context.applicationContext

    // Keyed on context and lifecycle, so a new lifecycle owner gets a fresh listener and observer.
    // The listener ignores which key changed and reloads the whole config.
    DisposableEffect(context, lifecycle) {
        val preferences = EdgeTouchStore.preferences(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            config = EdgeTouchStore.read(context)
        }
        // Re-read the stored config whenever the screen resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) config = EdgeTouchStore.read(context)
        }
        // Every registration here is undone in onDispose, so a disposed screen leaves no listener
        // or observer attached.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        lifecycle.addObserver(observer)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            lifecycle.removeObserver(observer)
        }
    }

    // Drops the call while another one is running, so repeated taps do nothing. The operation runs
    // on IO. The result becomes the success text, an IllegalStateException's message, or the
    // generic root-authorisation hint for any other failure or a null message.
    fun nativeAction(success: String, operation: () -> Unit) {
        if (nativeBusy) return
        nativeBusy = true
        scope.launch {
            try {
                nativeMessage = withContext(Dispatchers.IO) {
                    runCatching(operation).fold(
                        onSuccess = { success },
                        onFailure = {
                            (it as? IllegalStateException)?.message
                                ?: "操作未完成，请检查模块 App 的 root 授权"
                        },
                    )
                }
            } finally {
                // Cleared in finally so the controls re-enable even if the coroutine is cancelled
                // or the message assignment never happens.
                nativeBusy = false
            }
        }
    }

    // Both flags come from the stored Bundle, not from the result of nativeAction; they change
    // only when a re-read picks up new values.
    val nativeManaged = config.getBoolean("native_managed")
    val nativeAvailable = config.getBoolean("native_available")

    // Bottom padding adds the caller's inset to the fixed 24 dp; for example, a 16 dp inset gives
    // 40 dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GroupTitle("原厂防误触")
        SettingsGroup {
            // Priority runs busy, then the last native message, then availability. A message left
            // from an earlier action keeps overriding the availability text until the next action
            // replaces it.
            SettingRow(
                title = "检验原厂防误触",
                subtitle = when {
                    nativeBusy -> "正在处理…"
                    nativeMessage != null -> nativeMessage
                    nativeAvailable -> "已检验通过"
                    else -> "未检验"
                },
                onClick = if (nativeBusy) {
                    // A null onClick makes the row inert while a native action is running.
                    null
                } else {
                    { nativeAction("检验通过") { NativeEdgeTouch.check(appContext) } }
                },
            )
            // The toggle stays visible while managed even if the available flag is false, so the
            // managed state can still be switched off.
            if (nativeAvailable || nativeManaged) {
                ToggleRow(
                    title = "启用原厂防误触",
                    checked = nativeManaged,
                    enabled = !nativeBusy,
                    onCheckedChange = { enabled ->
                        nativeAction(
                            if (enabled) "已下发原厂规则" else "已清除原厂规则",
                        ) { NativeEdgeTouch.set(appContext, enabled) }
                    },
                )
            }
        }

        GroupTitle("固定禁触区")
        SettingsGroup {
            // While native is managed, this switch is disabled and marked paused, but the stored
            // enabled value is left unchanged.
            ToggleRow(
                title = "开启边缘防误触",
                subtitle = if (nativeManaged) "已暂停" else null,
                checked = config.getBoolean("enabled"),
                enabled = !nativeManaged,
                onCheckedChange = { EdgeTouchStore.setBoolean(context, "enabled", it) },
            )
        }

        // While native is managed, the preview and all zone controls are removed rather than
        // disabled.
        if (!nativeManaged) {
            GroupTitle("范围预览")
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                RegionPreview(config)
            }

            GroupTitle("左侧")
            SettingsGroup {
                ToggleRow(
                    title = "左侧禁触区",
                    checked = config.getBoolean("left_enabled"),
                    onCheckedChange = { EdgeTouchStore.setBoolean(context, "left_enabled", it) },
                )
                // Every slider change is written straight to the store. The preference listener
                // then reloads config, and that reload moves the slider.
                SliderRow(
                    title = "左侧宽度",
                    value = config.getInt("left_width_dp"),
                    range = 1..48,
                    suffix = " dp",
                    onValueChange = { EdgeTouchStore.setNumber(context, "left_width_dp", it) },
                )
            }

            GroupTitle("右侧")
            SettingsGroup {
                ToggleRow(
                    title = "右侧禁触区",
                    checked = config.getBoolean("right_enabled"),
                    onCheckedChange = { EdgeTouchStore.setBoolean(context, "right_enabled", it) },
                )
                SliderRow(
                    title = "右侧宽度",
                    value = config.getInt("right_width_dp"),
                    range = 1..48,
                    suffix = " dp",
                    onValueChange = { EdgeTouchStore.setNumber(context, "right_width_dp", it) },
                )
            }

            GroupTitle("纵向范围")
            SettingsGroup {
                // Height is limited to 20..100 and position to 0..100, each shown as a percentage.
                SliderRow(
                    title = "覆盖高度",
                    value = config.getInt("height_percent"),
                    range = 20..100,
                    suffix = "%",
                    onValueChange = { EdgeTouchStore.setNumber(context, "height_percent", it) },
                )
                SliderRow(
                    title = "纵向位置",
                    value = config.getInt("position_percent"),
                    range = 0..100,
                    suffix = "%",
                    onValueChange = { EdgeTouchStore.setNumber(context, "position_percent", it) },
                )
                // Corner range goes from 0, which the slider allows, up to 64 dp.
                SliderRow(
                    title = "握持侧角落范围",
                    value = config.getInt("corner_dp"),
                    range = 0..64,
                    suffix = " dp",
                    onValueChange = { EdgeTouchStore.setNumber(context, "corner_dp", it) },
                )
            }
        }
    }
}

@Composable
private fun RegionPreview(config: Bundle) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Falls back to rotation 0 when the view is not attached to a display.
    val rotation = LocalView.current.display?.rotation ?: 0
    // Metrics are queried again only when orientation or screen dp size changes. The bounds are in
    // window pixels.
    val metrics = remember(configuration.orientation, configuration.screenWidthDp, configuration.screenHeightDp) {
        context.getSystemService(WindowManager::class.java).currentWindowMetrics
    }
    val bounds = metrics.bounds
    // Counts the system-bar and cutout insets as if visible, so hidden bars do not change the top
    // and bottom values passed on.
    val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
    )
    // Called with an empty IntArray. The result is read below as a flat float array of left, top,
    // right and bottom groups in window pixels.
    val geometry = EdgeTouchGeometry.buildSuppression(
        bounds.width(),
        bounds.height(),
        insets.top,
        insets.bottom,
        context.resources.displayMetrics.density,
        config.getBoolean("left_enabled"),
        config.getBoolean("right_enabled"),
        config.getInt("left_width_dp"),
        config.getInt("right_width_dp"),
        config.getInt("height_percent"),
        config.getInt("position_percent"),
        IntArray(0),
        rotation,
        config.getInt("corner_dp"),
    )
    val enabledColor = MaterialTheme.colorScheme.primary
    val disabledColor = MaterialTheme.colorScheme.outline
    val boundsWidth = bounds.width()
    val boundsHeight = bounds.height()
    // Each group becomes one rectangle scaled and offset into preview space. For example, (0, 600,
    // 72, 1800) at scale 0.25 and origin (10, 20) gives topLeft (10, 170) and size 18 × 300.
    val draw = remember(geometry, config, enabledColor, disabledColor) {
        { scope: DrawScope, scale: Float, origin: Offset ->
            for (index in geometry.indices step 4) {
                // With the master switch off, the zones are still drawn, but in the outline colour
                // at 35% alpha instead of primary at 70%.
                val master = config.getBoolean("enabled")
                scope.drawRect(
                    color = if (master) enabledColor.copy(alpha = 0.70f) else disabledColor.copy(alpha = 0.35f),
                    topLeft = origin + Offset(geometry[index] * scale, geometry[index + 1] * scale),
                    size = Size((geometry[index + 2] - geometry[index]) * scale, (geometry[index + 3] - geometry[index + 1]) * scale),
                )
            }
        }
    }
    // The rectangles share the same pixel space as these window bounds, so both map to the preview
    // through one scale and origin.
    PhonePreview(boundsWidth, boundsHeight, content = draw)
}
