/*
 * Decides which touch streams on display 0 the host consumes. update installs up to two edge
 * rects, up to two control rects and a liveness check, and event claims a stream whose
 * hover-capable down lands in one of them. After a claim, only events with the same device and
 * down time are consumed until up or cancel releases it. state is volatile and read once per down,
 * so a replacement takes effect on the next down.
 */
package dev.local.sunwindowdemo;

import android.view.MotionEvent;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class GestureGate {

    static final class State {
        final int[] rects;
        final BooleanSupplier alive;

        State(int[] rects, BooleanSupplier alive) {
            this.rects = rects.clone();
            this.alive = alive;
        }
    }

    private volatile State state;
    private boolean owned;
    private int device;
    private long down;

    public boolean update(int w, int h, int[] rects, BooleanSupplier alive) {
        return update(w, h, rects, new int[0], alive);
    }

    public boolean update(int w, int h, int[] rects, int[] controlRects,
                          BooleanSupplier alive) {
        // Clearing first means any rejected input leaves the gate disabled instead of keeping the
        // previous rects.
        state = null;
        if (w <= 0 || h <= 0 || rects == null || controlRects == null
                || (rects.length == 0 && controlRects.length == 0)
                || rects.length > 8
                || rects.length % 4 != 0 || alive == null) return false;
        for (int i = 0; i < rects.length; i += 4) {
            int l = rects[i];
            int t = rects[i + 1];
            int r = rects[i + 2];
            int b = rects[i + 3];
            // Edge rects must end at the bottom (b == h), touch the left or right edge, and stay
            // within a quarter of each dimension. On 1080x2400, rect 0,1800,270,2400 passes, but
            // width 271 fails.
            if (l < 0 || t < 0 || r > w || b != h || l >= r || t >= b
                    || r - l > w / 4 || b - t > h / 4 || (l != 0 && r != w)) {
                return false;
            }
        }
        if (controlRects.length > 8 || controlRects.length % 4 != 0) return false;
        for (int i = 0; i < controlRects.length; i += 4) {
            int l = controlRects[i];
            int t = controlRects[i + 1];
            int r = controlRects[i + 2];
            int b = controlRects[i + 3];
            // Control rects only need to lie inside the view and be at most half of each
            // dimension.
            if (l < 0 || t < 0 || r > w || b > h || l >= r || t >= b
                    || r - l > w / 2 || b - t > h / 2) return false;
        }
        int[] combined = Arrays.copyOf(rects, rects.length + controlRects.length);
        System.arraycopy(controlRects, 0, combined, rects.length, controlRects.length);
        state = new State(combined, alive);
        return true;
    }

    public void disable() { state = null; }

    public boolean event(int action, float x, float y, boolean eventHasHover,
                         int displayId, int eventDevice, long eventDown) {
        if (action == MotionEvent.ACTION_DOWN) {
            // A down from another device is refused while a stream is owned. Otherwise the
            // previous claim is dropped before the new down is tested.
            if (!eventHasHover || displayId != 0 || owned && eventDevice != device) return false;
            owned = false;
            State s = state;
            if (s == null) return false;
            boolean alive;
            // A throwing liveness check counts as not alive.
            try { alive = s.alive.getAsBoolean(); }
            catch (RuntimeException e) { return false; }
            if (!alive) return false;
            int[] r = s.rects;
            for (int i = 0; i < r.length; i += 4)
                if (x >= r[i] && y >= r[i + 1] && x < r[i + 2] && y < r[i + 3]) {
                    owned = true; device = eventDevice; down = eventDown; return true;
                }
            return false;
        }
        // Non-down events pass only for the owned stream. A mismatch returns false without
        // releasing ownership.
        if (!owned || displayId != 0 || eventDevice != device || eventDown != down) return false;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) owned = false;
        return true;
    }
}
