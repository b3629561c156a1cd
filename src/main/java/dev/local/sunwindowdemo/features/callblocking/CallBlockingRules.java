/*
 * Decides whether an incoming call is blocked and normalizes the rules and numbers it is given.
 * decide applies one SIM's rules in a fixed order: reject-all, then number patterns. stranger may
 * then turn a still-allowed Decision into a "stranger" block, unless the number is a repeat call
 * that the user lets through. Pattern normalization and glob matching are those of
 * SmsBlockingRules, limited to digits, a leading '+' and '*'.
 */
package dev.local.sunwindowdemo.features.callblocking;

import dev.local.sunwindowdemo.features.smsblocking.SmsBlockingRules;

import java.util.HashMap;

public final class CallBlockingRules {
    /**
     * A call from the same number on the same subscription within this window counts as a repeat.
     */
    private static final long REPEAT_WINDOW_MS = 3 * 60_000L;

    /**
     * reason is "", "all_calls", "pattern" or "stranger". matchedPattern holds the normalized
     * pattern that caused the block, and is "" otherwise.
     */
    public static final class Decision {
        public final boolean blocked;
        public final String reason;
        public final String matchedPattern;

        private Decision(boolean blocked, String reason, String matchedPattern) {
            this.blocked = blocked;
            this.reason = reason;
            this.matchedPattern = matchedPattern;
        }
    }

    /**
     * Remembers when each number last called on each subscription, keyed by elapsed time. The
     * caller serializes calls to observe.
     */
    public static final class Repeats {
        private final HashMap<String, Long> seen = new HashMap<>();

        public boolean observe(int subscriptionId, String number, long elapsedNow) {
            // Entries older than the window are dropped first, so a surviving entry for this
            // number means it called within the last three minutes.
            seen.values().removeIf(time -> elapsedNow - time > REPEAT_WINDOW_MS);
            return seen.put(subscriptionId + ":" + number, elapsedNow) != null;
        }
    }

    private CallBlockingRules() {
    }

    public static Decision decide(
            boolean globalEnabled,
            int slotIndex,
            boolean simRejectAll,
            String[] simPatterns,
            boolean sim2FollowSim1,
            boolean sim2RejectAll,
            String[] sim2Patterns,
            String number
    ) {
        if (!globalEnabled || slotIndex < 0 || slotIndex > 1) {
            return new Decision(false, "", "");
        }
        // Slot 0 always uses SIM 1 rules. Slot 1 uses them only when sim2FollowSim1 is true.
        boolean followSim1 = slotIndex == 0 || sim2FollowSim1;
        if (followSim1 ? simRejectAll : sim2RejectAll) {
            return new Decision(true, "all_calls", "");
        }
        String[] activePatterns = followSim1 ? simPatterns : sim2Patterns;
        if (activePatterns != null) {
            for (String pattern : activePatterns) {
                if (SmsBlockingRules.matches(pattern, number)) {
                    return new Decision(true, "pattern", SmsBlockingRules.normalizePattern(pattern));
                }
            }
        }
        return new Decision(false, "", "");
    }

    public static Decision stranger(
            Decision current,
            boolean rejectStrangers,
            boolean readyToDecide,
            boolean knownNumber,
            boolean allowRepeat,
            boolean repeated,
            String number
    ) {
        if (current.blocked || !rejectStrangers || !readyToDecide || knownNumber) {
            return current;
        }
        // Hidden or unreadable numbers normalize to "" and, as with SMS senders, are never
        // stranger-blocked.
        if (normalizeNumber(number).isEmpty()) {
            return current;
        }
        if (allowRepeat && repeated) {
            return current;
        }
        return new Decision(true, "stranger", "");
    }

    /**
     * Never throws. Separators are removed, so "+86 138-0000 0000" becomes "+8613800000000";
     * anything else than digits with an optional leading '+' gives "".
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        String compact = number.replaceAll("[\\s()（）\\-]", "");
        return compact.matches("\\+?[0-9]+") ? compact : "";
    }

    public static String normalizePattern(String pattern) {
        String value;
        try {
            value = SmsBlockingRules.normalizePattern(pattern);
        } catch (IllegalArgumentException invalid) {
            value = "";
        }
        // The SMS form also allows letters, which a call number never has.
        if (!value.matches("\\+?[0-9*]+")) {
            throw new IllegalArgumentException("只支持数字、开头的 + 和通配符 *");
        }
        return value;
    }
}
