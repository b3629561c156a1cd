/*
 * Keeps icon-layer settings and launcher status in device-protected shared preferences. Each
 * setter writes a preference and then broadcasts REFRESH to each launcher target and to a fixed
 * list of packages. read gathers every stored value, with defaults, into the Bundle the provider
 * returns. report stores the status a launcher sends back.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.features.shade.ShadeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class IconLayerStore {
    public static final String TARGET = "dev.local.nativecomplements.lab";
    public static final String REFRESH = ModuleIdentity.CURRENT.action("ICON_LAYERS_REFRESH");
    public static final String CONTROL = ModuleIdentity.CURRENT.controlPermission();
    public static final Uri URI = Uri.parse("content://" + ModuleIdentity.CURRENT.authority("iconlayers") + "/config");
    public static final String LAUNCHER = "com.google.android.apps.nexuslauncher";
    public static final String LINEAGE_LAUNCHER = "com.android.launcher3";
    public static final String SYSTEM_UI = "com.android.systemui";
    public static final String SETTINGS = "com.android.settings";

    /**
     * Device-protected storage keeps the prefs readable before the first unlock; every method here
     * goes through this one file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("icon_layers", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys get defaults: zero counts, false flags, empty strings and "{}" for policies, so
     * parsing yields an empty map.
     */
    public static Bundle read(Context context) {
        SharedPreferences prefs = prefs(context);
        Bundle bundle = new Bundle();
        bundle.putInt("mode", prefs.getInt("mode", 0));
        bundle.putBoolean("enabled", prefs.getBoolean("enabled", false));
        bundle.putBoolean("notifications", prefs.getBoolean("notifications", false));
        bundle.putString("policies", prefs.getString("policies", "{}"));
        bundle.putString("generation", prefs.getString("generation", ""));
        bundle.putString("title", prefs.getString("title", ""));
        bundle.putInt("count", prefs.getInt("count", 0));
        // The string sets are copied into new lists, so the provider's in-place retainAll never
        // touches the set held by the prefs.
        bundle.putStringArrayList("originals", new ArrayList<>(prefs.getStringSet(
                "originals", Collections.emptySet())));
        bundle.putStringArrayList("restore", new ArrayList<>(prefs.getStringSet(
                "restore", Collections.emptySet())));
        bundle.putString("version", prefs.getString("version", ""));
        // The status holds a fixed default message until a launcher has reported.
        bundle.putString("status", prefs.getString("status", "等待桌面连接"));
        bundle.putString("error", prefs.getString("error", ""));
        bundle.putInt("replacements", prefs.getInt("replacements", 0));
        bundle.putInt("animations", prefs.getInt("animations", 0));
        bundle.putInt("loaded", prefs.getInt("loaded", 0));
        bundle.putInt("loadFailures", prefs.getInt("loadFailures", 0));
        bundle.putLong("seen", prefs.getLong("seen", 0));
        // These last three values are computed at read time rather than read from these keys.
        bundle.putBoolean("systemThemed", systemThemed(context));
        bundle.putBoolean("coverMonet", ShadeStore.coverMonet(context));
        bundle.putBoolean("windowMonet", ShadeStore.windowMonet(context));
        return bundle;
    }

    /**
     * Only modes 0 to 2 are accepted; a mode of 3, for example, throws before anything is written.
     */
    public static void save(Context context, int mode) {
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("icon mode");
        }
        prefs(context).edit().putInt("mode", mode).apply();
        refresh(context);
    }

    /**
     * Sends the "all" extra as false here and as true in refreshAll; receivers decide what the
     * flag means.
     */
    public static void refresh(Context context) { broadcast(context, false); }
    public static void refreshAll(Context context) { broadcast(context, true); }

    private static void broadcast(Context context, boolean all) {
        ArrayList<String> targets = new ArrayList<>(
                LauncherTargets.targets(context));
        // Each package gets its own targeted broadcast, so a fixed package that is not installed
        // simply receives nothing.
        targets.addAll(List.of(SYSTEM_UI, SETTINGS, "android",
                ModuleIdentity.CURRENT.packageName()));
        for (String packageName : targets) {
            context.sendBroadcast(new Intent(REFRESH)
                    .setPackage(packageName)
                    .putExtra("all", all)
                    .addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        }
    }

    public static void enabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
        refresh(context);
    }

    public static void notifications(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("notifications", enabled).apply();
        refresh(context);
    }

    /**
     * Makes an imported library generation the current one, with the title of the source it was
     * imported from and the number of packages written.
     */
    public static void library(Context context, String generation, String title, int count) {
        prefs(context).edit().putString("generation", generation).putString("title", title)
                .putInt("count", count).apply();
        refresh(context);
    }

    /**
     * Edits a copy of the stored set, since changing the set returned by getStringSet in place is
     * not reliably saved.
     */
    public static void original(Context context, String packageName, boolean enabled) {
        if (!IconArchive.validPackage(packageName)) throw new IllegalArgumentException("package");
        HashSet<String> values = new HashSet<>(prefs(context).getStringSet("originals",
                Collections.emptySet()));
        if (enabled) values.add(packageName);
        else values.remove(packageName);
        prefs(context).edit().putStringSet("originals", values).apply();
        refresh(context);
    }

    /**
     * The themed flag counts only for the home app that reported it; after the default home
     * changes, this returns false until the new home reports.
     */
    public static boolean systemThemed(Context context) {
        String home = LauncherTargets.home(context);
        return home != null && home.equals(prefs(context).getString("system_themed_home", ""))
                && prefs(context).getBoolean("system_themed", false);
    }

    /**
     * A bundle holding only systemThemed updates the theme flag and stops. Any other bundle
     * overwrites every status field, using empty strings and zeros for the keys it lacks.
     */
    static void report(Context context, Bundle bundle) {
        if (bundle.containsKey("systemThemed")) {
            String home = LauncherTargets.home(context);
            if (home == null) throw new SecurityException("no trusted HOME");
            boolean themed = bundle.getBoolean("systemThemed");
            // Writes and refreshes only when the value or the home differs, so repeated identical
            // reports send no broadcast.
            if (themed != systemThemed(context)
                    || !home.equals(prefs(context).getString("system_themed_home", ""))) {
                // commit is synchronous, so a failed write reaches the reporting caller as an
                // exception instead of being lost.
                if (!prefs(context).edit()
                        .putBoolean("system_themed", themed)
                        .putString("system_themed_home", home)
                        .commit()) {
                    throw new IllegalStateException("theme report not persisted");
                }
                refresh(context);
            }
            // A size of 1 means systemThemed was the only key sent.
            if (bundle.size() == 1) return;
        }
        // seen stores elapsed realtime since boot, so it can be compared only within the same
        // boot.
        prefs(context).edit()
                .putString("version", bundle.getString("version", ""))
                .putString("status", limit(bundle.getString("status", "")))
                .putString("error", limit(bundle.getString("error", "")))
                .putInt("replacements", bundle.getInt("replacements"))
                .putInt("animations", bundle.getInt("animations"))
                .putInt("loaded", bundle.getInt("loaded"))
                .putInt("loadFailures", bundle.getInt("loadFailures"))
                .putLong("seen", SystemClock.elapsedRealtime())
                .apply();
    }

    /**
     * Caps text at 240 characters; a 300-character error, for example, keeps its first 240.
     */
    private static String limit(String value) {
        return value.substring(0, Math.min(value.length(), 240));
    }
}
