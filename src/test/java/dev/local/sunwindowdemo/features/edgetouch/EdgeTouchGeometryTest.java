package dev.local.sunwindowdemo.features.edgetouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Surface;

import org.junit.Test;

/** The rectangles EdgeTouchHost covers: a 1080x2400 screen, 100 px insets, density 2.75, 8 dp sides. */
public class EdgeTouchGeometryTest {
    private static int[] suppression(int rotation, int cornerDp, int... protectedRects) {
        return EdgeTouchGeometry.buildSuppression(1080, 2400, 100, 100, 2.75f, true, true, 8, 8, 80, 50,
                protectedRects, rotation, cornerDp);
    }

    @Test
    public void portraitAddsTheBottomCornersOnBothSides() {
        assertArrayEquals(new int[] {0, 320, 22, 2080, 1058, 320, 1080, 2080,
                0, 2234, 66, 2300, 1014, 2234, 1080, 2300}, suppression(Surface.ROTATION_0, 24));
    }

    @Test
    public void landscapeAddsBandsAndTheLeftCornersOnly() {
        assertArrayEquals(new int[] {0, 320, 22, 2080, 1058, 320, 1080, 2080,
                0, 100, 1080, 122, 0, 2278, 1080, 2300,
                0, 100, 66, 166, 0, 2234, 66, 2300}, suppression(Surface.ROTATION_90, 24));
    }

    @Test
    public void protectedAreasAreCutOutAndAZeroCornerIsDropped() {
        assertArrayEquals(new int[] {0, 320, 22, 1000, 0, 1200, 22, 2080, 1058, 320, 1080, 2080},
                suppression(Surface.ROTATION_0, 0, 0, 1000, 100, 1200));
    }

    @Test
    public void noSideOrBadProtectedRectsBlockNothing() {
        assertEquals(0, EdgeTouchGeometry.buildSuppression(1080, 2400, 100, 100, 2.75f, false, false,
                8, 8, 80, 50, new int[0], Surface.ROTATION_0, 24).length);
        assertEquals(0, suppression(Surface.ROTATION_0, 24, 0, 1000, 100).length);
    }
}
