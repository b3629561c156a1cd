/*
 * Charges a package's wake-lock holding time, in milliseconds, against a rule's allowance within
 * repeating windows. The first window opens after the rule's delay, and time held before it is not
 * charged. Call holding on each lock change and exhausted before deadline, since deadline reads
 * spent as of the last accounting.
 */
package dev.local.sunwindowdemo.features.background;

final class BackgroundWakeBudget {
    final BackgroundStore.WakeLockRule rule;
    final long foregroundChange;
    private final long allowance;
    private final long period;
    private long windowStart;
    private long spent;
    private long last;
    private boolean holding;

    BackgroundWakeBudget(BackgroundStore.WakeLockRule rule, long foregroundChange, long now) {
        this.rule = rule;
        this.foregroundChange = foregroundChange;
        allowance = rule.budgetSeconds() * 1_000L;
        period = rule.periodSeconds() * 1_000L;
        windowStart = now + rule.delaySeconds() * 1_000L;
        last = now;
    }

    boolean exhausted(long now) {
        account(now);
        return spent >= allowance;
    }

    void holding(boolean active, long now) {
        account(now);
        holding = active;
    }

    /**
     * While holding, this is when the remaining allowance runs out or the window ends, whichever
     * comes first.
     */
    long deadline(long now, boolean hasLocks) {
        if (!hasLocks) return Long.MAX_VALUE;
        if (spent >= allowance) return windowStart + period;
        return holding
                ? Math.min(windowStart + period, Math.max(now, windowStart) + allowance - spent)
                : Long.MAX_VALUE;
    }

    /**
     * Example: period 60000, windowStart 0 and now 150000 move windowStart to 120000 and zero
     * spent; holding time since max(last, windowStart) is then added, capped at the allowance.
     */
    private void account(long now) {
        if (now >= windowStart + period) {
            windowStart += ((now - windowStart) / period) * period;
            spent = 0L;
        }
        if (holding) {
            spent = Math.min(allowance, spent + Math.max(0L, now - Math.max(last, windowStart)));
        }
        last = now;
    }
}
