/*
 * Follows one edge swipe from begin until up, cancel or a disqualifying event, returning a Step
 * per event that says whether to keep following, whether to try admitting on release, how arming
 * changed and which hint stage applies. Direction comes from which half of the width the swipe
 * began in, and arming is delegated to BackSwipe with the previous armed state and a
 * density-scaled value.
 */
package dev.local.sunwindowdemo;

import android.view.MotionEvent;

/**
 * Tracks one physical edge swipe and an explicit finger-down lifetime.
 */
final class LongBackGesture {
    private float startX;
    private boolean left;
    private float threshold;
    private float density;
    private boolean armed;
    private long down;
    private int revision;
    private boolean tracking;
    private int hintStage;

    /** Starts only a live, single-pointer finger swipe on the default display. */
    static boolean mayStart(boolean live, int pointers, boolean finger,
            int display) {
        return live && pointers == 1 && finger && display == 0;
    }

    /**
     * Resets all per-gesture state; e.g. x=100 on width 1080 makes a left-edge swipe, so inward
     * distance is x minus 100.
     */
    void begin(float x, long downTime, int width, int height, float density,
            int revision) {
        startX = x;
        left = x < width / 2f;
        threshold = BackSwipe.threshold(width, height);
        this.density = density;
        down = downTime;
        this.revision = revision;
        armed = false;
        tracking = true;
        hintStage = 0;
    }

    long down() { return down; }
    int revision() { return revision; }

    Step event(int type, float x, long downTime, int pointers, boolean live) {
        if (!tracking) return new Step(false, false, 0, -1);
        // A changed down time, cancel, extra pointer or dead state ends tracking with hint 0.
        if (!live || down != downTime || type == MotionEvent.ACTION_CANCEL
                || pointers != 1 || type == MotionEvent.ACTION_POINTER_DOWN) {
            tracking = false;
            return new Step(false, false, 0, 0);
        }
        float inward = left ? x - startX : startX - x;
        boolean nextArmed = BackSwipe.armed(inward, threshold, armed,
                12f * density);
        int armChange = nextArmed == armed ? 0 : nextArmed ? 1 : -1;
        armed = nextArmed;
        if (type == MotionEvent.ACTION_UP) {
            tracking = false;
            return new Step(false, armed, armChange, 0);
        }
        // Move events give 2 when armed, 1 past 35% of threshold, else 0; other events give -1.
        // E.g. threshold 200, inward 80 and unarmed gives 1.
        int hint = type == MotionEvent.ACTION_MOVE
                ? (armed ? 2 : inward > threshold * .35f ? 1 : 0) : -1;
        return new Step(true, false, armChange, hint);
    }

    /**
     * Returns true only on a stage change, so callers react once per stage.
     */
    boolean hintChanged(int next) {
        if (hintStage == next) return false;
        hintStage = next;
        return true;
    }

    record Step(boolean retain, boolean tryAdmit, int armChange, int hint) {
    }
}
