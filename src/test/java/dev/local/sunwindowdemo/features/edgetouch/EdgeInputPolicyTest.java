package dev.local.sunwindowdemo.features.edgetouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What EdgeInputFilter hides in system_server: fingers going down inside the regions SystemUI sends. */
@RunWith(RobolectricTestRunner.class)
public class EdgeInputPolicyTest {
    private static MotionEvent down(float x, float y, int toolType) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = 0;
        pointer.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aFingerDownInARegionIsHiddenButNotAStylusOrAnotherDisplay() {
        EdgeInputPolicy policy = new EdgeInputPolicy();
        policy.regions(new int[] {0, 0, 22, 2400});
        assertEquals(0, EdgeInputFilter.accepted(policy, down(10, 500, MotionEvent.TOOL_TYPE_FINGER),
                Display.DEFAULT_DISPLAY));
        assertEquals(1, EdgeInputFilter.accepted(policy, down(10, 500, MotionEvent.TOOL_TYPE_STYLUS),
                Display.DEFAULT_DISPLAY));
        assertEquals(1, EdgeInputFilter.accepted(policy, down(10, 500, MotionEvent.TOOL_TYPE_FINGER), 1));
    }

    @Test
    public void aHiddenPointerStaysHiddenUntilItLifts() {
        EdgeInputPolicy policy = new EdgeInputPolicy();
        policy.regions(new int[] {0, 0, 22, 2400});
        assertEquals(0, policy.accepted(1, EdgeInputPolicy.Action.DOWN, 0b01, 0b01, true, 10, 500));
        assertEquals(0b10, policy.accepted(1, EdgeInputPolicy.Action.POINTER_DOWN, 0b11, 0b10, true, 500, 500));
        assertEquals(0b10, policy.accepted(1, EdgeInputPolicy.Action.OTHER, 0b11, 0, false, 0, 0));
        assertEquals(0b10, policy.accepted(1, EdgeInputPolicy.Action.POINTER_UP, 0b11, 0b01, false, 0, 0));
        assertFalse(policy.holding());
    }

    @Test
    public void gameCornersHideOutsideProtectedAreasOnlyWhenEnabled() {
        EdgeInputPolicy policy = new EdgeInputPolicy();
        policy.corners(1080, 2400, 10, new int[] {0, 2300, 60, 2400});
        assertEquals(1, policy.accepted(1, EdgeInputPolicy.Action.DOWN, 1, 1, true, 50, 2350, true));
        assertEquals(0, policy.accepted(2, EdgeInputPolicy.Action.DOWN, 1, 1, true, 1030, 2350, true));
        assertEquals(1, policy.accepted(3, EdgeInputPolicy.Action.DOWN, 1, 1, true, 1030, 2350, false));
    }
}
