/*
 * Computes where an edge handle sits inside the window's safe area while keeping it clear of
 * display cutouts. The companion's read builds a snapshot from the current window metrics: the
 * size, the density, a safe rect inset by bars, cutout and gesture insets, and the cutout rects.
 * bounds picks the handle rect for one side and an optional 0..1 position. swipeBounds widens that
 * rect into a vertical touch zone, and position turns a top coordinate back into a fraction.
 */
package dev.local.sunwindowdemo.features.gamemode

import android.content.Context
import android.graphics.Rect
import android.view.WindowInsets
import android.view.WindowManager
import kotlin.math.roundToInt

internal data class GameHandleGeometry(
    val width: Int,
    val height: Int,
    val density: Float,
    val safe: Rect,
    val cutouts: List<Rect>,
) {
    val landscape get() = width > height
    /**
     * Converts dp to pixels by truncation and never returns less than 1; at density 2.75, 28 dp
     * gives 77.
     */
    private fun dp(value: Int) = (value * density).toInt().coerceAtLeast(1)
    /**
     * Capped by the safe-area width, so a narrow safe area shrinks the handle, and an empty or
     * inverted one gives 0.
     */
    val handleWidth get() = minOf(dp(TARGET_WIDTH_DP), (safe.right - safe.left).coerceAtLeast(0))
    val handleHeight get() = minOf(dp(TARGET_HEIGHT_DP), (safe.bottom - safe.top).coerceAtLeast(0))
    /**
     * Vertical room the handle can slide in; the 0..1 positions are fractions of this.
     */
    private val travel get() = (safe.height() - handleHeight).coerceAtLeast(0)

    /**
     * Inverse of the finite branch in bounds: with safe.top 100 and travel 400, top 300 gives 0.5.
     * Zero travel returns the midpoint instead of dividing by zero.
     */
    fun position(top: Float) =
        if (travel == 0) 0.5f else ((top - safe.top) / travel).coerceIn(0f, 1f)

    fun bounds(right: Boolean, position: Float = Float.NaN): Rect {
        // An empty Rect tells callers there is no room for a handle.
        if (handleWidth <= 0 || handleHeight <= 0) {
            return Rect()
        }
        val x = if (right) safe.right - handleWidth else safe.left
        val lowest = safe.bottom - handleHeight
        val preferred = when {
            // NaN means no stored position, so landscape uses 28 dp below the safe top and
            // portrait uses the window's vertical centre.
            position.isFinite() -> safe.top + (travel * position.coerceIn(0f, 1f)).roundToInt()
            landscape -> safe.top + dp(28)
            else -> (height - handleHeight) / 2
        }.coerceIn(safe.top, lowest)
        // Preferred spot first, then spots just below and just above each cutout, then the safe-area edges.
        val candidates = buildList {
            add(preferred)
            cutouts.map { it.bottom }.filter { it >= preferred }.sorted().forEach(::add)
            cutouts.map { it.top - handleHeight }.filter { it <= preferred }.sortedDescending().forEach(::add)
            add(safe.top)
            add(lowest)
        }
        // The first candidate inside the safe range whose rect touches no cutout wins; if every
        // candidate collides, the result is empty.
        return candidates.asSequence()
            .filter { it in safe.top..lowest }
            .map { Rect(x, it, x + handleWidth, it + handleHeight) }
            .firstOrNull { bounds -> cutouts.none { Rect.intersects(bounds, it) } }
            ?: Rect()
    }

    fun swipeBounds(handle: Rect): Rect {
        if (handle.isEmpty) {
            return Rect()
        }
        // Extends the touch zone by the swipe margin above and below the handle, clipped to the
        // safe area.
        var top = maxOf(safe.top, handle.top - dp(SWIPE_EXTENSION_DP))
        var bottom = minOf(safe.bottom, handle.bottom + dp(SWIPE_EXTENSION_DP))
        // Only cutouts that share columns with the handle clip the zone, from the side they lie
        // on; a cutout overlapping the handle itself is ignored.
        for (cutout in cutouts) {
            if (cutout.left >= handle.right || cutout.right <= handle.left) {
                continue
            }
            if (cutout.bottom <= handle.top) {
                top = maxOf(top, cutout.bottom)
            }
            if (cutout.top >= handle.bottom) {
                bottom = minOf(bottom, cutout.top)
            }
        }
        return Rect(handle.left, top, handle.right, bottom)
    }

    // Maps a rect into the coordinate space of the display turned by a quarter turn.
    private fun rotate(rect: Rect) =
        if (landscape) Rect(rect.top, width - rect.right, rect.bottom, width - rect.left)
        else Rect(height - rect.bottom, rect.left, height - rect.top, rect.right)

    /**
     * Swaps the dimensions and rotates the safe rect and cutouts without re-reading the window;
     * the density is kept.
     */
    fun rotated() = copy(
        width = height,
        height = width,
        safe = rotate(safe),
        cutouts = cutouts.map(::rotate),
    )

    companion object {
        const val BAR_WIDTH_DP = 5
        const val BAR_HEIGHT_DP = 44
        const val TARGET_WIDTH_DP = 28
        const val TARGET_HEIGHT_DP = 88
        private const val SWIPE_EXTENSION_DP = 24

        fun read(context: Context): GameHandleGeometry {
            val metrics = context.getSystemService(WindowManager::class.java).currentWindowMetrics
            val bounds = metrics.bounds
            val insets = metrics.windowInsets
            val bars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            val cutout = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
            val gestures = insets.getInsets(WindowInsets.Type.systemGestures())
            // Top and bottom take the largest of the bar, cutout and gesture insets, while left
            // and right use only bar insets.
            val safe = Rect(
                bars.left,
                maxOf(bars.top, cutout.top, gestures.top),
                bounds.width() - bars.right,
                bounds.height() - maxOf(bars.bottom, cutout.bottom, gestures.bottom),
            )
            // Copies each cutout bounding rect; with no cutout the list is empty.
            val cutouts = insets.displayCutout?.boundingRects.orEmpty().map(::Rect)
            return GameHandleGeometry(bounds.width(), bounds.height(), context.resources.displayMetrics.density, safe, cutouts)
        }
    }
}
