/*
 * Turns ambient lux samples into a debounced dark flag with hysteresis: readings at or below
 * darkLux target dark, readings at or above brightLux target bright, and readings in between
 * target the current flag. A switch applies once its target has held for the delay, on a later
 * sample or when the caller runs tick() at deadline().
 */
package dev.local.sunwindowdemo.features.darkaod;

public final class DarkAodPolicy {
    public static final long DARK_DELAY_MS = 10_000L;
    public static final long BRIGHT_DELAY_MS = 2_000L;

    private boolean enabled;
    private float darkLux = 1f;
    private float brightLux = 5f;
    private boolean dark;
    private boolean pendingDark;
    private long deadline = -1L;

    public void configure(boolean enabled, float darkLux, float brightLux) {
        boolean valid = Float.isFinite(darkLux) && Float.isFinite(brightLux)
                && darkLux >= 0f && darkLux <= 5f
                && brightLux >= 5f
                && brightLux >= darkLux + 3f;
        boolean nextEnabled = enabled && valid;
        // An unchanged config keeps the reading in progress; an invalid one disables the policy
        // and keeps the previous thresholds.
        if (this.enabled == nextEnabled && this.darkLux == darkLux
                && this.brightLux == brightLux) return;
        this.enabled = nextEnabled;
        if (valid) {
            this.darkLux = darkLux;
            this.brightLux = brightLux;
        }
        reset();
    }

    public void sample(float lux, long now) {
        if (!enabled || !Float.isFinite(lux) || lux < 0f || now < 0L) {
            reset();
            return;
        }
        boolean target = dark;
        if (lux <= darkLux) target = true;
        else if (lux >= brightLux) target = false;
        // Example with darkLux 1: 0.5 lux at t=0 sets the deadline to 10000, and another 0.5 at
        // t=10000 switches to dark; a 3 lux sample in between cancels the pending switch.
        if (target == dark) {
            deadline = -1L;
            return;
        }
        // The deadline stays put while the same target repeats, so the delay counts from the first
        // crossing.
        if (deadline < 0L || pendingDark != target) {
            pendingDark = target;
            deadline = now + (target ? DARK_DELAY_MS : BRIGHT_DELAY_MS);
        }
        tick(now);
    }

    public void tick(long now) {
        if (enabled && deadline >= 0L && now >= deadline) {
            dark = pendingDark;
            deadline = -1L;
        }
    }

    public long deadline() { return deadline; }
    /**
     * Dark is reported only while enabled.
     */
    public boolean isDark() { return enabled && dark; }

    public void reset() {
        dark = false;
        deadline = -1L;
        pendingDark = false;
    }
}
