package dev.local.sunwindowdemo.core;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** After boot the eligibility marker that system_server reads follows the window switch. */
@RunWith(RobolectricTestRunner.class)
public class WindowBackendEligibilityTest {
    @Test
    public void bootProjectsTheSwitchOntoTheMarker() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences("corner", 0).edit().putBoolean("enabled", true).commit();
        ComponentName marker = new ComponentName(context, WindowBackendEligibility.class);
        PackageManager pm = context.getPackageManager();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && pm.getComponentEnabledSetting(marker)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) Thread.sleep(20);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(marker));
    }
}
