/*
 * Keeps a latched flag from whether a point lies within a circle centred on a rectangle, and eases
 * a phase towards 1 while latched or 0 otherwise over 120 ms. progress applies smoothstep, and the
 * static factors turn it into scale and alpha.
 */
package dev.local.sunwindowdemo;

/**
 * Latches onto a circular target and eases a phase towards the latch state.
 */
final class MiniMagnet {
    private boolean latched;
    private float phase;

    /** A latched magnet keeps a wider capture radius than an unlatched one. */
    void target(int left, int top, int right, int bottom, float x, float y) {
        latched = contains(left, top, right, bottom, x, y,
                latched ? 2f : 1.5f);
    }

    boolean latched() { return latched; }
    boolean animating() { return phase != (latched ? 1f : 0f); }

    void advance(long nanos) {
        // Negative elapsed time counts as zero; 60 ms moves the phase by 0.5.
        float step = Math.max(0L, nanos) / DURATION_NANOS;
        phase = latched
                ? Math.min(1f, phase + step)
                : Math.max(0f, phase - step);
    }

    /**
     * Smoothstep: phase 0.25 gives 0.15625, phase 0.5 gives 0.5.
     */
    float progress() { return phase * phase * (3f - 2f * phase); }

    void reset() {
        latched = false;
        phase = 0f;
    }

    static float scaleFactor(float progress) {
        // Progress 1 gives scale 0.35 and alpha 0.25; non-finite progress counts as 0.
        return 1f - clamp(progress) * .65f;
    }

    static float alphaFactor(float progress) {
        return 1f - clamp(progress) * .75f;
    }

    private static float clamp(float value) {
        return Float.isFinite(value)
                ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    static boolean contains(int left, int top, int right, int bottom,
            float x, float y, float multiplier) {
        if (right <= left || bottom <= top || !Float.isFinite(x)
                || !Float.isFinite(y)) {
            return false;
        }
        // Radius is half the shorter side times the multiplier, e.g. a 100 by 60 box at 1.5 gives
        // 45.
        float radius = Math.min(right - left, bottom - top) * .5f * multiplier;
        float dx = x - (left + (right - left) / 2f);
        float dy = y - (top + (bottom - top) / 2f);
        return dx * dx + dy * dy <= radius * radius;
    }

    private static final float DURATION_NANOS = 120_000_000f;
}
