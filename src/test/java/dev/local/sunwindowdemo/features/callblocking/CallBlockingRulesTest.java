package dev.local.sunwindowdemo.features.callblocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallBlockingRulesTest {
    private static CallBlockingRules.Decision allowed(String number) {
        return CallBlockingRules.decide(true, 0, false, null, false, false, null, number);
    }

    @Test
    public void normalizePatternRejectsLetters() {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> CallBlockingRules.normalizePattern("138abc"));
        assertEquals("只支持数字、开头的 + 和通配符 *", error.getMessage());
        assertEquals("138*5", CallBlockingRules.normalizePattern("+86 138**-5"));
    }

    @Test
    public void patternMatchesTheCallerOnTheFollowedSim() {
        CallBlockingRules.Decision d = CallBlockingRules.decide(true, 1, false,
                new String[]{"170*"}, true, false, new String[0], "+86 170 1234 5678");
        assertTrue(d.blocked);
        assertEquals("pattern", d.reason);
        assertEquals("170*", d.matchedPattern);
        assertFalse(CallBlockingRules.decide(true, 1, false,
                new String[]{"170*"}, false, false, new String[0], "17012345678").blocked);
    }

    @Test
    public void strangerIsBlockedUnlessKnownOrHidden() {
        assertEquals("stranger", CallBlockingRules.stranger(allowed("13900000000"),
                true, true, false, false, false, "13900000000").reason);
        assertFalse(CallBlockingRules.stranger(allowed("13900000000"),
                true, true, true, false, false, "13900000000").blocked);
        assertFalse(CallBlockingRules.stranger(allowed(""), true, true, false, false, false, "").blocked);
    }

    @Test
    public void repeatCallWithinThreeMinutesIsLetThrough() {
        CallBlockingRules.Repeats repeats = new CallBlockingRules.Repeats();
        assertFalse(repeats.observe(1, "13900000000", 1_000L));
        boolean repeated = repeats.observe(1, "13900000000", 180_000L);
        assertTrue(repeated);
        assertFalse(CallBlockingRules.stranger(allowed("13900000000"),
                true, true, false, true, repeated, "13900000000").blocked);
        assertFalse(repeats.observe(1, "13900000000", 361_000L));
    }
}
