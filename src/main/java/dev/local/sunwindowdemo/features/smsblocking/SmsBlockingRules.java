/*
 * Decides whether an incoming SMS is blocked and normalizes the rules it is given. decide applies
 * one SIM's rules in a fixed order: reject-all, then sender patterns, then body keywords. stranger
 * may then turn a still-allowed Decision into a "stranger" block. Patterns and keywords go through
 * the same normalizers that SmsBlockingStore uses when saving, so stored and matched forms agree.
 * During matching, invalid entries normalize to "" and are skipped instead of throwing.
 */
package dev.local.sunwindowdemo.features.smsblocking;

import dev.local.sunwindowdemo.features.callblocking.CallBlockingRules;

import java.util.Locale;
import java.util.regex.Pattern;

public final class SmsBlockingRules {
    /**
     * Each word is matched as a substring after both sides are upper-cased with Locale.ROOT. Words
     * without letter case are unchanged by that step.
     */
    private static final String[] VERIFICATION_WORDS = {
            "验证码", "校验码", "动态码", "确认码", "激活码",
            "verification code", "verify code", "security code",
            "one-time", "one time", "otp", "passcode"
    };
    /**
     * find() accepts any 4 to 8 digit run inside the body, so a 10-digit number also matches
     * because it contains such a run.
     */
    private static final Pattern VERIFICATION_CODE = Pattern.compile(
            "[0-9]{4,8}"
    );

    /**
     * reason is "", "all_sms", "pattern", "keyword" or "stranger". matchedPattern holds the
     * normalized pattern or keyword that caused the block, and is "" otherwise.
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

    private SmsBlockingRules() {
    }

    public static Decision decide(
            boolean globalEnabled,
            int slotIndex,
            boolean simRejectAll,
            String[] simPatterns,
            String[] simKeywords,
            boolean sim2FollowSim1,
            boolean sim2RejectAll,
            String[] sim2Patterns,
            String[] sim2Keywords,
            String sender,
            String body
    ) {
        // When the feature is off or the slot is outside 0..1, the message is always allowed.
        if (!globalEnabled || slotIndex < 0 || slotIndex > 1) {
            return new Decision(false, "", "");
        }
        // Slot 0 always uses SIM 1 rules. Slot 1 uses them only when sim2FollowSim1 is true.
        // Example: slot 1, follow true, simRejectAll true and sim2RejectAll false gives blocked
        // with "all_sms".
        boolean followSim1 = slotIndex == 0 || sim2FollowSim1;
        if (followSim1 ? simRejectAll : sim2RejectAll) {
            return new Decision(true, "all_sms", "");
        }
        String[] activePatterns = followSim1 ? simPatterns : sim2Patterns;
        // A null array means there are no rules of that kind. The first matching pattern wins, so
        // list order decides which pattern matchedPattern reports.
        if (activePatterns != null) {
            for (String pattern : activePatterns) {
                if (matches(pattern, sender)) {
                    return new Decision(true, "pattern", normalizedPattern(pattern));
                }
            }
        }
        String[] activeKeywords = followSim1 ? simKeywords : sim2Keywords;
        // Keywords are tried only after no pattern matched. A null or empty body never matches a
        // keyword.
        if (activeKeywords != null && body != null && !body.isEmpty()) {
            for (String keyword : activeKeywords) {
                if (containsKeyword(body, keyword)) {
                    return new Decision(true, "keyword", normalizedKeyword(keyword));
                }
            }
        }
        return new Decision(false, "", "");
    }

    /**
     * This overload passes verificationBodyComplete as true, so the verification exemption depends
     * only on verificationLike.
     */
    public static Decision stranger(
            Decision current,
            boolean rejectStrangers,
            boolean readyToDecide,
            boolean knownSender,
            boolean allowVerification,
            boolean verificationLike,
            String sender
    ) {
        return stranger(
                current,
                rejectStrangers,
                readyToDecide,
                knownSender,
                allowVerification,
                verificationLike,
                true,
                sender
        );
    }

    public static Decision stranger(
            Decision current,
            boolean rejectStrangers,
            boolean readyToDecide,
            boolean knownSender,
            boolean allowVerification,
            boolean verificationLike,
            boolean verificationBodyComplete,
            String sender
    ) {
        // Only an allowed decision can become a stranger block. A decision that is already
        // blocked, the option being off, not being ready, or a known sender all return current
        // unchanged.
        if (current.blocked || !rejectStrangers || !readyToDecide || knownSender) {
            return current;
        }
        // Senders that normalize to "" are never stranger-blocked: null, over 64 chars after
        // compaction, or an ID longer than 32 alphanumerics.
        if (normalizeSender(sender).isEmpty()) {
            return current;
        }
        // With the exemption on, an incomplete body is let through. A complete body passes only if
        // it looks like a verification message. Example: allowVerification true, complete true,
        // verificationLike false gives a "stranger" block.
        if (allowVerification && (!verificationBodyComplete || verificationLike)) {
            return current;
        }
        return new Decision(true, "stranger", "");
    }

    public static String normalizeSender(String sender) {
        if (sender == null) {
            return "";
        }
        // Whitespace, ASCII and full-width parentheses, and hyphens are removed before the length
        // check, so "(010) 1234-5678" becomes "01012345678".
        String compact = sender.replaceAll("[\\s()（）\\-]", "");
        if (compact.isEmpty() || compact.length() > 64) {
            return "";
        }
        // The phone form is preferred. If normalizeNumber gives "", the sender is treated as an
        // alphanumeric ID: it is upper-cased and every other character is dropped.
        String phone = CallBlockingRules.normalizeNumber(compact);
        if (!phone.isEmpty()) {
            return phone;
        }
        String alphanumeric = compact.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
        return alphanumeric.length() <= 32 ? alphanumeric : "";
    }

    public static String normalizePattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("请输入号码或发送方规则");
        }
        // Separators are stripped as in normalizeSender, then runs of '*' collapse into one, e.g.
        // "1**23" becomes "1*23". Letters are upper-cased so they compare with upper-cased sender
        // IDs.
        String compact = pattern.replaceAll("[\\s()（）\\-]", "")
                .replaceAll("\\*+", "*")
                .toUpperCase(Locale.ROOT);
        // After compaction a valid pattern has 1 to 64 characters of digits, A-Z and '*', with at
        // most one leading '+'.
        if (compact.isEmpty() || compact.length() > 64
                || !compact.matches("\\+?[0-9A-Z*]+")) {
            throw new IllegalArgumentException("只支持数字、字母、开头的 + 和通配符 *");
        }
        // Patterns lose a leading +86 or 0086. matches strips the same prefix from numeric
        // senders, so both sides are compared in the same form.
        return localNumber(compact);
    }

    public static boolean matches(String pattern, String sender) {
        String normalizedPattern = normalizedPattern(pattern);
        String normalizedSender = normalizeSender(sender);
        if (normalizedPattern.isEmpty() || normalizedSender.isEmpty()) {
            return false;
        }
        // Only purely numeric senders, with an optional '+', get the prefix strip. Alphanumeric
        // IDs are compared as they are.
        if (normalizedSender.matches("\\+?[0-9]+")) {
            normalizedSender = localNumber(normalizedSender);
        }
        // This is a glob match with backtracking to the last '*'. starPattern remembers where that
        // star is, and starSender remembers where it began consuming. Trace "1*9" against "1239":
        // '1' matches, the star is recorded, then '9' fails against '2' and against '3', so the
        // star absorbs both. '9' then matches and the result is true.
        int patternIndex = 0;
        int senderIndex = 0;
        int starPattern = -1;
        int starSender = 0;
        while (senderIndex < normalizedSender.length()) {
            if (patternIndex < normalizedPattern.length()
                    && normalizedPattern.charAt(patternIndex) == normalizedSender.charAt(senderIndex)) {
                patternIndex++;
                senderIndex++;
            } else if (patternIndex < normalizedPattern.length()
                    && normalizedPattern.charAt(patternIndex) == '*') {
                starPattern = patternIndex++;
                starSender = senderIndex;
            } else if (starPattern >= 0) {
                patternIndex = starPattern + 1;
                senderIndex = ++starSender;
            } else {
                return false;
            }
        }
        // Trailing stars match the empty string, so "138*" matches "138".
        while (patternIndex < normalizedPattern.length()
                && normalizedPattern.charAt(patternIndex) == '*') {
            patternIndex++;
        }
        // The whole pattern must be consumed and there is no implicit prefix match, so "138" does
        // not match "13800".
        return patternIndex == normalizedPattern.length();
    }

    public static String normalizeKeyword(String keyword) {
        if (keyword == null) {
            throw new IllegalArgumentException("请输入关键词");
        }
        // Control characters are removed, then the ends are trimmed. Inner spaces stay and count
        // toward the 40-character limit.
        String compact = keyword.replaceAll("\\p{Cntrl}", "").trim();
        if (compact.isEmpty() || compact.length() > 40) {
            throw new IllegalArgumentException("关键词需为 1-40 个字符");
        }
        return compact;
    }

    public static boolean containsKeyword(String body, String keyword) {
        String normalized = normalizedKeyword(keyword);
        // Matching is a case-insensitive substring test. A keyword that fails normalization never
        // matches.
        return !normalized.isEmpty()
                && body != null
                && body.toUpperCase(Locale.ROOT).contains(normalized.toUpperCase(Locale.ROOT));
    }

    public static boolean looksLikeVerification(String body) {
        if (body == null || body.isEmpty()) {
            return false;
        }
        String normalized = body.toUpperCase(Locale.ROOT);
        boolean word = false;
        for (String value : VERIFICATION_WORDS) {
            if (normalized.contains(value.toUpperCase(Locale.ROOT))) {
                word = true;
                break;
            }
        }
        // Both a verification word and a digit run are required. The digit search runs on the
        // original body.
        return word && VERIFICATION_CODE.matcher(body).find();
    }

    private static String normalizedPattern(String pattern) {
        try {
            return normalizePattern(pattern);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static String normalizedKeyword(String keyword) {
        try {
            return normalizeKeyword(keyword);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Only a leading prefix is removed. Any other value is returned as it is.
     */
    private static String localNumber(String value) {
        if (value.startsWith("+86")) {
            return value.substring(3);
        }
        if (value.startsWith("0086")) {
            return value.substring(4);
        }
        return value;
    }
}
