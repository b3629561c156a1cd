package dev.local.sunwindowdemo.features.darkaod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DarkAodHost in SystemUI calls "system" on the URI it observes. */
@RunWith(RobolectricTestRunner.class)
public class DarkAodProviderTest {
    @Test
    public void systemReturnsTheStoredSettings() {
        Context context = ApplicationProvider.getApplicationContext();
        DarkAodStore.preferences(context).edit().putBoolean("enabled", true).putFloat("dark_lux", 2f).commit();
        Bundle settings = context.getContentResolver().call(
                android.net.Uri.parse("content://dev.nativecomplements.module.darkaod"), "system", null, null);
        assertTrue(settings.getBoolean("enabled"));
        assertEquals(2f, settings.getFloat("dark_lux"), 0f);
    }
}
