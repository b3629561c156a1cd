package dev.local.sunwindowdemo.features.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** BackgroundHost reports launch events; the log keeps only the newest 256 rows. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundProviderTest {
    @Test
    public void launchEventsAreCappedAtTheNewest256() {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        for (int batch = 0; batch < 9; batch++) {
            List<String> rows = new ArrayList<>();
            for (int i = 1; i <= 32; i++) {
                rows.add((batch * 32 + i) + "\tBOOT\tBLOCKED_OFF\t1000\tcom.ex.app\t10100\t\tcom.ex.app\t-1");
            }
            Bundle saved = resolver.call(BackgroundStore.URI, "launch_events", String.join("\n", rows), null);
            assertTrue(saved.getBoolean("saved"));
        }
        String[] events = resolver.call(BackgroundStore.URI, "read_launch_events", null, null)
                .getString("events").split("\n");
        assertEquals(256, events.length);
        assertTrue(events[0].startsWith("33\t"));
        assertTrue(events[255].startsWith("288\t"));
    }
}
