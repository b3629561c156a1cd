package dev.local.sunwindowdemo.features.edgetouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** EdgeTouchHost in SystemUI calls "read"; other apps are refused. */
@RunWith(RobolectricTestRunner.class)
public class EdgeTouchProviderTest {
    @After
    public void resetCaller() {
        ShadowBinder.reset();
    }

    @Test
    public void systemUiReadsAndOtherAppsAreRefused() {
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = EdgeTouchStore.SYSTEM_UI;
        systemUi.applicationInfo = new ApplicationInfo();
        systemUi.applicationInfo.packageName = EdgeTouchStore.SYSTEM_UI;
        systemUi.applicationInfo.uid = 10077;
        shadowOf(context.getPackageManager()).installPackage(systemUi);
        EdgeTouchStore.setNumber(context, "right_width_dp", 12);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + EdgeTouchStore.AUTHORITY);
        ShadowBinder.setCallingUid(10077);
        assertEquals(12, resolver.call(uri, "read", null, null).getInt("right_width_dp"));
        ShadowBinder.setCallingUid(10999);
        assertThrows(SecurityException.class, () -> resolver.call(uri, "read", null, null));
    }
}
