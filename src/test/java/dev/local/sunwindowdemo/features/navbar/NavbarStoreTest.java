package dev.local.sunwindowdemo.features.navbar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clamps the navbar hooks rely on: every stored value is already in range. */
@RunWith(RobolectricTestRunner.class)
public class NavbarStoreTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void widthIsClampedAndDefaultsByOrientation() {
        assertEquals(38, NavbarStore.handleSize(NavbarStore.preferences(context)).widthPercent(true));
        assertEquals(35, NavbarStore.handleSize(NavbarStore.preferences(context)).widthPercent(false));
        NavbarStore.setHandleWidth(context, 5);
        assertEquals(10, NavbarStore.systemSnapshot(context).getInt(NavbarStore.HANDLE_WIDTH));
    }

    @Test
    public void idleOpacityNeverExceedsActive() {
        NavbarStore.setIdleOpacity(context, 90);
        assertEquals(65, NavbarStore.systemSnapshot(context).getInt(NavbarStore.IDLE_OPACITY));
        NavbarStore.setActiveOpacity(context, 10);
        assertEquals(65, NavbarStore.systemSnapshot(context).getInt(NavbarStore.ACTIVE_OPACITY));
    }
}
