/*
 * Persists background-management settings in device-protected preferences and turns them back into
 * policy objects. Global switches are plain booleans. Per-package rules and wake-lock overrides
 * are each one JSON object keyed by package name and stored as a string. Writers read that string,
 * edit one package's entry, write it back under the class lock and then notify observers of URI.
 * Readers go through read, which snapshots every key into a Bundle that settings and
 * wakeLockSettings parse, while observed process names are a separate capped string set per
 * package that sends no notification.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-package controls, app observations, autostart and wake-lock state. */
public final class BackgroundStore {
    /**
     * Content URI passed to notifyChange after each saved setting, so components observing it can
     * reload.
     */
    public static final Uri URI = Uri.parse("content://" + ModuleIdentity.CURRENT.authority("background") + "/config");
    static final String OBSERVED = "observed:";
    /**
     * Cap on distinct process names remembered per package; recordProcess stops adding once this
     * many are stored.
     */
    static final int MAX_OBSERVED_PROCESSES = 64;
    private static final String PREFS = "background_management";
    private static final String RULES = "rules";
    private static final String KEEP_ACTIVE = "keep_active";
    private static final String PROTECT_BACKGROUND = "protect_background";
    private static final String RETAINED_PROCESSES = "retained_processes";
    private static final String PROTECT_PLAYBACK = "protect_playback";
    private static final String AUTOSTART = "autostart";
    private static final String ENABLED = "enabled";
    private static final String AUTOSTART_ENABLED = "autostart_enabled";
    private static final String WAKE_LOCKS_ENABLED = "background_wake_locks_enabled";
    private static final String WAKE_LOCKS = "background_wake_locks";
    /**
     * Used for every package with no saved wake-lock entry: a 30 s delay, then 15 s of holding
     * allowed per 60 s window.
     */
    public static final WakeLockRule DEFAULT_WAKE_LOCK_RULE = new WakeLockRule(30, 15, 60);

    private BackgroundStore() {
    }

    public static SharedPreferences prefs(Context context) {
        // Device-protected storage, readable before the user first unlocks.
        return context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Requires a user-installed app and also rejects two fixed package names.
     */
    public static boolean eligible(ApplicationInfo info) {
        return userInstalled(info)
                && !"dev.nativecomplements.module".equals(info.packageName)
                && !ModuleIdentity.CURRENT.packageName().equals(info.packageName);
    }

    /**
     * Accepts app uids from 10000 up to but not including 100000, which is the first user's app
     * range, and rejects anything flagged system, persistent or updated system app; null info
     * fails.
     */
    static boolean userInstalled(ApplicationInfo info) {
        return info != null
                && info.uid >= 10_000
                && info.uid < 100_000
                && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    /**
     * Snapshots all keys with their defaults: both features off, empty JSON for both maps, and
     * wake-lock limiting on unless it was turned off.
     */
    static Bundle read(Context context) {
        SharedPreferences prefs = prefs(context);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ENABLED, prefs.getBoolean(ENABLED, false));
        bundle.putBoolean(AUTOSTART_ENABLED, prefs.getBoolean(AUTOSTART_ENABLED, false));
        bundle.putString(RULES, prefs.getString(RULES, "{}"));
        bundle.putString(WAKE_LOCKS, prefs.getString(WAKE_LOCKS, "{}"));
        bundle.putBoolean(WAKE_LOCKS_ENABLED, prefs.getBoolean(WAKE_LOCKS_ENABLED, true));
        return bundle;
    }

    public static WakeLockSettings wakeLockSettings(Context context) {
        return wakeLockSettings(read(context));
    }

    static WakeLockSettings wakeLockSettings(Bundle bundle) {
        if (bundle == null) return new WakeLockSettings(false, Map.of(), Set.of());
        Map<String, WakeLockRule> rules = new HashMap<>();
        Set<String> exempt = new TreeSet<>();
        JSONObject saved = object(bundle.getString(WAKE_LOCKS));
        // Each entry is either false, meaning exempt, or an object of delay, budget and period. A
        // missing field becomes -1, which WakeLockRule rejects, so that entry is dropped like any
        // out-of-range one and the package falls back to the default. Values that are neither
        // false nor objects are ignored, and a null bundle yields a disabled, empty result.
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String pkg = keys.next();
            if (Boolean.FALSE.equals(saved.opt(pkg))) {
                exempt.add(pkg);
                continue;
            }
            JSONObject entry = saved.optJSONObject(pkg);
            if (entry == null) continue;
            try {
                rules.put(pkg, new WakeLockRule(
                        entry.optInt("delay", -1),
                        entry.optInt("budget", -1),
                        entry.optInt("period", -1)));
            } catch (IllegalArgumentException ignored) {
                // Entries outside the allowed ranges are skipped.
            }
        }
        return new WakeLockSettings(
                bundle.getBoolean(WAKE_LOCKS_ENABLED, true), Map.copyOf(rules), Set.copyOf(exempt));
    }

    public static void wakeLocksEnabled(Context context, boolean enabled) {
        save(context, prefs(context).edit().putBoolean(WAKE_LOCKS_ENABLED, enabled));
    }

    public static void wakeLockRule(
            Context context, String pkg, WakeLockRule rule) {
        // The default is stored as a missing entry; false marks the package exempt.
        Object entry = Boolean.FALSE;
        // Putting null into an org.json object removes the key, so a default rule clears any
        // earlier override or exemption. A null rule stores false, so WakeLockSettings.rule
        // returns null for that package.
        if (DEFAULT_WAKE_LOCK_RULE.equals(rule)) {
            entry = null;
        } else if (rule != null) {
            try {
                entry = new JSONObject()
                        .put("delay", rule.delaySeconds())
                        .put("budget", rule.budgetSeconds())
                        .put("period", rule.periodSeconds());
            } catch (JSONException invalid) {
                throw new IllegalArgumentException("wake lock budget", invalid);
            }
        }
        setAppOption(context, WAKE_LOCKS, pkg, entry);
    }

    /**
     * Read-modify-write of one package's entry in a JSON map, synchronized on the class so
     * concurrent writers in this process don't overwrite each other's edits.
     */
    private static synchronized void setAppOption(
            Context context, String key, String pkg, Object value) {
        JSONObject options = object(prefs(context).getString(key, "{}"));
        try {
            options.put(pkg, value);
        } catch (JSONException malformed) {
            throw new IllegalArgumentException("background option", malformed);
        }
        save(context, prefs(context).edit().putString(key, options.toString()));
    }

    public static BackgroundPolicy.Settings settings(Context context) {
        return settings(read(context));
    }

    /**
     * Packages whose row is not an object are skipped. A mode that storedMode doesn't recognize
     * becomes SMART, and an unknown or blank batch name becomes null through value.
     */
    static BackgroundPolicy.Settings settings(Bundle bundle) {
        if (bundle == null) return new BackgroundPolicy.Settings(false, false, Map.of());
        Map<String, BackgroundPolicy.AppRule> rules = new HashMap<>();
        JSONObject json = object(bundle.getString(RULES));
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String pkg = i.next();
            JSONObject row = json.optJSONObject(pkg);
            if (row == null) continue;
            BackgroundPolicy.Mode mode = BackgroundPolicy.storedMode(row.optString("mode"));
            if (mode == null) mode = BackgroundPolicy.Mode.SMART;
            BackgroundPolicy.Action batch = value(BackgroundPolicy.Action.class, row.optString("batch"), null);
            Map<String, BackgroundPolicy.Action> actions = new HashMap<>();
            JSONObject processes = row.optJSONObject("processes");
            if (processes != null) {
                for (Iterator<String> names = processes.keys(); names.hasNext(); ) {
                    String name = names.next();
                    // Example: for package com.example, RECLAIM stored under com.example:push is
                    // read as FREEZE, RECLAIM under com.example is parsed by name, and values
                    // naming no Action are dropped.
                    String stored = processes.optString(name);
                    // A legacy RECLAIM on a child process is read as FREEZE.
                    BackgroundPolicy.Action action = "RECLAIM".equals(stored) && name.startsWith(pkg + ":")
                            ? BackgroundPolicy.Action.FREEZE : value(BackgroundPolicy.Action.class, stored, null);
                    if (action != null) actions.put(name, action);
                }
            }
            // Playback stays protected unless the package supports an override.
            boolean protectPlayback = !BackgroundPolicy.supportsPlaybackOverride(pkg)
                    || row.optBoolean(PROTECT_PLAYBACK, BackgroundPolicy.defaultPlaybackProtection(pkg));
            // The legacy scalar applies only while no retained list has been saved.
            JSONArray retained = row.optJSONArray(RETAINED_PROCESSES);
            // Example: a row with protect_background true and no retained_processes array yields
            // legacyRetain true; once protectProcess saves any array, even an empty one, the
            // scalar is ignored.
            boolean legacyRetain = retained == null && row.optBoolean(PROTECT_BACKGROUND);
            // autostart counts only when it is stored as the JSON boolean true.
            rules.put(pkg, new BackgroundPolicy.AppRule(mode, batch, actions, protectPlayback,
                    row.optBoolean(KEEP_ACTIVE), legacyRetain, Boolean.TRUE.equals(row.opt(AUTOSTART)),
                    retainedProcesses(retained)));
        }
        return new BackgroundPolicy.Settings(
                bundle.getBoolean(ENABLED), bundle.getBoolean(AUTOSTART_ENABLED), rules);
    }

    public static void enabled(Context context, boolean value) {
        save(context, prefs(context).edit().putBoolean(ENABLED, value));
    }

    public static void autostartEnabled(Context context, boolean value) {
        save(context, prefs(context).edit().putBoolean(AUTOSTART_ENABLED, value));
    }

    /**
     * Each per-package setter holds the class lock, so its read-modify-write of the rules string
     * through change is not interleaved with another.
     */
    public static synchronized void mode(Context context, String pkg, BackgroundPolicy.Mode mode) {
        change(context, pkg, row -> row.put("mode", mode.name()));
    }

    public static synchronized void autostart(Context context, String pkg, boolean enabled) {
        change(context, pkg, row -> row.put(AUTOSTART, enabled));
    }

    /**
     * Packages without override support are refused, because settings forces their playback
     * protection on anyway.
     */
    public static synchronized void protectPlayback(Context context, String pkg, boolean enabled) {
        if (!BackgroundPolicy.supportsPlaybackOverride(pkg)) {
            throw new IllegalArgumentException("playback override");
        }
        change(context, pkg, row -> row.put(PROTECT_PLAYBACK, enabled));
    }

    public static synchronized void keepActive(Context context, String pkg, boolean enabled) {
        change(context, pkg, row -> row.put(KEEP_ACTIVE, enabled));
    }

    /**
     * Invalid process names make this a silent no-op. Example: the legacy scalar is set, no list
     * is saved, and the main process is turned off; the set starts as {main}, loses it and [] is
     * saved, which also ends the legacy fallback.
     */
    public static synchronized void protectProcess(
            Context context, String pkg, String name, String main, boolean enabled) {
        if (!validProcessName(name) || !validProcessName(main)) return;
        change(context, pkg, row -> {
            JSONArray saved = row.optJSONArray(RETAINED_PROCESSES);
            Set<String> names = retainedProcesses(saved);
            // Carry the legacy scalar over to the main process.
            if (saved == null && row.optBoolean(PROTECT_BACKGROUND)) names.add(main);
            if (enabled) names.add(name);
            else names.remove(name);
            row.put(RETAINED_PROCESSES, new JSONArray(names));
        });
    }

    /**
     * Returns a sorted, duplicate-free mutable set; a null array gives an empty one that callers
     * may add to.
     */
    private static Set<String> retainedProcesses(JSONArray saved) {
        Set<String> names = new TreeSet<>();
        if (saved == null) return names;
        for (int i = 0; i < saved.length(); i++) {
            Object value = saved.opt(i);
            // Missing, non-string and invalid rows are skipped.
            if (value instanceof String name && validProcessName(name)) names.add(name);
        }
        return names;
    }

    /**
     * Allows up to 255 letters, digits, underscores, dots and colons; the colon is what marks
     * child process names in settings.
     */
    private static boolean validProcessName(String name) {
        return name != null && name.length() <= 255 && name.matches("[a-zA-Z0-9_.:]+");
    }

    /**
     * A package-wide action removes all per-process overrides, and a null action also clears the
     * batch entry.
     */
    public static synchronized void batch(Context context, String pkg, BackgroundPolicy.Action action) {
        change(context, pkg, row -> {
            if (action == null) row.remove("batch");
            else row.put("batch", action.name());
            // Freezing the whole package clears keep-active.
            if (action == BackgroundPolicy.Action.FREEZE) row.put(KEEP_ACTIVE, false);
            row.remove("processes");
        });
    }

    /**
     * A null action removes just that process's override. The processes object is put back on the
     * row because a new one is created when none existed.
     */
    public static synchronized void process(
            Context context, String pkg, String name, BackgroundPolicy.Action action) {
        change(context, pkg, row -> {
            // Freezing the main or message process clears keep-active.
            if ((pkg.equals(name) || BackgroundPolicy.messageProcess(pkg, name, pkg))
                    && action == BackgroundPolicy.Action.FREEZE) row.put(KEEP_ACTIVE, false);
            JSONObject processes = row.optJSONObject("processes");
            if (processes == null) processes = new JSONObject();
            if (action == null) processes.remove(name);
            else processes.put(name, action.name());
            row.put("processes", processes);
        });
    }

    /**
     * Returns a copy because the set from getStringSet must not be modified; an unknown package
     * gives an empty set.
     */
    public static Set<String> observedProcesses(Context context, String pkg) {
        return Set.copyOf(prefs(context)
                .getStringSet(OBSERVED + pkg, Set.of()));
    }

    /**
     * Package names may not contain colons, unlike process names. Nothing is written when the name
     * is already known or 64 names are stored. Otherwise the set is copied into a new TreeSet and
     * written back, with no change notification.
     */
    static synchronized void recordProcess(Context context, String pkg, String name) {
        if (pkg == null || name == null
                || pkg.length() > 255 || name.length() > 255
                || !pkg.matches("[a-zA-Z0-9_.]+")
                || !name.matches("[a-zA-Z0-9_.:]+")) {
            return;
        }
        Set<String> names = new TreeSet<>(observedProcesses(context, pkg));
        if (names.size() >= MAX_OBSERVED_PROCESSES || !names.add(name)) return;
        prefs(context).edit().putStringSet(OBSERVED + pkg, names).apply();
    }

    private interface Edit {
        void update(JSONObject row) throws JSONException;
    }

    /**
     * Loads the rules map, applies the edit to the package's row (a fresh object if absent) and
     * saves the whole map. A JSONException from the edit is rethrown as IllegalArgumentException
     * before anything is saved. Every caller holds the class lock, which keeps this sequence
     * atomic within the process.
     */
    private static void change(Context context, String pkg, Edit edit) {
        JSONObject rules = object(prefs(context).getString(RULES, "{}"));
        JSONObject row = rules.optJSONObject(pkg);
        if (row == null) row = new JSONObject();
        try {
            edit.update(row);
            rules.put(pkg, row);
        } catch (JSONException malformed) {
            throw new IllegalArgumentException("background rule", malformed);
        }
        save(context, prefs(context).edit().putString(RULES, rules.toString()));
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * observers notified next in this process read the new values.
     */
    private static void save(Context context, SharedPreferences.Editor edit) {
        edit.apply();
        context.getContentResolver().notifyChange(URI, null);
    }

    /**
     * Null or unparsable text reads as an empty map, so corrupt storage behaves like no saved
     * settings.
     */
    private static JSONObject object(String serialized) {
        try {
            return new JSONObject(serialized == null ? "{}" : serialized);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns fallback when no constant has exactly that name, including the empty string that
     * optString returns for a missing field.
     */
    private static <T extends Enum<T>> T value(Class<T> type, String key, T fallback) {
        try {
            return Enum.valueOf(type, key);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public record WakeLockRule(
            int delaySeconds, int budgetSeconds, int periodSeconds) {
        /**
         * Delay must be 0–120 s, period 30–300 s, and budget 1–60 s and strictly below the period;
         * for example, (0, 60, 60) is rejected because the budget equals the period.
         */
        public WakeLockRule {
            if (delaySeconds < 0
                    || delaySeconds > 120
                    || periodSeconds < 30
                    || periodSeconds > 300
                    || budgetSeconds < 1
                    || budgetSeconds > 60
                    || budgetSeconds >= periodSeconds) {
                throw new IllegalArgumentException("wake lock budget");
            }
        }
    }

    public record WakeLockSettings(
            boolean enabled,
            Map<String, WakeLockRule> overrides,
            Set<String> exempt) {
        /**
         * Exempt packages get null; otherwise the saved override, else the default rule.
         */
        public WakeLockRule rule(String pkg) {
            return exempt.contains(pkg) ? null : overrides.getOrDefault(pkg, DEFAULT_WAKE_LOCK_RULE);
        }
    }
}
