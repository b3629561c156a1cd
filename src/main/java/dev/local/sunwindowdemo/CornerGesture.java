/*
 * Classifies each event of a touch stream that starts in a bottom corner of the default display
 * into a result code, keeping per-stream state under this object's lock. A qualifying DOWN returns
 * BEGIN. MOVE returns CLAIM once Rules.triggered accepts the offset from the start point, then
 * MOVE. UP yields FINISH or END, and CANCEL resets. Extra pointers, a changed area or an unclaimed
 * long press make the stream passive, after which it reports only TRACK until it ends.
 */
package dev.local.sunwindowdemo;

import android.view.Display;
import android.view.MotionEvent;

final class CornerGesture {
    static final int PASS = -1;
    static final int TRACK = 0;
    static final int BEGIN = 1;
    static final int CLAIM = 2;
    static final int MOVE = 3;
    static final int FINISH = 4;
    static final int END = 5;
    static final int CANCEL = 6;

    private boolean tracking;
    private boolean claimed;
    private boolean passive;
    private boolean right;
    private int device;
    private long down;
    private float x;
    private float y;
    private Area area;

    boolean right() { return right; }

    /**
     * Tracking continues but any claim is withdrawn, so later events return TRACK and UP returns
     * END.
     */
    synchronized void abandon() {
        passive = true;
        claimed = false;
    }

    synchronized int event(
        int action,
        float eventX,
        float eventY,
        boolean pure,
        int pointers,
        int displayId,
        int deviceId,
        long downTime,
        long eventTime,
        Area captured
    ) {
        if (action == MotionEvent.ACTION_DOWN) {
            // A DOWN from another device while a stream is tracked is ignored rather than
            // resetting that stream.
            if (displayId != Display.DEFAULT_DISPLAY || (tracking && deviceId != device)) {
                return PASS;
            }
            tracking = false;
            claimed = false;
            passive = false;
            if (!pure || pointers != 1 || captured == null) return PASS;
            if (!startsInCorner(
                eventX, eventY, captured.width, captured.height, captured.heat
            )) return PASS;
            area = captured;
            // Side comes from the right band: with width 2400 and heat 120, x 2300 is right and x
            // 50 is left.
            right = eventX >= captured.width - captured.heat;
            x = eventX;
            y = eventY;
            device = deviceId;
            down = downTime;
            tracking = true;
            return BEGIN;
        }
        if (!tracking || displayId != Display.DEFAULT_DISPLAY || deviceId != device
            || downTime != down) return PASS;

        // An event is foreign when the area passed in differs from the one captured at DOWN, or
        // the stream has more than one pointer.
        boolean foreign = captured == null || !area.equals(captured)
            || pointers != 1 || action == MotionEvent.ACTION_POINTER_DOWN;
        if (foreign) {
            passive = true;
        } else if (!claimed && eventTime - down >= area.longPress) {
            // Held past the long-press timeout without a claim: stop competing for this stream.
            passive = true;
        }
        // Losing a claim to a foreign event reports CANCEL once; tracking then continues passively
        // until UP or CANCEL.
        if (foreign && claimed && action != MotionEvent.ACTION_UP
            && action != MotionEvent.ACTION_CANCEL) {
            claimed = false;
            return CANCEL;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
            claimed = false;
            return CANCEL;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Only a claim that never went passive finishes; a claim followed by a foreign UP
            // returns END.
            int result = claimed && !passive ? FINISH : END;
            tracking = false;
            claimed = false;
            return result;
        }
        if (passive) return TRACK;
        if (action == MotionEvent.ACTION_MOVE) {
            if (!claimed && Rules.triggered(
                eventX - x, eventY - y, right, area.distance
            )) {
                claimed = true;
                return CLAIM;
            }
            return claimed ? MOVE : TRACK;
        }
        return TRACK;
    }

    /**
     * With 2400x1080 and heat 120, (50, 1000) passes, (1200, 1000) lies between the side bands,
     * and (50, 900) lies above the band, which starts at 960.
     */
    static boolean startsInCorner(float x, float y, int width, int height, int heat) {
        return Float.isFinite(x) && Float.isFinite(y)
            && x >= 0 && x < width
            && y >= height - heat && y < height
            && (x < heat || x >= width - heat);
    }

    static final class Area {
        private final int width;
        private final int height;
        private final int heat;
        private final float distance;
        private final int longPress;

        Area(int width, int height, int heat, float distance, int longPress) {
            this.width = width;
            this.height = height;
            this.heat = heat;
            this.distance = distance;
            this.longPress = longPress;
        }

        public float distance() { return distance; }

        public int heat() { return heat; }

        public int height() { return height; }

        public int longPress() { return longPress; }

        public int width() { return width; }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Area area)) return false;
            // Every field is compared, distance by float ==, so event treats any reconfiguration
            // as a different area.
            return width == area.width && height == area.height && heat == area.heat
                && longPress == area.longPress && distance == area.distance;
        }

        @Override
        public int hashCode() {
            // Mixes the same fields that equals compares, so equal areas hash alike.
            int value = width;
            value = 31 * value + height;
            value = 31 * value + heat;
            value = 31 * value + longPress;
            return 31 * value + Float.hashCode(distance);
        }

        @Override
        public String toString() {
            return "Area[width=" + width + ", height=" + height + ", heat=" + heat
                + ", distance=" + distance + ", longPress=" + longPress + "]";
        }
    }
}
