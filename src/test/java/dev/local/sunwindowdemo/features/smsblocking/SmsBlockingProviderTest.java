package dev.local.sunwindowdemo.features.smsblocking;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** SmsBlockingModule in com.android.phone reads the SMS rules through the provider. */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingProviderTest {
    private static final int PHONE_UID = 1001;
    private final Context context = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void resetUid() {
        ShadowBinder.reset();
    }

    @Test
    public void phoneAppReadsTheConfig() {
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        phone.applicationInfo = new ApplicationInfo();
        phone.applicationInfo.packageName = phone.packageName;
        phone.applicationInfo.uid = PHONE_UID;
        phone.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(phone);
        SmsBlockingStore.setEnabled(context, true);
        ShadowBinder.setCallingUid(PHONE_UID);
        assertTrue(resolver.call(SmsBlockingProvider.CONFIG, "read", null, null).getBoolean("enabled"));
    }

    @Test
    public void anotherAppIsRefused() {
        ShadowBinder.setCallingUid(10_123);
        assertThrows(SecurityException.class,
                () -> resolver.call(SmsBlockingProvider.CONFIG, "read", null, null));
    }
}
