/*
 * Pure helpers for how far an edge swipe must travel inward before back arms, with hysteresis once
 * it is armed.
 */
package dev.local.sunwindowdemo;

final class BackSwipe {
    /**
     * Landscape uses 28% of the width and any other shape uses 50%. For example, 2400x1080 gives
     * 672 and 1080x2400 gives 540.
     */
    static float threshold(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("display");
        return width * (width > height ? 0.28F : 0.50F);
    }

    /**
     * Once armed, the swipe stays armed down to threshold minus clearance, never below 1. With
     * threshold 540 and clearance 40 it arms at 540 and disarms below 500. Non-finite input, a
     * threshold of zero or less, or negative clearance gives false.
     */
    static boolean armed(
            float inward, float threshold, boolean wasArmed, float clearance) {
        if (!Float.isFinite(inward) || !Float.isFinite(threshold)
                || threshold <= 0 || !Float.isFinite(clearance) || clearance < 0) {
            return false;
        }
        return inward >= (wasArmed
                ? Math.max(1, threshold - clearance) : threshold);
    }
}
