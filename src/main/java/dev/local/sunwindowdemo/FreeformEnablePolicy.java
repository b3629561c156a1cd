/*
 * Decides whether freeform windowing may be turned on from a setting value and a backend
 * capability snapshot, and returns the first blocking reason in a fixed priority order. A separate
 * predicate checks whether a status event answers a pending request in time.
 */
package dev.local.sunwindowdemo;

import android.os.Process;

public final class FreeformEnablePolicy {

    public enum Decision { ALLOWED, SETTING_REQUIRED, SETTING_UNKNOWN, BACKEND_UNKNOWN,
        PREFLIGHT_FAILED, RUNTIME_UNAVAILABLE, OWNERSHIP_CONFLICT }

    public record Capability(boolean known, boolean multiWindow, boolean freeform,
                             boolean preflightReady, boolean ownershipConflict) {}

    private FreeformEnablePolicy() {}

    /**
     * The checks run in order, so a missing or wrong setting is reported before anything about the
     * backend, and an ownership conflict outranks an unknown or unready backend. For example,
     * setting 1 with known=false and ownershipConflict=true yields OWNERSHIP_CONFLICT.
     */
    public static Decision evaluate(Integer freeformSetting, Capability capability) {
        if (freeformSetting == null) return Decision.SETTING_UNKNOWN;
        if (freeformSetting != 1) return Decision.SETTING_REQUIRED;
        if (capability == null) return Decision.BACKEND_UNKNOWN;
        if (capability.ownershipConflict()) return Decision.OWNERSHIP_CONFLICT;
        if (!capability.known()) return Decision.BACKEND_UNKNOWN;
        if (!capability.preflightReady()) return Decision.PREFLIGHT_FAILED;
        if (!capability.multiWindow() || !capability.freeform()) {
            return Decision.RUNTIME_UNAVAILABLE;
        }
        return Decision.ALLOWED;
    }

    public static boolean matchesStatus(int senderUid, int protocol, String type,
                                        String expectedRequest, String eventRequest,
                                        long requestedAt, long now, long timeout) {
        // The sender and protocol values must match exactly, and the expected request id must be
        // non-null and equal the event's. The current time must fall in [requestedAt, requestedAt
        // + timeout], so a clock that went backwards fails the match.
        return senderUid == Process.SYSTEM_UID
                && protocol == Wire.PROTOCOL
                && "STATUS".equals(type)
                && expectedRequest != null
                && expectedRequest.equals(eventRequest)
                && now >= requestedAt
                && now - requestedAt <= timeout;
    }
}
