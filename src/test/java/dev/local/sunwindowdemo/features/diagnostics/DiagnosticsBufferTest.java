package dev.local.sunwindowdemo.features.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DiagnosticsBufferTest {
    @Test
    public void batchKeepsTheCallersWhitelistedEvents() {
        List<String[]> events = new ArrayList<>();
        DiagnosticsBuffer.batch("systemui", "systemui\tfan_shown\nsystemui\tsecret_text\nlauncher\tdesktop_tap_received\n"
                + "systemui\toperation_failed\textra\nsystemui\trotation_shown\n").forEach(events::add);
        assertEquals(2, events.size());
        assertArrayEquals(new String[] {"systemui", "fan_shown", ""}, events.get(0));
        assertArrayEquals(new String[] {"systemui", "rotation_shown", ""}, events.get(1));
    }

    @Test
    public void batchReadsOnlyTheFirstRows() {
        String rows = "app\tfan_shown\n".repeat(DiagnosticsBuffer.MAX_BATCH_EVENTS + 5);
        List<String[]> events = new ArrayList<>();
        DiagnosticsBuffer.batch("app", rows).forEach(events::add);
        assertEquals(DiagnosticsBuffer.MAX_BATCH_EVENTS, events.size());
    }

    @Test
    public void rowsStopAtTheByteCapAndTheDurationLimit() {
        DiagnosticsBuffer buffer = new DiagnosticsBuffer();
        buffer.start(1000);
        buffer.add(1250, "launcher", "desktop_tap_received", "");
        assertEquals("250\tlauncher\tdesktop_tap_received\t\n", buffer.snapshot(1300));
        int row = buffer.size(1300);
        for (int i = 0; i < DiagnosticsBuffer.MAX_BYTES / row + 1; i++) buffer.add(1250, "launcher", "desktop_tap_received", "");
        assertEquals(DiagnosticsBuffer.MAX_BYTES / row * row, buffer.size(1300));
        long limit = 1000 + DiagnosticsCapture.MAX_DURATION_MS;
        assertTrue(buffer.active(limit - 1));
        assertFalse(buffer.active(limit));
    }
}
