/*
 * Keeps two maps of per-task state, both guarded by this object's monitor: windowed entries kept
 * in insertion order, and the time each task was first seen eligible for fullscreen.
 * observeFullscreen turns sustained eligibility into a signal. fullscreenReady consumes a task's
 * entry once every condition holds.
 */
package dev.local.sunwindowdemo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WindowHistory {
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    private final Map<Integer, Long> fullscreenSeen = new HashMap<>();

    synchronized boolean observeFullscreen(int taskId, boolean eligible, long now) {
        if (!eligible) {
            fullscreenSeen.remove(taskId);
            return false;
        }
        // putIfAbsent keeps the earliest time, so the first call returns false. With the task
        // first seen at 1000: a call at 1100 gives 100 < 120 and returns false, and a call at 1120
        // returns true.
        Long firstSeen = fullscreenSeen.putIfAbsent(taskId, now);
        return firstSeen != null && now - firstSeen >= 120L;
    }

    synchronized void clearFullscreen(int taskId) { fullscreenSeen.remove(taskId); }

    synchronized void windowed(Entry entry) { entries.put(entry.taskId(), entry); }

    synchronized Entry get(int taskId) { return entries.get(taskId); }

    synchronized boolean fullscreenReady(int targetTaskId, boolean owned, boolean focused, boolean drawn,
            boolean correctBounds, boolean animating) {
        // Any failing condition leaves the entry in place. Otherwise the removal makes this true
        // at most once per windowed call for the task.
        if (owned || !focused || !drawn || !correctBounds || animating) return false;
        return entries.remove(targetTaskId) != null;
    }

    synchronized void removed(int taskId) { entries.remove(taskId); }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    synchronized List<Entry> entries() { return new ArrayList<>(entries.values()); }

    synchronized int[] ids() {
        // Sorted ascending, so the order does not follow insertion order.
        return entries.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    record Entry(int taskId, int userId, String pkg, String component, String baseId) {
    }
}
