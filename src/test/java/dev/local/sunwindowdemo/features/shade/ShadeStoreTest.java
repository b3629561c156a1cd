package dev.local.sunwindowdemo.features.shade;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clamps the status-bar hooks rely on: what SystemUI reads is already in range. */
@RunWith(RobolectricTestRunner.class)
public class ShadeStoreTest {
    @Test
    public void offsetAndIconScaleAreClampedBeforeTheyAreStored() {
        Context context = ApplicationProvider.getApplicationContext();
        ShadeStore.setOffset(context, 40);
        ShadeStore.setIconScale(context, true, 60);
        assertEquals(32, ShadeStore.preferences(context).getInt("status_bar_offset", 0));
        assertEquals(80, ShadeStore.preferences(context).getInt("notification_icon_scale", 0));
    }
}
