/*
 * Debounces sampled navigation bar colors and fades between them. offer feeds in new samples, and
 * value, called with a clock, returns the color to draw while it advances the fade. Callers keep
 * calling value while isRunning is true.
 */
package dev.local.sunwindowdemo.features.navbar;

final class NavbarColorTransition {
    private static final long STABLE_MS = 150L;
    private static final long BLEND_MS = 180L;

    private int current; private int from; private int target;
    private int candidate; private long candidateSince; private boolean pending;
    private long blendSince; private boolean blending;

    NavbarColorTransition(int initial) { current = from = target = candidate = initial; }

    void offer(int sampled, long now) {
        // Advancing first keeps current accurate before the candidate changes.
        value(now);
        if (sampled == target) { pending = false; return; }
        // Repeating the same candidate keeps its timer running; a different color restarts it.
        if (!pending || candidate != sampled) { candidate = sampled; candidateSince = now; pending = true; }
    }

    int value(long now) {
        if (blending) {
            // Smoothstep easing, applied to each ARGB channel separately
            float t = Math.max(0f, Math.min(1f, (now - blendSince) / (float) BLEND_MS));
            float eased = t * t * (3f - 2f * t);
            int result = 0;
            for (int shift = 0; shift <= 24; shift += 8) {
                // The >>> shift avoids sign extension on alpha. At eased 0.5, a channel going from
                // 0x00 to 0xFF gives 128.
                int a = from >>> shift & 0xFF, b = target >>> shift & 0xFF;
                result |= Math.round(a + (b - a) * eased) << shift;
            }
            current = result;
            blending = t < 1f;
        }
        // A new color must stay unchanged for STABLE_MS before the blend toward it starts
        if (pending && now - candidateSince >= STABLE_MS) {
            // Starting from current lets a new target that arrives mid-blend continue without a
            // jump.
            from = current; target = candidate; blendSince = now;
            pending = false; blending = from != target;
        }
        return current;
    }

    boolean isRunning() { return pending || blending; }
}
