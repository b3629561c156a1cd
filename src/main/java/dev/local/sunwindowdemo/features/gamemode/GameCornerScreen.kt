/*
 * Sets the size of two circular zones centred on the bottom corners of the display, and shows a
 * preview that marks each touch as landing inside or outside those zones. GameCornerScreen reads
 * its config from GameModeStore and keeps it current through a preferences listener. It converts
 * between the slider's dp value and the stored percentage of the display's short side.
 * CornerPreview draws a landscape model through PhonePreview and maps each pointer into model
 * pixels. For every new touch it asks GameCornerGeometry.inside once whether the touch falls in a
 * zone.
 */
package dev.local.sunwindowdemo.features.gamemode

import android.content.SharedPreferences
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerId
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
import kotlin.math.roundToInt

@Composable
fun GameCornerScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    // Held as snapshot state so the listener below can swap in a fresh read and trigger
    // recomposition.
    var config by remember { mutableStateOf(GameModeStore.read(context)) }
    // Keyed on context, so the listener is re-registered for a new context and removed when the
    // screen leaves composition.
    DisposableEffect(context) {
        val prefs = GameModeStore.prefs(context)
        // Any changed key causes a full re-read; keys are not filtered.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            config = GameModeStore.read(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Keyed on the stored value, so an outside change to the percentage resets this local state;
    // 10 is used when the key is missing.
    var percent by remember(
        config.getFloat("corner_radius_percent", GameCornerGeometry.DEFAULT_PERCENT.toFloat())
    ) {
        mutableFloatStateOf(
            config.getFloat("corner_radius_percent", GameCornerGeometry.DEFAULT_PERCENT.toFloat())
        )
    }
    val configuration = LocalConfiguration.current
    val orientation = configuration.orientation
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp
    // Recomputed only when orientation or the dp screen size changes; the bounds are in pixels.
    val displayBounds = remember(context, orientation, screenWidthDp, screenHeightDp) {
        context.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
    }
    // The model is always landscape, with the long side as width and the short side as height;
    // coerceAtLeast(1) keeps the divisions below from dividing by zero.
    val modelWidth = maxOf(displayBounds.width(), displayBounds.height()).coerceAtLeast(1)
    val modelHeight = minOf(displayBounds.width(), displayBounds.height()).coerceAtLeast(1)
    // Pixels to dp, e.g. 1080 px at density 2.75 gives about 392.7 dp.
    val shortSide = modelHeight / context.resources.displayMetrics.density
    // e.g. 10 percent of 392.7 dp gives about 39.3 dp.
    val radius = percent * shortSide / 100f
    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        GroupTitle("范围预览")
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surfaceContainerLow) {
            CornerPreview(modelWidth, modelHeight, percent)
        }
        Spacer(Modifier.height(16.dp))
        SettingsGroup {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("大小", style = MaterialTheme.typography.bodyLarge)
                    Text("${radius.roundToInt()} dp", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                }
                Slider(
                    value = radius,
                    onValueChange = {
                        // The slider works in dp; the store keeps a percentage of the short side.
                        val next = it.coerceIn(
                            GameCornerGeometry.MIN_DP.toFloat(),
                            GameCornerGeometry.MAX_DP.toFloat(),
                        ) / shortSide * 100f
                        if (next != percent) {
                            // Only a changed value is written; e.g. 100 dp on a 392.7 dp short
                            // side is stored as about 25.46 percent.
                            percent = next
                            GameModeStore.cornerRadius(context, next)
                        }
                    },
                    valueRange =
                        GameCornerGeometry.MIN_DP.toFloat()..GameCornerGeometry.MAX_DP.toFloat(),
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "大小" },
                )
            }
        }
    }
}

@Composable
private fun CornerPreview(width: Int, height: Int, percent: Float) {
    // Keyed by pointer id, and dropped when the model size changes.
    val touches = remember(width, height) { mutableStateMapOf<PointerId, TrialTouch>() }
    // The pointer coroutine restarts only on width or height, so it reads the latest percent
    // through this state.
    val percentState = rememberUpdatedState(percent)
    val cornerColor = MaterialTheme.colorScheme.primary
    val modifier = Modifier
        .testTag("game-corner-preview")
        .semantics { contentDescription = "底部左右双扇区预览" }
        .pointerInput(width, height) {
            // The finally block clears all marks when the coroutine is cancelled, for example on a
            // key change or on leaving composition.
            try {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // The model is fitted and centred in the current size, e.g. a 400x200 area
                        // with a 2400x1080 model gives scale 0.1667, left 0 and top 10.
                        val scale = minOf(size.width.toFloat() / width, size.height.toFloat() / height)
                        val left = (size.width - width * scale) / 2f
                        val top = (size.height - height * scale) / 2f
                        event.changes.forEach { change ->
                            if (!change.pressed) {
                                // A released pointer loses its mark.
                                touches.remove(change.id)
                                return@forEach
                            }
                            val existing = touches[change.id]
                            // A pointer that was already down before it was tracked is ignored, so
                            // only presses that begin here count.
                            if (existing == null && change.previousPressed) return@forEach
                            val x = (change.position.x - left) / scale
                            val y = (change.position.y - top) / scale
                            // New presses outside the model are skipped, but tracked pointers keep
                            // updating even after leaving it.
                            if (existing == null && (x < 0f || y < 0f || x >= width || y >= height)) return@forEach
                            // Whether a touch is blocked is decided once, on the first press, and
                            // kept while the pointer moves.
                            val blocked = existing?.blocked
                                ?: GameCornerGeometry.inside(x, y, width, height, percentState.value)
                            // The position is stored in the preview's own pixels, which the
                            // drawing below uses as-is.
                            touches[change.id] = TrialTouch(change.position, blocked)
                            // Consuming the change marks it as used for other handlers, such as
                            // the surrounding vertical scroll.
                            change.consume()
                        }
                    }
                }
            } finally {
                touches.clear()
            }
        }
    PhonePreview(
        width = width, height = height,
        modifier = modifier,
    ) { scale, origin ->
        val radius = GameCornerGeometry.radius(width, height, percent) * scale
        // Circles are centred on the bottom-left and bottom-right corners of the scaled model,
        // with the radius converted from model pixels by scale.
        listOf(origin + Offset(0f, height * scale), origin + Offset(width * scale, height * scale)).forEach { center ->
            drawCircle(cornerColor.copy(alpha = 0.3f), radius, center)
            drawCircle(cornerColor, radius, center, style = Stroke(width = 1.dp.toPx()))
        }
        touches.values.forEach { touch ->
            val color = if (touch.blocked) Color(0xFFD32F2F) else Color(0xFF218739)
            drawCircle(color.copy(alpha = 0.25f), 15.dp.toPx(), touch.position)
            drawCircle(color, 7.dp.toPx(), touch.position)
        }
    }
}
