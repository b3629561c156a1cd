/*
 * Decides which account routes may be restricted for a caller, and rate-limits repeated attempts
 * per caller, target user and permission in one insertion-ordered map guarded by the instance
 * lock.
 */
package dev.local.sunwindowdemo.features.background;

import java.util.LinkedHashMap;

final class BackgroundAccountPolicy {
    private static final int ALLOWED_BINDS = 3;
    private static final long WINDOW_MS = 60_000;
    private static final int MAX_KEYS = 256;
    private final LinkedHashMap<Key, Window> windows = new LinkedHashMap<>();
    /**
     * hostUi always returns false; FEATURES is restrictable when either flag is false, ADD only
     * when both are, TOKEN when uid is false, and any other route never is.
     */
    static boolean restrictable(String route, boolean hostUi, boolean uid, boolean pair) {
        if (hostUi) return false;
        if ("ACCOUNT_FEATURES".equals(route)) return !uid || !pair;
        if ("ACCOUNT_ADD".equals(route)) return !uid && !pair;
        return "ACCOUNT_TOKEN".equals(route) && !uid;
    }
    // Counts attempts per key within a sliding window; the counter restarts when the generation changes.
    synchronized boolean exhausted(int callingUid,int userId,String permission,long identity,long now) {
        // Drops entries older than the window or starting after now, so a backward clock jump
        // cannot extend a window.
        windows.entrySet().removeIf(entry -> now < entry.getValue().since || now - entry.getValue().since >= WINDOW_MS);
        Key key=new Key(callingUid,userId,permission);
        Window prior=windows.get(key);
        int count=prior != null && prior.generation == identity ? prior.count : 0;
        long since=count == 0 ? now : prior.since;
        // The capped count cannot overflow: calls one to three store 1 to 3 and return false, the
        // fourth sees 3 and returns true, and later calls keep storing 4.
        windows.put(key,new Window(since,identity,Math.min(ALLOWED_BINDS + 1,count + 1)));
        // The first key in insertion order is the oldest, so it is evicted.
        if (windows.size() > MAX_KEYS) windows.remove(windows.keySet().iterator().next());
        return count >= ALLOWED_BINDS;
    }
    private record Key(int source,int target,String route) {}
    private record Window(long since,long generation,int count) {}
}
