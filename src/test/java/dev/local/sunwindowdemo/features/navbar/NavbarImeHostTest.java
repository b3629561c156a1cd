package dev.local.sunwindowdemo.features.navbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The IME navigation button rule: only user 0 on the default display, only in landscape gesture mode. */
public class NavbarImeHostTest {
    @Test
    public void clearsTheTwoLowFlagsOnlyForUserZeroOnTheDefaultDisplay() {
        assertEquals(4, NavbarImeHost.filteredFlags(7, true, 0, 0));
        assertEquals(7, NavbarImeHost.filteredFlags(7, true, 0, 1));
        assertEquals(7, NavbarImeHost.filteredFlags(7, true, 10, 0));
        assertEquals(7, NavbarImeHost.filteredFlags(7, false, 0, 0));
    }

    @Test
    public void hidesOnlyInLandscapeGestureNavigation() {
        assertTrue(NavbarImeHost.shouldHide(true, 2, 2400, 1080));
        assertFalse(NavbarImeHost.shouldHide(true, 2, 1080, 2400));
        assertFalse(NavbarImeHost.shouldHide(true, 0, 2400, 1080));
    }
}
