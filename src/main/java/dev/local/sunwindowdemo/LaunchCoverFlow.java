/*
 * Times how long a launch cover stays up. ready reports true once the content has stayed drawn
 * with no change for QUIET_MS, or once TIMEOUT_MS has passed since the start. Time spent hidden is
 * added to every timestamp on reshow, so hidden intervals count toward neither window. finish
 * stops tracking and drops the target.
 */
package dev.local.sunwindowdemo;

final class LaunchCoverFlow {
    static final long QUIET_MS = 80L;
    static final long TIMEOUT_MS = 5_000L;
    private long began;
    private long changed;
    private long readyAt = -1L;
    private long hiddenAt = -1L;
    private boolean finished;
    private Object target;

    LaunchCoverFlow(long now) {
        began = now;
        changed = now;
    }

    boolean active() { return !finished; }

    boolean continuing(long now) { return !finished && !timedOut(now); }

    void changed(long now) {
        if (finished) return;
        // While hidden, a change is dated to the moment of hiding, so the shift applied on reshow
        // moves it forward with the others.
        changed = hiddenAt < 0L ? now : hiddenAt;
        readyAt = -1L;
    }

    void target(Object overlay, long now) {
        if (overlay == null || target == overlay) return;
        target = overlay;
        changed(now);
    }

    void visibility(boolean shown, long now) {
        if (!shown) {
            if (hiddenAt < 0L) hiddenAt = now;
            return;
        }
        if (hiddenAt < 0L) return;
        long delta = Math.max(0L, now - hiddenAt);
        began += delta;
        changed += delta;
        if (readyAt >= 0L) readyAt += delta;
        hiddenAt = -1L;
    }

    boolean ready(boolean drawn, long now) {
        if (finished) return drawn;
        if (!drawn) {
            readyAt = -1L;
            return false;
        }
        if (readyAt < 0L) readyAt = now;
        // Quiet time counts from the later of the last change and the first drawn frame. For
        // example, changed at 100 and drawn from 150 becomes ready at 230.
        return now - began >= TIMEOUT_MS
                || now - Math.max(changed, readyAt) >= QUIET_MS;
    }

    boolean timedOut(long now) {
        return !finished && now - began >= TIMEOUT_MS;
    }

    void finish() {
        finished = true;
        target = null;
    }
}
