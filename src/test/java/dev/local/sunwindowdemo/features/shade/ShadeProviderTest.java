package dev.local.sunwindowdemo.features.shade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** SystemUI reads the shade settings through ShadeProvider, declared in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ShadeProviderTest {
    private static final Uri URI = Uri.parse("content://" + ShadeStore.AUTHORITY);

    @Test
    public void readReturnsWhatTheSettingsStored() {
        Context context = ApplicationProvider.getApplicationContext();
        ShadeStore.setUdfpsSize(context, 500);
        ContentResolver resolver = context.getContentResolver();
        assertEquals(200, resolver.call(URI, "read", null, null).getInt("udfpsSize"));
    }

    @Test
    public void anotherAppIsRefused() {
        ShadowBinder.setCallingUid(Binder.getCallingUid() + 12345);
        try {
            ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
            assertThrows(SecurityException.class, () -> resolver.call(URI, "read", null, null));
        } finally {
            ShadowBinder.reset();
        }
    }
}
