package dev.local.sunwindowdemo.features.suggestions;

import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.Binder;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The suggestions provider answers only this app and SystemUI. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {
    @Test
    public void anotherAppIsRefused() {
        ShadowBinder.setCallingUid(Binder.getCallingUid() + 12345);
        try {
            assertThrows(SecurityException.class, () -> ApplicationProvider.getApplicationContext()
                    .getContentResolver().call(Uri.parse("content://" + SuggestionProvider.AUTHORITY),
                            "read", null, null));
        } finally {
            ShadowBinder.reset();
        }
    }
}
