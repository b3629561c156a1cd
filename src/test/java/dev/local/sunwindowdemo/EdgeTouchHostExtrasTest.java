package dev.local.sunwindowdemo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.edgetouch.EdgeTouchStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host extras SystemUiHost makes own an EdgeTouchHost. With the feature enabled and the
 * environment reported clear, it covers the left and right strips (the default 8 dp at mdpi on the
 * 320x470 test display), blocks a touch inside them and not in the middle, and gives way to the
 * protected rects SystemUiHost hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class EdgeTouchHostExtrasTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blocksInsideItsStripsButNotOutsideOrOverProtectedRects() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        EdgeTouchStore.setBoolean(context, "enabled", true);
        HostExtras extras = ProductFeatures.hostExtras(context);
        extras.edgeEnvironment(false, false);
        // The settings are read on the host's worker thread and applied on the main looper.
        for (int wait = 0; wait < 300 && !extras.blocksEdgeTouch(2, 235); wait++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(extras.blocksEdgeTouch(2, 235));
        assertTrue(extras.blocksEdgeTouch(317, 235));
        assertFalse(extras.blocksEdgeTouch(160, 235));
        extras.protectedRects(new int[] {0, 200, 50, 270});
        idle();
        assertFalse(extras.blocksEdgeTouch(2, 235));
        assertTrue(extras.blocksEdgeTouch(2, 150));
        extras.close();
        idle();
    }
}
