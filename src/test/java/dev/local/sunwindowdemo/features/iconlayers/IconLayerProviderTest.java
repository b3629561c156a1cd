package dev.local.sunwindowdemo.features.iconlayers;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** An app that is neither a launcher, SystemUI, Settings nor the system gets nothing. */
@RunWith(RobolectricTestRunner.class)
public class IconLayerProviderTest {
    @After
    public void reset() {
        ShadowBinder.reset();
    }

    @Test
    public void refusesAStranger() {
        Context context = ApplicationProvider.getApplicationContext();
        ShadowBinder.setCallingUid(10_999);
        assertThrows(SecurityException.class,
                () -> context.getContentResolver().call(IconLayerStore.URI, "read", null, null));
        Uri image = IconLayerStore.URI.buildUpon().path("custom").appendPath("a".repeat(64) + ".png").build();
        assertThrows(SecurityException.class, () -> context.getContentResolver().openInputStream(image));
    }
}
