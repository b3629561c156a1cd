package dev.local.sunwindowdemo.features.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import dev.local.sunwindowdemo.features.background.BackgroundPolicy.Action;
import dev.local.sunwindowdemo.features.background.BackgroundPolicy.AppRule;
import dev.local.sunwindowdemo.features.background.BackgroundPolicy.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

/** The rules the system-server hooks take from a package's stored row. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPolicyTest {
    private static final String PKG = "com.ex.app";

    private static AppRule rule(String row) {
        Bundle bundle = new Bundle();
        bundle.putString("rules", "{\"" + PKG + "\":" + row + "}");
        return BackgroundStore.settings(bundle).rule(PKG);
    }

    private static Action action(AppRule rule, String process, boolean exempt) {
        return BackgroundPolicy.action(rule, PKG, process, PKG, exempt);
    }

    @Test
    public void smartFreezesBackgroundProcessesExceptMessageAndExempt() {
        AppRule smart = rule("{\"mode\":\"bogus\"}");
        assertEquals(Mode.SMART, smart.mode());
        assertEquals(Action.FREEZE, action(smart, PKG, false));
        assertEquals(Action.ALLOW, action(smart, PKG + ":push", false));
        assertEquals(Action.ALLOW, action(smart, PKG, true));
        assertTrue(BackgroundPolicy.inheritsSmart(smart, PKG));
    }

    @Test
    public void overridesBatchAndKeepActiveComeBeforeTheMode() {
        AppRule allow = rule("{\"mode\":\"ALLOW\",\"batch\":\"FREEZE\",\"processes\":{\"" + PKG + ":web\":\"ALLOW\"}}");
        assertEquals(Action.ALLOW, action(allow, PKG + ":web", false));
        assertEquals(Action.FREEZE, action(allow, PKG, false));
        assertNull(action(rule("{\"mode\":\"ALLOW\"}"), PKG, false));
        AppRule kept = rule("{\"keep_active\":true}");
        assertEquals(Action.ALLOW, action(kept, PKG, false));
        assertTrue(BackgroundPolicy.keepRunning(kept, PKG, PKG + ":push", PKG));
        assertFalse(BackgroundPolicy.keepRunning(kept, PKG, PKG + ":web", PKG));
        assertFalse(BackgroundPolicy.inheritsSmart(rule("{\"processes\":{\"" + PKG + ":web\":\"RECLAIM\"}}"), PKG + ":web"));
    }

    @Test
    public void playbackStaysProtectedUntilTurnedOff() {
        assertTrue(rule("{}").playbackProtected());
        assertTrue(BackgroundStore.settings(new Bundle()).rule(PKG).playbackProtected());
        assertFalse(rule("{\"protect_playback\":false}").playbackProtected());
    }

    @Test
    public void retainedProcessesLeaveTheCachedBand() {
        AppRule retained = rule("{\"retained_processes\":[\"" + PKG + ":web\"]}");
        assertEquals(850, BackgroundPolicy.backgroundAdj(retained, PKG + ":web", PKG, 905));
        assertEquals(700, BackgroundPolicy.backgroundAdj(retained, PKG + ":web", PKG, 700));
        assertEquals(905, BackgroundPolicy.backgroundAdj(retained, PKG, PKG, 905));
        AppRule legacy = rule("{\"protect_background\":true}");
        assertEquals(850, BackgroundPolicy.backgroundAdj(legacy, PKG, PKG, 950));
        assertEquals(Set.of(), legacy.retainedProcesses());
        assertEquals(Map.of(), legacy.actions());
    }
}
