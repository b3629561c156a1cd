package dev.local.sunwindowdemo.features.shade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.core.HostSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SHADE_CHANGED sent by this app passes the SystemUI listener's sender check. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarOffsetTest {
    @Test
    public void shadeChangedFromThisAppReloadsTheSettings() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Robolectric.setupContentProvider(ShadeProvider.class, ShadeStore.AUTHORITY);
        // Each test has a new Application, but the one-time flag outlives it when SystemUI's start ran earlier.
        java.lang.reflect.Field connected = StatusBarOffset.class.getDeclaredField("connected");
        connected.setAccessible(true);
        connected.setBoolean(null, false);
        StatusBarOffset.connect(app);
        assertEquals(0, awaitOffset(app, 0));

        ShadeStore.setOffset(app, 24);
        // Delivered as the system does for a broadcast sent with a shared identity: the sender's uid.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(ShadeStore.CHANGED)).get(0);
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_REGISTERED, false, false, false, null, 0, 0,
                app.getApplicationInfo().uid, app.getPackageName()));
        receiver.onReceive(app, new Intent(ShadeStore.CHANGED));

        assertEquals(24, awaitOffset(app, 24));
    }

    /** The listener reads on its worker thread and keeps what it read in the shade snapshot. */
    private static int awaitOffset(Application app, int expected) throws InterruptedException {
        int offset = -1;
        for (int i = 0; i < 50 && offset != expected; i++) {
            Thread.sleep(40);
            Bundle cached = HostSnapshot.open(app, "shade").cached();
            offset = cached == null ? -1 : cached.getInt("statusBarOffset", -1);
        }
        return offset;
    }
}
