/*
 * Tracks one resize gesture by id and keeps the placement from before it, so a cancel can restore
 * it. Gesture ids at or below the blockedThrough mark are refused, and so is every id while
 * navigation is in progress.
 */
package dev.local.sunwindowdemo;

final class ResizeNavigation {
    private long gesture;
    private long blockedThrough;
    private boolean navigating;
    private Geometry.Placement before;

    /**
     * Example: with blockedThrough 7 and gesture 9, ids 7 and 8 are refused and 9 or 10 are
     * accepted.
     */
    boolean accepts(long id) { return !navigating && id > blockedThrough && id >= gesture; }
    boolean navigating() { return navigating; }
    Geometry.Placement before() { return before; }

    void track(long id, Geometry.Placement placement) {
        // Repeated calls for the same gesture keep the first placement.
        if (id == gesture) return;
        gesture = id;
        before = placement;
    }

    Geometry.Placement cancel(long id) {
        blockedThrough = Math.max(blockedThrough, id);
        if (id != gesture) return null;
        var restored = before;
        complete();
        return restored;
    }

    void complete() {
        blockedThrough = Math.max(blockedThrough, gesture);
        gesture = 0;
        before = null;
    }

    Geometry.Placement start() {
        navigating = true;
        return cancel(gesture);
    }

    /**
     * Blocks every id up to now, so gestures numbered before navigation ended are refused.
     */
    void finish(long now) {
        navigating = false;
        blockedThrough = Math.max(blockedThrough, now);
    }
}
