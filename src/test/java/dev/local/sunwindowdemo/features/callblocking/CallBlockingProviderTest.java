package dev.local.sunwindowdemo.features.callblocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** CallBlockingModule in system_server records a blocked call through the provider. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingProviderTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void resetUid() {
        ShadowBinder.reset();
    }

    @Test
    public void systemRecordsABlockedCall() {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Bundle entry = new Bundle();
        entry.putString("number", "13900000000");
        entry.putString("reason", "stranger");
        assertTrue(resolver.call(CallBlockingProvider.CONFIG, "record", null, entry).getBoolean("stored"));
        assertEquals("13900000000", CallBlockingStore.readRecords(context).get(0).getString("number"));
    }

    @Test
    public void anotherAppIsRefused() {
        ShadowBinder.setCallingUid(10_123);
        assertThrows(SecurityException.class,
                () -> resolver.call(CallBlockingProvider.CONFIG, "read", null, null));
    }
}
