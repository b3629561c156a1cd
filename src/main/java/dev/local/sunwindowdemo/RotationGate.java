/*
 * Gates a rotation transition. begin opens it with a 3 s deadline, sample reports when a ready
 * topology signature has held for 64 ms, startFade then raises alpha over 150 ms, and clear closes
 * it. Each begin and clear bumps generation, so a value returned by an earlier startFade no longer
 * matches generation().
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

final class RotationGate {
    private boolean active, fading;
    private int generation;
    private long deadline, stableSince, fadeSince;
    private Object signature;

    boolean active() { return active; }
    boolean fading() { return fading; }
    int generation() { return generation; }

    void begin(long now) {
        generation++;
        active = true;
        fading = false;
        deadline = now + 3_000;
        stableSince = -1;
        signature = null;
    }

    /** Pushes the deadline out and restarts stability sampling. */
    void defer(long now) {
        deadline = now + 3_000;
        stableSince = -1;
        signature = null;
    }

    boolean expired(long now) { return active && now >= deadline; }

    boolean sample(long now, boolean ready, Object topologySignature) {
        if (!active || fading) return false;
        if (!ready) {
            stableSince = -1;
            signature = null;
            return false;
        }
        // Example: after begin at 0, ready samples with one unchanged signature at 10, 50 and 80
        // return false, false and true, since 80 - 10 >= 64.
        if (!Objects.equals(signature, topologySignature)) {
            signature = topologySignature;
            stableSince = now;
            return false;
        }
        return stableSince >= 0 && now - stableSince >= 64;
    }

    int startFade(long now) {
        fading = true;
        fadeSince = now;
        return generation;
    }

    /**
     * Inactive gives full opacity and active but not fading gives zero; fading reaches 0.5 at 75
     * ms and stops at 1.
     */
    float alpha(long now) {
        if (!active) return 1f;
        if (!fading) return 0f;
        return Math.max(0f, Math.min(1f, (now - fadeSince) / 150f));
    }

    void clear() {
        generation++;
        active = false;
        fading = false;
        signature = null;
    }
}
