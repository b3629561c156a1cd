package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** SystemUI and the app read the window settings and save shortcut targets through ConfigProvider. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private static final Uri URI = Uri.parse("content://" + ConfigProvider.AUTHORITY);

    private ContentResolver resolver() {
        return ApplicationProvider.getApplicationContext().getContentResolver();
    }

    @Test
    public void readReturnsStoredWindowSettings() {
        ApplicationProvider.getApplicationContext().getSharedPreferences("corner", 0).edit()
                .putInt("heat", 40).putString("label", "x").commit();
        Bundle out = resolver().call(URI, "read", null, null);
        assertEquals(40, out.getInt("heat"));
        assertEquals("x", out.getString("label"));
        assertTrue("seeded by Config", out.containsKey("enabled"));
    }

    @Test
    public void targetsSavesValidEntriesAndRefusesInvalidOnes() {
        Bundle extras = new Bundle();
        extras.putStringArrayList("targets", new ArrayList<>(List.of("com.example.mail")));
        extras.putStringArrayList("labels", new ArrayList<>(List.of("Mail")));
        assertTrue(resolver().call(URI, "targets", null, extras).getBoolean("saved"));
        assertEquals(List.of("com.example.mail"),
                new Config(ApplicationProvider.getApplicationContext()).targets());

        extras.putStringArrayList("targets", new ArrayList<>(List.of("not a key!")));
        assertThrows(IllegalArgumentException.class, () -> resolver().call(URI, "targets", null, extras));
    }

    @Test
    public void anotherAppIsRefused() {
        ShadowBinder.setCallingUid(Binder.getCallingUid() + 12345);
        try {
            assertThrows(SecurityException.class, () -> resolver().call(URI, "read", null, null));
        } finally {
            ShadowBinder.reset();
        }
    }
}
