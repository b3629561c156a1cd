/*
 * Lets the user set, separately for portrait and landscape, which edge a game handle sits on and
 * its vertical position, using a draggable phone preview and a slider. GameHandlePositionScreen
 * reads screen geometry and a config bundle and passes them to GameHandlePositionSettings. That
 * composable keeps one in-memory draft position shared by the slider and the preview. Both update
 * the draft on every move and persist it through the same commit lambda only when a drag or slide
 * finishes. A non-finite draft, which reset produces, is never committed and is displayed as the
 * position at the top of the handle's bounds.
 */
package dev.local.sunwindowdemo.features.gamemode

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.PhonePreview
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Composable
fun GameHandlePositionScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Geometry is re-read only when the context or configuration changes, so a rotation or resize
    // yields fresh screen metrics.
    val geometry = remember(context, configuration) { GameHandleGeometry.read(context) }
    val config = gameConfig()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
    ) {
        GameHandlePositionSettings(config = config, model = geometry)
    }
}

@Composable
internal fun GameHandlePositionSettings(config: Bundle, model: GameHandleGeometry) {
    val context = LocalContext.current
    // rememberSaveable keeps the selected tab across recreation; it starts from the orientation
    // the geometry was measured in.
    var landscape by rememberSaveable { mutableStateOf(model.landscape) }
    val preview = remember(model, landscape) {
        // When the selected tab differs from the measured orientation, the rotated geometry stands
        // in, so the preview shows the other orientation's screen shape.
        if (model.landscape == landscape) model else model.rotated()
    }
    // Any stored side other than exactly "right" is treated as left.
    val right = GameModeStore.handleSide(config, landscape) == "right"
    val previous = GameModeStore.handlePosition(config, landscape)
    // Keying on preview and previous drops an uncommitted draft when the tab switches or the
    // stored value changes, re-seeding it from storage.
    var draft by remember(preview, previous) { mutableFloatStateOf(previous) }
    val bounds = preview.bounds(right, draft)
    // The slider and percentage need a real number, so a NaN draft after reset falls back to the
    // position of the bounds' top edge.
    val displayed = if (draft.isFinite()) draft else preview.position(bounds.top.toFloat())
    // Guarding on isFinite keeps a NaN draft from being written when a slide or drag ends without
    // a real value.
    val commit = { if (draft.isFinite()) GameModeStore.handlePosition(context, landscape, draft) }
    Column(Modifier.fillMaxWidth()) {
        // Index 1 is the landscape tab and index 0 the portrait tab, matching the Tab order below.
        TabRow(selectedTabIndex = if (landscape) 1 else 0) {
            Tab(selected = !landscape, onClick = { landscape = false }, text = { Text("竖屏") })
            Tab(selected = landscape, onClick = { landscape = true }, text = { Text("横屏") })
        }
        GroupTitle("位置预览")
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            HandlePreview(preview, right, draft, { draft = it }, commit)
        }
        GroupTitle("呼出位置")
        SettingsGroup {
            // The side is written straight to the store with no draft, so the preview and bounds
            // follow it on the next recomposition.
            ToggleRow("在右侧呼出", checked = right) { GameModeStore.handleSide(context, landscape, if (it) "right" else "left") }
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceBright).padding(16.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("上下位置", style = MaterialTheme.typography.titleMedium)
                    // displayed is a fraction in the Slider's default 0..1 range, so 0.374 shows
                    // as "37%".
                    Text("${(displayed * 100f).roundToInt()}%", color = MaterialTheme.colorScheme.primary)
                }
                Slider(
                    value = displayed,
                    onValueChange = { draft = it },
                    onValueChangeFinished = commit,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "游戏条上下位置" },
                )
            }
        }
        // Setting the draft to NaN first makes the display fall back at once, and only the current
        // orientation's stored position is cleared.
        TextButton(
            onClick = {
                draft = Float.NaN
                GameModeStore.resetHandlePosition(context, landscape)
            },
            modifier = Modifier.padding(top = 8.dp),
        ) { Text("重置${if (landscape) "横屏" else "竖屏"}默认位置") }
    }
}

@Composable
private fun HandlePreview(
    geometry: GameHandleGeometry,
    right: Boolean,
    position: Float,
    onPosition: (Float) -> Unit,
    onFinished: () -> Unit,
) {
    // pointerInput restarts only when geometry or side change, so the gesture coroutine reads
    // these holders to reach the latest callbacks.
    val currentPosition = rememberUpdatedState(onPosition)
    val currentFinished = rememberUpdatedState(onFinished)
    val outline = MaterialTheme.colorScheme.outline
    PhonePreview(
        width = geometry.width,
        height = geometry.height,
        modifier = Modifier
            .testTag("game-handle-position-preview")
            .semantics { contentDescription = "游戏条位置预览，拖动上下移动" }
            .pointerInput(geometry, right) {
                var dragging = false
                fun move(point: Offset) {
                    // The scale fits the whole screen into the preview box while keeping its
                    // aspect ratio, and coerceAtLeast(1) prevents division by zero. For example, a
                    // 400×800 box and a 1080×2400 screen give min(0.370, 0.333) = 0.333.
                    val scale = minOf(
                        size.width.toFloat() / geometry.width.coerceAtLeast(1),
                        size.height.toFloat() / geometry.height.coerceAtLeast(1),
                    )
                    // Subtracting the letterbox offset and dividing by scale turns the touch into
                    // screen pixels, and removing half the handle height centres the handle on the
                    // finger.
                    val top = (size.height - geometry.height * scale) / 2f
                    currentPosition.value(
                        geometry.position((point.y - top) / scale - geometry.handleHeight / 2f),
                    )
                }
                detectDragGestures(
                    onDragStart = { start ->
                        val scale = minOf(
                            size.width.toFloat() / geometry.width.coerceAtLeast(1),
                            size.height.toFloat() / geometry.height.coerceAtLeast(1),
                        )
                        val left = (size.width - geometry.width * scale) / 2f
                        val top = (size.height - geometry.height * scale) / 2f
                        // Only drags that begin inside the scaled screen area move the handle
                        dragging = start.x in left..(left + geometry.width * scale) &&
                            start.y in top..(top + geometry.height * scale)
                        if (dragging) move(start)
                    },
                    onDragEnd = {
                        if (dragging) currentFinished.value()
                        dragging = false
                    },
                    onDragCancel = {
                        if (dragging) currentFinished.value()
                        dragging = false
                    },
                    onDrag = { change, _ ->
                        if (dragging) {
                            // Consuming the change stops the enclosing verticalScroll from
                            // scrolling while the handle is dragged.
                            change.consume()
                            move(change.position)
                        }
                    },
                )
            },
    ) { scale, origin ->
        val bounds = geometry.bounds(right, position)
        // Empty bounds draw no pill.
        if (!bounds.isEmpty) {
            // The pill is capped at 5 by 44 density-scaled pixels and never exceeds the bounds.
            val width = minOf(
                GameHandleGeometry.BAR_WIDTH_DP * geometry.density,
                bounds.width().toFloat(),
            )
            val height = minOf(
                GameHandleGeometry.BAR_HEIGHT_DP * geometry.density,
                bounds.height().toFloat(),
            )
            // Minimums of 3dp by 18dp keep the pill visible when the preview scale is small.
            val pillW = maxOf(width * scale, 3.dp.toPx())
            val pillH = maxOf(height * scale, 18.dp.toPx())
            // The pill sits flush against the right or left edge of the scaled screen.
            val x = if (right) geometry.width * scale - pillW else 0f
            // The pill is centred vertically on the middle of the bounds.
            val y = (bounds.top + bounds.height() / 2f) * scale - pillH / 2f
            // This outline rectangle is half a dp larger on each side, so it shows as a thin
            // border behind the white fill drawn next.
            drawRoundRect(
                outline,
                topLeft = origin + Offset(x, y) - Offset(0.5.dp.toPx(), 0.5.dp.toPx()),
                size = Size(pillW + 1.dp.toPx(), pillH + 1.dp.toPx()),
                cornerRadius = CornerRadius(3f * geometry.density * scale),
            )
            drawRoundRect(
                Color.White,
                topLeft = origin + Offset(x, y),
                size = Size(pillW, pillH),
                cornerRadius = CornerRadius(3f * geometry.density * scale),
            )
        }
    }
}
