/*
 * Gives typed access to the module's settings in SharedPreferences, and every integer is clamped
 * to its allowed range through Rules.clamp. Preferences come from the static hostPreferences when
 * set, otherwise from the app's own "corner" file. Constructing a Config inside the module's own
 * package also seeds missing enabled and longBackWindow flags once. Shortcut targets are stored
 * three ways: a JSON key array, a parallel label object and a comma-joined legacy apps list.
 * Readers migrate older payloads, and writers validate and commit all three together.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Config {
    /**
     * Heat slider range, and the most shortcut targets this class keeps anywhere.
     */
    static final int HEAT_MIN = 36, HEAT_MAX = 72, MAX_TARGETS = 12;
    static final int DEFAULT_WINDOW_DIM = 20;
    public static final String HOST_PREFERENCES =
            ModuleIdentity.CURRENT.hostPreferences();
    /**
     * Volatile static, so a snapshot installed by one thread is seen by Configs created later on
     * other threads. When it is set, seeding and target rewrites are skipped.
     */
    static volatile SharedPreferences hostPreferences;

    final SharedPreferences prefs;
    public Config(Context context) {
        prefs = hostPreferences != null ? hostPreferences
                : context.getSharedPreferences("corner", 0);
        if (hostPreferences == null
                && ModuleIdentity.CURRENT.packageName().equals(context.getPackageName())) {
            // Synchronized on the class so concurrent constructors do not both seed defaults. The
            // contains check exits once both flags exist.
            synchronized (Config.class) {
                if (prefs.contains("enabled")
                        && prefs.contains("longBackWindow")) return;
                // Any stored key, or a package updated after its first install, marks an existing
                // installation. Existing installations get enabled and longBackWindow set to true,
                // and a fresh install gets false.
                boolean existingInstallation = !prefs.getAll().isEmpty();
                if (!existingInstallation) {
                    try {
                        var info = context.getPackageManager().getPackageInfo(
                                ModuleIdentity.CURRENT.packageName(), 0);
                        existingInstallation = info.firstInstallTime > 0
                                && info.lastUpdateTime > info.firstInstallTime;
                    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
                }
                var editor = prefs.edit();
                if (!prefs.contains("enabled"))
                    editor.putBoolean("enabled", existingInstallation);
                if (!prefs.contains("longBackWindow"))
                    editor.putBoolean("longBackWindow", existingInstallation);
                // commit is used instead of apply so a failed write throws rather than leaving
                // defaults unseeded.
                if (!editor.commit())
                    throw new IllegalStateException("window settings migration failed");
            }
        }
    }

    boolean longBackWindow() { return prefs.getBoolean("longBackWindow", false); }
    boolean enabled() { return prefs.getBoolean("enabled", true); }
    /**
     * Out-of-range stored values are clamped, not rejected; for example, distance stored as 10
     * reads as 24.
     */
    int number(String key, int def, int min, int max) {
        return Rules.clamp(prefs.getInt(key, def), min, max);
    }
    int heat() { return number("heat", HEAT_MIN, HEAT_MIN, HEAT_MAX); }
    boolean hideTopHint() { return prefs.getBoolean("hideTopHint", false); }
    int distance() { return number("distance", 42, 24, 100); }
    int selectionDistance() { return number("selectionDistance", 90, 50, 100); }
    int radius() { return number("radius", 180, 120, 260); }
    int icon() { return number("icon", 44, 32, 56); }
    int fanCount() { return number("fanCount", 4, 1, 5); }
    boolean landscapeOff() { return prefs.getBoolean("landscape", true); }
    boolean keyboardOff() { return prefs.getBoolean("keyboard", true); }
    boolean hideRecents() { return prefs.getBoolean("hideRecents", false); }
    boolean autoMinimizeOnOpen() { return prefs.getBoolean("autoMinimizeOnOpen", true); }
    boolean endOnClose() { return prefs.getBoolean("endOnClose", false); }
    boolean keepEdgeAwake() { return prefs.getBoolean("keepEdgeAwake", false); }
    boolean doubleClose() { return prefs.getBoolean("doubleClose", false); }
    boolean contactSwitch() { return prefs.getBoolean("contactSwitch", false); }
    boolean notificationWindow() {
        return prefs.getBoolean("notificationWindow", true);
    }
    boolean landscapeShareWindow() {
        return prefs.getBoolean("landscapeShareWindow", true);
    }
    boolean swipeMini() { return prefs.getBoolean("swipeMini", false); }
    boolean swipeMiniHint() { return prefs.getBoolean("swipeMiniHint", true); }
    boolean showHeat() { return prefs.getBoolean("showHeat", false); }
    boolean menuBlur() { return prefs.getBoolean("menuBlur", false); }
    int windowDim() { return number("windowDim", DEFAULT_WINDOW_DIM, 0, 100); }

    /**
     * Legacy reader: splits the comma list, drops invalid names and duplicates while keeping
     * order, and stops at MAX_TARGETS. An empty string yields an empty list.
     */
    List<String> apps() {
        final Set<String> out = new LinkedHashSet<>();
        for (final var app : prefs.getString("apps", "").split(","))
            if (Rules.validPackage(app) && out.size() < MAX_TARGETS) out.add(app);
        return new ArrayList<>(out);
    }

    /**
     * Reads the stored shortcut keys, falling back to the legacy package list,
     * and rewrites the stored payload when it differs from the cleaned keys.
     */
    public List<String> targets() {
        if (!prefs.contains("targets")) return apps();
        final var keys = new LinkedHashSet<String>();
        try {
            final var array = new org.json.JSONArray(prefs.getString("targets", "[]"));
            for (int index = 0; index < array.length() && keys.size() < MAX_TARGETS;
                 index++) {
                final var key = array.optString(index, "");
                if (ShortcutTarget.validKey(key)) keys.add(key);
            }
        } catch (org.json.JSONException ignored) {}
        final var migrated = new ArrayList<>(keys);
        final var exact = new org.json.JSONArray(migrated).toString();
        // Rewrites only when the cleaned array string differs from what is stored, so repeated
        // reads cause no writes. Labels are kept only for surviving keys, with "" for missing
        // ones.
        if (hostPreferences == null
                && !exact.equals(prefs.getString("targets", "[]"))) {
            var labels = new org.json.JSONObject();
            try {
                final var oldLabels = new org.json.JSONObject(
                        prefs.getString("targetLabels", "{}"));
                for (final var key : migrated) labels.put(key, oldLabels.optString(key, ""));
            } catch (org.json.JSONException ignored) {}
            List<String> legacyPackages = new ArrayList<>();
            for (final var key : migrated)
                if (Rules.validPackage(key)) legacyPackages.add(key);
            prefs.edit()
                    .putString("targets", exact)
                    .putString("apps", String.join(",", legacyPackages))
                    .putString("targetLabels", labels.toString())
                    .apply();
        }
        return migrated;
    }

    Map<String, String> targetLabels() {
        Map<String, String> out = new HashMap<>();
        try {
            final var labels = new org.json.JSONObject(
                    prefs.getString("targetLabels", "{}"));
            // Reading through targets() keeps labels in step with the cleaned key list, and may
            // trigger its migration. Blank labels are left out.
            for (final var key : targets()) {
                final var label = labels.optString(key, "");
                if (!label.isBlank()) out.put(key, label);
            }
        } catch (org.json.JSONException ignored) {}
        return out;
    }

    void targets(List<String> keys) { targets(keys, null); }

    /**
     * Keys must be present, number at most MAX_TARGETS, be valid and be unique. Labels must match
     * them one to one, each non-null and at most 200 characters. Combined, the key and label JSON
     * must stay within 131072 characters. Returns the key-to-label object.
     */
    static org.json.JSONObject validateTargets(
            List<String> keys, List<String> labels
    ) {
        if (keys == null || keys.size() > MAX_TARGETS)
            throw new IllegalArgumentException("shortcut limit");
        if (labels == null || labels.size() != keys.size()
                || labels.stream().anyMatch(label -> label == null || label.length() > 200))
            throw new IllegalArgumentException("shortcut names");
        final var unique = new LinkedHashSet<String>();
        final var labelMap = new org.json.JSONObject();
        for (int index = 0; index < keys.size(); index++) {
            final var key = keys.get(index);
            if (!ShortcutTarget.validKey(key) || !unique.add(key))
                throw new IllegalArgumentException("shortcut key");
            try {
                labelMap.put(key, labels.get(index));
            } catch (org.json.JSONException error) {
                throw new IllegalArgumentException(error);
            }
        }
        if (new org.json.JSONArray(keys).toString().length()
                + labelMap.toString().length() > 131_072)
            throw new IllegalArgumentException("shortcut payload");
        return labelMap;
    }

    /** Validate and commit one atomic shortcut snapshot plus its display labels. */
    void targets(List<String> keys, List<String> labels) {
        // With no labels given, existing labels are carried over by key, so saving only a key list
        // keeps the names. Null keys skip this and fail in validateTargets.
        if (labels == null && keys != null) {
            final var current = targetLabels();
            labels = new ArrayList<>();
            for (final var key : keys) labels.add(current.getOrDefault(key, ""));
        }
        final var labelMap = validateTargets(keys, labels);
        List<String> legacyPackages = new ArrayList<>();
        for (final var key : keys)
            if (Rules.validPackage(key)) legacyPackages.add(key);
        // One commit writes all three entries together and throws on failure, so callers see a
        // failed save.
        if (!prefs.edit()
                .putString("targets", new org.json.JSONArray(keys).toString())
                .putString("apps", String.join(",", legacyPackages))
                .putString("targetLabels", labelMap.toString())
                .commit())
            throw new IllegalStateException("shortcut save failed");
    }

    /**
     * Legacy writer: goes through targets, so apps saved this way also keep their existing labels.
     */
    void apps(List<String> apps) { targets(apps); }

    /**
     * Returns a copy, so callers cannot modify the set held by the preferences.
     */
    Set<String> blocked() { return new LinkedHashSet<>(prefs.getStringSet("blocked", Set.of())); }

    /** Packages excluded from the window; invalid package names are skipped. */
    public Set<String> windowExcludedPackages() {
        final var out = new LinkedHashSet<String>();
        for (final var value : prefs.getStringSet("windowExcludedPackages", Set.of())) {
            if (Rules.validPackage(value)) out.add(value);
        }
        return out;
    }

    /**
     * Invalid names are dropped before saving. apply writes asynchronously, so a failed write is
     * not reported.
     */
    void windowExcludedPackages(Set<String> packages) {
        final var clean = new LinkedHashSet<String>();
        for (final var value : packages) {
            if (Rules.validPackage(value)) clean.add(value);
        }
        prefs.edit().putStringSet("windowExcludedPackages", clean).apply();
    }
}
