/*
 * Decides the next step for a window being recovered and tracks its retries. eligibility maps task
 * and readiness facts to one Eligibility value. Retry counts failures within a round that begin
 * starts.
 */
package dev.local.sunwindowdemo;

final class WindowRecoveryPolicy {

    enum Eligibility {
        WAIT,
        COMPLETE,
        RELEASE_STALE,
        RESTORE,
        REJECT
    }

    static final class Retry {

        private int waits;
        private boolean readyRechecked;

        int waits() {
            return waits;
        }

        void resetWaits() {
            waits = 0;
        }

        void begin() {
            waits = 0;
            readyRechecked = false;
        }

        boolean failed() {
            // Counts the failure and returns true while at most 100 have occurred, so the 101st
            // failure returns false.
            return ++waits <= 100;
        }

        boolean needsReadinessCheck() {
            return !readyRechecked;
        }

        /**
         * Answers true at most once per round, only after waits has passed 100, and then clears
         * the count so retrying can resume.
         */
        boolean becameReady() {
            if (readyRechecked) return false;
            readyRechecked = true;
            if (waits <= 100) return false;
            resetWaits();
            return true;
        }
    }

    static Eligibility eligibility(
            boolean ready,
            boolean wantedReady,
            boolean taskExists,
            boolean sameParent,
            boolean freeform,
            boolean missingDefault
    ) {
        if (!taskExists) {
            if (wantedReady) return Eligibility.RELEASE_STALE;
            return ready ? Eligibility.COMPLETE : Eligibility.WAIT;
        }
        // A task whose parent changed, or one that is ready but no longer freeform, is released
        // when wantedReady holds and rejected otherwise.
        if (!sameParent || (ready && !freeform)) {
            return wantedReady
                    ? Eligibility.RELEASE_STALE
                    : Eligibility.REJECT;
        }
        return ready || missingDefault || wantedReady
                ? Eligibility.RESTORE : Eligibility.WAIT;
    }
}
