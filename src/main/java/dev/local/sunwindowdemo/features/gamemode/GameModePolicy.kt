/*
 * Holds pure game-mode rules: gaming needs every condition to be true, and handleTop steps a
 * handle's top past cutouts.
 */
package dev.local.sunwindowdemo.features.gamemode

import android.graphics.Rect

internal object GameModePolicy {
    fun gaming(
        enabled: Boolean,
        selected: Boolean,
        fullscreen: Boolean,
        interactive: Boolean,
        locked: Boolean,
    ) = enabled && selected && fullscreen && interactive && !locked

    fun handleTop(
        width: Int,
        height: Int,
        right: Boolean,
        top: Int,
        handleWidth: Int,
        handleHeight: Int,
        cutouts: List<Rect>,
    ): Int {
        var start = top.coerceIn(0, (height - handleHeight).coerceAtLeast(0))
        // Each pass jumps past one colliding cutout; cutouts.size + 1 passes bound the loop, and
        // the last start is returned even if it still collides.
        repeat(cutouts.size + 1) {
            val x = if (right) width - handleWidth else 0
            val cutout = cutouts.firstOrNull { Rect.intersects(it, Rect(x, start, x + handleWidth, start + handleHeight)) }
                ?: return start
            // Prefers the spot just below the cutout when the handle fits, e.g. cutout bottom 120,
            // handle 88, height 2000 gives 120; otherwise it uses the spot above, floored at 0.
            start = if (cutout.bottom + handleHeight <= height) cutout.bottom
            else (cutout.top - handleHeight).coerceAtLeast(0)
        }
        return start
    }
}
