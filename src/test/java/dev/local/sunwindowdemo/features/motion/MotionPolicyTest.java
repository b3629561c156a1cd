package dev.local.sunwindowdemo.features.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class MotionPolicyTest {
    @Test
    public void targetsSkipProtectedUidsAndKeepTheStrictestModeOfASharedUid() {
        List<MotionPolicy.App> installed = List.of(
                new MotionPolicy.App(1000, "android", false),
                new MotionPolicy.App(10002, "com.vendor.persistent", true),
                new MotionPolicy.App(10003, "com.android.launcher3", false),
                new MotionPolicy.App(10003, "com.launcher.plugin", false),
                new MotionPolicy.App(10050, "com.shared.one", false),
                new MotionPolicy.App(10050, "com.shared.two", false),
                new MotionPolicy.App(10060, "com.allowed", false),
                new MotionPolicy.App(10070, "com.plain", false));
        MotionPolicy.Targets targets = MotionPolicy.targets(installed, MotionPolicy.FIRST_SCREEN,
                Map.of("com.shared.two", MotionPolicy.ALWAYS, "com.allowed", MotionPolicy.ALLOW));
        assertEquals(Map.of(10050, MotionPolicy.ALWAYS, 10070, MotionPolicy.FIRST_SCREEN), targets.rules());
    }

    @Test
    public void firstScreenBlocksForSevenSecondsAfterEachNewForegroundProcess() {
        MotionPolicy policy = new MotionPolicy();
        policy.configure(Map.of(10123, MotionPolicy.FIRST_SCREEN, 10200, MotionPolicy.ALWAYS,
                500, MotionPolicy.ALWAYS), 0);
        policy.foreground(10123, 1, 1000);
        assertTrue(policy.blocked(10123, 7999));
        assertEquals(8000, policy.nextExpiry(1000));
        policy.foreground(10123, 1, 5000);
        assertFalse(policy.blocked(10123, 8000));
        policy.foreground(10123, 2, 9000);
        assertTrue(policy.blocked(10123, 15999));
        assertTrue(policy.blocked(10200, 100_000));
        assertFalse(policy.blocked(500, 0));
    }

    @Test
    public void aUidAlreadyInFrontGetsAFreshWindowUntilItsRuleIsDropped() {
        MotionPolicy policy = new MotionPolicy();
        policy.foreground(10123, 1, 0);
        policy.configure(Map.of(10123, MotionPolicy.FIRST_SCREEN), 100);
        assertTrue(policy.blocked(10123, 7099));
        policy.configure(Map.of(), 200);
        assertFalse(policy.blocked(10123, 300));
        assertEquals(0, policy.nextExpiry(200));
    }
}
