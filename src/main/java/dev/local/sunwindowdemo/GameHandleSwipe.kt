/*
 * Classifies single-finger touchscreen gestures that begin inside an area's bounds, deciding
 * whether each becomes an inward horizontal swipe away from the handle's screen edge. event()
 * holds one Stream from ACTION_DOWN and answers every later event of that gesture with PASS,
 * OBSERVE, CLAIM or CONSUME. Once a move goes far enough inward the gesture is claimed, and its
 * remaining events return CONSUME. If the claim cannot be used, claimFailed() clears both flags so
 * the rest of the gesture returns OBSERVE. Both public methods are synchronized because they share
 * the stream field.
 */
package dev.local.sunwindowdemo

import android.graphics.Rect
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

class GameHandleSwipe {

    data class Area(
        val handle: Rect,
        val bounds: Rect,
        val right: Boolean,
        val slop: Float,
        val threshold: Float
    )

    companion object {
        const val PASS = 0
        const val OBSERVE = 1
        const val CLAIM = 2
        const val CONSUME = 3
    }

    // One finger gesture from its down event; observing ends once it can no longer become a swipe.
    private data class Stream(
        val area: Area,
        val device: Int,
        val down: Long,
        val x: Float,
        val y: Float,
        var observing: Boolean,
        var claimed: Boolean = false
    )

    /**
     * Holds the gesture currently tracked; it is null between gestures or after a down that was
     * rejected.
     */
    private var stream: Stream? = null

    @Synchronized
    fun event(event: MotionEvent, area: Area?): Int {
        val action = event.actionMasked
        val x = event.rawX
        val y = event.rawY

        if (action == MotionEvent.ACTION_DOWN) {
            val current = stream
            // A claimed gesture from another device keeps running.
            if (current?.claimed == true && current.device != event.deviceId) {
                return PASS
            }
            stream = null
            // A down with no area, more than one pointer, a non-finger tool or a point outside the
            // bounds clears any earlier unclaimed gesture and starts no new one.
            if (area == null || event.pointerCount != 1) return PASS
            if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) ||
                event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) return PASS
            if (!area.bounds.contains(x, y)) return PASS
            stream = Stream(area, event.deviceId, event.downTime, x, y, !area.handle.contains(x, y))
            return OBSERVE
        }

        val current = stream ?: return PASS
        // Events from another device, or with another down time, belong to a different gesture and
        // are passed.
        if (current.device != event.deviceId || current.down != event.downTime) return PASS

        when (action) {
            // The gesture is forgotten on up or cancel, but this final event still gets its result
            // below, such as CONSUME for a claimed gesture.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> stream = null
        }
        if (current.claimed) return CONSUME
        // When observing is off, every later event of the gesture returns OBSERVE until it ends.
        if (!current.observing) return OBSERVE
        // A different area object, a second pointer or a hold past the long-press timeout means
        // the gesture can no longer become a swipe.
        if (area !== current.area || event.pointerCount != 1 ||
            event.eventTime - current.down >= ViewConfiguration.getLongPressTimeout()) {
            current.observing = false
            return OBSERVE
        }
        if (action != MotionEvent.ACTION_MOVE) return OBSERVE

        val dx = x - current.x
        val dy = abs(y - current.y)
        // Distance moved away from the screen edge the handle sits on.
        val inward = if (current.area.right) -dx else dx
        // && binds tighter than ||. With right false, slop 10 and threshold 40, dx 50 and dy 5
        // passes this check and claims; dx 20 and dy 30 stops observing; dx -15 stops observing
        // because it moves outward.
        if (dy > current.area.slop && dy >= abs(dx) || inward < -current.area.slop) {
            current.observing = false
            return OBSERVE
        }
        if (inward < current.area.threshold) return OBSERVE
        current.claimed = true
        return CLAIM
    }

    @Synchronized
    fun claimFailed() {
        stream?.claimed = false
        stream?.observing = false
    }

    /**
     * The right and bottom edges are excluded, so the rectangle is half-open.
     */
    private fun Rect.contains(x: Float, y: Float): Boolean =
        x >= left && x < right && y >= top && y < bottom

}
