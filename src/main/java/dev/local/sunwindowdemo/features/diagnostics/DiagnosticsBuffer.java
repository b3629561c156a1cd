/*
 * Keeps the module events of one recording in memory as tab-separated rows, each timed in
 * milliseconds since start. Rows are accepted only while the buffer is active: from start until
 * stop, clear or the capture's duration limit, and only up to MAX_BYTES. batch turns the arg of a
 * DiagnosticsProvider "events" call into whitelisted entries. Every method that reads or changes
 * the rows holds the instance lock, because DiagnosticsStore.add calls in without the store lock.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class DiagnosticsBuffer {
    /**
     * Setting keys DiagnosticsStore.setting accepts for the export summary: the switches of the
     * features that report events.
     */
    static final Set<String> SETTINGS = Set.of("enable_freeform_support", "desktop_double_tap_sleep",
            "lockscreen_double_tap_sleep", "call_blocking", "sms_blocking", "suggestions");
    /**
     * The only event names a process may report; any other row of a batch is skipped.
     */
    static final Set<String> EVENTS = Set.of("fan_shown", "operation_failed", "rotation_proposed",
            "rotation_shown", "rotation_clicked", "desktop_tap_received", "desktop_tap_recognized",
            "desktop_tap_channel", "desktop_tap_window", "desktop_tap_state", "desktop_tap_overlay",
            "desktop_tap_motion", "desktop_tap_bounds", "desktop_tap_occupied", "desktop_sleep_context",
            "desktop_sleep_home", "desktop_sleep_sent", "desktop_sleep_failed", "sms_blocked",
            "call_blocked", "call_allowed", "contacts_unavailable");
    /**
     * Rows read per "events" call; rows past it are dropped.
     */
    static final int MAX_BATCH_EVENTS = 32;
    /**
     * Row bytes kept per recording; a row that would pass it is dropped, as the capture stops at
     * its own size limit.
     */
    static final int MAX_BYTES = 256 * 1024;

    private final StringBuilder rows = new StringBuilder();
    private boolean running;
    private long startedAt;

    synchronized void start(long now) {
        rows.setLength(0);
        startedAt = now;
        running = true;
    }

    synchronized void stop(long now) {
        running = false;
    }

    synchronized void clear() {
        rows.setLength(0);
        running = false;
    }

    /**
     * Ends on its own once the capture's duration limit has passed since start.
     */
    synchronized boolean active(long now) {
        if (running && now - startedAt >= DiagnosticsCapture.MAX_DURATION_MS) running = false;
        return running;
    }

    synchronized void add(long now, String module, String type, String details) {
        if (!active(now)) return;
        String row = (now - startedAt) + "\t" + module + "\t" + type + "\t" + details + "\n";
        if (rows.length() + row.length() <= MAX_BYTES) rows.append(row);
    }

    /** Bytes of the kept rows; every row is ASCII. */
    synchronized int size(long now) {
        active(now);
        return rows.length();
    }

    synchronized String snapshot(long now) {
        active(now);
        return rows.toString();
    }

    /**
     * arg holds the rows Diagnostics.event queues, "<source>\t<event>" and a newline each. A row
     * is kept only when its source is the caller's, as DiagnosticsProvider identified it, and its
     * event is listed in EVENTS; each entry is source, event and an empty exception column. Only
     * the first MAX_BATCH_EVENTS rows are read, and a null arg throws IllegalArgumentException.
     */
    static Iterable<String[]> batch(String source, String arg) {
        if (arg == null) throw new IllegalArgumentException("events");
        String[] lines = arg.split("\n", MAX_BATCH_EVENTS + 1);
        List<String[]> events = new ArrayList<>();
        for (int i = 0; i < Math.min(lines.length, MAX_BATCH_EVENTS); i++) {
            String[] columns = lines[i].split("\t", -1);
            if (columns.length == 2 && columns[0].equals(source) && EVENTS.contains(columns[1])) {
                events.add(new String[] {source, columns[1], ""});
            }
        }
        return events;
    }
}
