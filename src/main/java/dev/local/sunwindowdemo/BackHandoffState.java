/*
 * Per-gesture state machine that decides when a back handoff may be committed. Callers step it
 * through check, nativeState, then idle or idleTimeout, commit, and completed, and each step
 * returns IGNORE unless the phase matches. Whenever the gesture is no longer active or its
 * revision differs, the step cancels and reports ABORT once. Methods are synchronized so callbacks
 * on different threads see one phase.
 */
package dev.local.sunwindowdemo;

final class BackHandoffState {
    /**
     * check allows attempts 0 through 39, and attempt 40 aborts.
     */
    static final int NATIVE_ATTEMPTS = 40;
    static final int NATIVE_RETRY_MS = 40;
    static final int IDLE_TIMEOUT_MS = 650;

    enum Action { IGNORE, ABORT, CHECK_NATIVE, WAIT_NATIVE, WAIT_IDLE, COMMIT }

    private enum Phase { WAIT_NATIVE, CHECKING, WAIT_IDLE, READY, SENDING, FINISHED, CANCELLED }

    /**
     * Gesture revision this handoff was created for. A different active revision means a newer
     * gesture replaced it.
     */
    private final int revision;
    private Phase phase = Phase.WAIT_NATIVE;

    BackHandoffState(int revision) {
        this.revision = revision;
    }

    private boolean valid(boolean activeGesture, int activeRevision) {
        return activeGesture && revision == activeRevision;
    }

    /**
     * Example: in WAIT_NATIVE with a valid gesture and attempt 3, the phase moves to CHECKING and
     * the result is CHECK_NATIVE. With attempt 40 the result is ABORT the first time and IGNORE
     * after that.
     */
    synchronized Action check(
            boolean activeGesture, int activeRevision, int attempt) {
        if (phase != Phase.WAIT_NATIVE) return Action.IGNORE;
        if (!valid(activeGesture, activeRevision) || attempt >= NATIVE_ATTEMPTS) {
            return cancel() ? Action.ABORT : Action.IGNORE;
        }
        phase = Phase.CHECKING;
        return Action.CHECK_NATIVE;
    }

    synchronized Action nativeState(
            boolean nativeRunning,
            boolean hasNativeController,
            boolean activeGesture,
            int activeRevision) {
        if (phase != Phase.CHECKING) return Action.IGNORE;
        if (!valid(activeGesture, activeRevision)) {
            return cancel() ? Action.ABORT : Action.IGNORE;
        }
        // A still-running native gesture sends the phase back to WAIT_NATIVE for another check.
        // Otherwise a native controller means waiting for idle, and no controller means committing
        // at once.
        if (nativeRunning) {
            phase = Phase.WAIT_NATIVE;
            return Action.WAIT_NATIVE;
        }
        phase = hasNativeController ? Phase.WAIT_IDLE : Phase.READY;
        return hasNativeController ? Action.WAIT_IDLE : Action.COMMIT;
    }

    synchronized Action idle(boolean activeGesture, int activeRevision) {
        if (phase != Phase.WAIT_IDLE) return Action.IGNORE;
        if (!valid(activeGesture, activeRevision)) {
            return cancel() ? Action.ABORT : Action.IGNORE;
        }
        phase = Phase.READY;
        return Action.COMMIT;
    }

    synchronized Action idleTimeout() {
        // Aborts only while still waiting for idle, so a timeout that fires after idle has moved
        // on does nothing.
        return phase == Phase.WAIT_IDLE && cancel() ? Action.ABORT : Action.IGNORE;
    }

    /**
     * Moves READY to SENDING, so only one caller can get COMMIT here. completed then makes the
     * state final.
     */
    synchronized Action commit(boolean activeGesture, int activeRevision) {
        if (phase != Phase.READY) return Action.IGNORE;
        if (!valid(activeGesture, activeRevision)) {
            return cancel() ? Action.ABORT : Action.IGNORE;
        }
        phase = Phase.SENDING;
        return Action.COMMIT;
    }

    synchronized void completed() {
        if (phase == Phase.SENDING) phase = Phase.FINISHED;
    }

    /**
     * Returns true only for the first cancel from a non-final phase, which keeps ABORT from being
     * reported twice. A finished handoff cannot be cancelled.
     */
    synchronized boolean cancel() {
        if (phase == Phase.CANCELLED || phase == Phase.FINISHED) return false;
        phase = Phase.CANCELLED;
        return true;
    }
}
