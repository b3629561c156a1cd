/*
 * Holds per-uid motion rules and the first-screen windows that decide whether a uid is blocked at
 * a given moment. targets builds the rules from installed apps and configure swaps them in.
 * foreground opens a WINDOW-long window when a first-screen uid comes to the front, and blocked
 * and nextExpiry let callers apply the result and time the next check. It has no locking and
 * expects a single caller thread.
 */
package dev.local.sunwindowdemo.features.motion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MotionPolicy {
    /**
     * ALLOW never blocks, FIRST_SCREEN blocks for WINDOW ms after the uid comes to the front, and
     * ALWAYS blocks for as long as it is configured.
     */
    public static final int ALLOW = 0, FIRST_SCREEN = 1, ALWAYS = 2;
    public static final long WINDOW = 7000L;
    private static final Set<String> PROTECTED =
            Set.of("dev.nativecomplements.module", "com.android.systemui",
                    "com.google.android.apps.nexuslauncher", "com.android.launcher3");
    private Map<Integer, Integer> rules = Map.of();
    private final Map<Integer, Long> until = new HashMap<>();
    /**
     * The last reported foreground uid and pid, both -1 before any report.
     */
    private int foreground = -1, pid = -1;

    public static Targets targets(List<App> installed, int fallback,
                                  Map<String, Integer> explicit) {
        // System uids, persistent apps and the listed packages are never restricted, nor is any uid they share.
        Set<Integer> protectedUid = new HashSet<>();
        for (App application : installed)
            if (application.uid < 10000 || application.persistent
                    || PROTECTED.contains(application.packageName))
                protectedUid.add(application.uid);
        Map<Integer, Integer> output = new HashMap<>();
        Map<Integer, String> packages = new HashMap<>();
        for (App application : installed) {
            if (protectedUid.contains(application.uid)) continue;
            int mode = resolve(fallback, explicit.get(application.packageName));
            if (mode == ALLOW) continue;
            // A uid shared by several packages keeps the strictest mode, e.g. modes 1 and 2 give
            // 2; the package name kept is the last one iterated.
            output.merge(application.uid, mode, Math::max);
            packages.put(application.uid, application.packageName);
        }
        return new Targets(Map.copyOf(output), Map.copyOf(packages));
    }

    public static int resolve(int fallback, Integer explicit) {
        int value = explicit == null ? fallback : explicit;
        // For example, an explicit 5 or a fallback of -1 yields ALLOW, and an explicit value
        // replaces the fallback even when it is ALLOW.
        return value < 0 || value > ALWAYS ? ALLOW : value;
    }

    public void configure(Map<Integer, Integer> next, long now) {
        // A uid already in front when it newly becomes FIRST_SCREEN gets a fresh window, since
        // foreground will not fire again for it.
        for (var entry : next.entrySet())
            if (entry.getValue() == FIRST_SCREEN && foreground == entry.getKey()
                    && rules.getOrDefault(entry.getKey(), ALLOW) != FIRST_SCREEN)
                until.put(entry.getKey(), now + WINDOW);
        rules = Map.copyOf(next);
        // Windows for uids that are no longer FIRST_SCREEN are dropped.
        until.keySet().removeIf(uid -> rules.getOrDefault(uid, ALLOW) != FIRST_SCREEN);
    }

    public void foreground(int uid, int process, long now) {
        // Repeated resumes of the same uid and process do not restart the window, but a new
        // process for the same uid does.
        if (uid == foreground && process == pid) return;
        foreground = uid;
        pid = process;
        if (rules.getOrDefault(uid, ALLOW) == FIRST_SCREEN) until.put(uid, now + WINDOW);
    }

    public boolean blocked(int uid, long now) {
        int mode = rules.getOrDefault(uid, ALLOW);
        // Uids below 10000 are never blocked, whatever their rule; a missing window counts as 0,
        // which means already expired.
        return uid >= 10000 && (mode == ALWAYS || mode == FIRST_SCREEN
                && now < until.getOrDefault(uid, 0L));
    }

    public long nextExpiry(long now) {
        // Returns the earliest future window end, or 0 when no window is pending.
        return until.values().stream().filter(value -> value > now)
                .min(Long::compare).orElse(0L);
    }

    public record App(int uid, String packageName, boolean persistent) {}
    public record Targets(Map<Integer, Integer> rules, Map<Integer, String> packages) {}
}
