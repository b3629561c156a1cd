/*
 * Decides which installed home app the backend targets. The default HOME activity counts only if
 * its package is one of the two listed launchers and is a system or updated system app. targets
 * caches that answer for two seconds per application uid, and invalidate clears the cache.
 * isLauncherUid maps a uid back to the current home within the caller's own user.
 */
package dev.local.sunwindowdemo.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.os.UserHandle;

import java.util.List;

/** The only launchers the backend hosts; the installed home may be either one. */
public final class LauncherTargets {
    private LauncherTargets() {}
    public static final String PIXEL = "com.google.android.apps.nexuslauncher";
    public static final String LINEAGE = "com.android.launcher3";
    private static final String[] ALL = {PIXEL, LINEAGE};
    private static final long HOME_CACHE_MS = 2_000;
    private static volatile String cachedHome;
    private static volatile long cachedAt;
    private static volatile int cachedUid = -1;

    /**
     * Returns a copy, so callers cannot alter the shared array.
     */
    public static String[] all() { return ALL.clone(); }
    public static boolean isLauncher(String packageName) {
        return PIXEL.equals(packageName) || LINEAGE.equals(packageName);
    }
    /**
     * The process name is compared as a package name, so only a process named exactly like the
     * package matches, not its suffixed secondary processes.
     */
    public static boolean isLauncherProcess(String processName) { return isLauncher(processName); }

    public static synchronized List<String> targets(Context context) {
        long now = SystemClock.elapsedRealtime();
        int uid = context.getApplicationInfo().uid;
        // A null home is never kept as an answer, so while no qualifying launcher resolves, every
        // call queries the package manager again.
        if (cachedUid != uid || cachedHome == null || now - cachedAt > HOME_CACHE_MS) {
            cachedHome = home(context);
            cachedUid = uid;
            cachedAt = now;
        }
        // The list has zero or one entry.
        return cachedHome == null ? List.of() : List.of(cachedHome);
    }

    public static synchronized void invalidate() { cachedHome = null; cachedAt = 0; cachedUid = -1; }

    public static String home(Context context) {
        try {
            ResolveInfo home = context.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY);
            String packageName = home == null || home.activityInfo == null
                    ? null : home.activityInfo.packageName;
            // Null and non-listed home packages are rejected before the flag lookup.
            if (!isLauncher(packageName)) return null;
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (app.flags & (ApplicationInfo.FLAG_SYSTEM |
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 ? packageName : null;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static boolean isLauncherUid(Context context, int uid) {
        // Negative uids and uids of other users are rejected before any package lookup.
        if (uid < 0 || !android.os.UserHandle.getUserHandleForUid(uid)
                .equals(android.os.Process.myUserHandle())) {
            return false;
        }
        String home = home(context);
        if (home == null) return false;
        try {
            return context.getPackageManager().getPackageUid(home, 0) == uid;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
