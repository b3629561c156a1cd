package dev.local.sunwindowdemo.features.navbar;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The IME, SystemUI and taskbar hosts read the handle settings through NavbarProvider. */
@RunWith(RobolectricTestRunner.class)
public class NavbarProviderTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void resetUid() {
        ShadowBinder.reset();
    }

    @Test
    public void systemReturnsWhatTheStoreHolds() {
        NavbarStore.setEnabled(context, true);
        assertTrue(resolver.call(NavbarProvider.URI, "system", null, null).getBoolean("enabled"));
    }

    @Test
    public void anotherAppIsRefused() {
        ShadowBinder.setCallingUid(10_123);
        assertThrows(SecurityException.class,
                () -> resolver.call(NavbarProvider.URI, "system", null, null));
    }
}
