package dev.local.sunwindowdemo.features.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** MotionAccess in system_server reports its status with "backend"; other apps are refused. */
@RunWith(RobolectricTestRunner.class)
public class MotionProviderTest {
    @After
    public void resetCaller() {
        ShadowBinder.reset();
    }

    @Test
    public void systemServerRecordsItsBackendAndOtherAppsAreRefused() {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Bundle status = new Bundle();
        status.putString("error", "部分应用设置失败");
        resolver.call(MotionStore.URI, "backend", "1.2fix", status);
        Bundle read = resolver.call(MotionStore.URI, "read", null, null);
        assertEquals("1.2fix", read.getString("backend_version"));
        assertEquals("部分应用设置失败", read.getString("backend_error"));
        ShadowBinder.setCallingUid(10999);
        assertThrows(SecurityException.class, () -> resolver.call(MotionStore.URI, "read", null, null));
    }
}
