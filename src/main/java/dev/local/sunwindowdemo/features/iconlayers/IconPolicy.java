/*
 * Holds per-package icon settings and persists them as one JSON object under the "policies"
 * preference, next to an "originals" string set whose members always read back with color forced
 * to ORIGINAL. parse and from turn stored JSON into policies, clamping every mode and blanking
 * malformed asset values; json applies the same clamping on the way out, so stored data stays in
 * range. save and batch do a read-modify-write of both preferences, folding matching "originals"
 * entries into the JSON, then hand the result to publish, which commits, prunes overrides and
 * refreshes the store.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class IconPolicy {
    /**
     * Color modes; ORIGINAL is the upper bound range accepts for color.
     */
    public static final int FOLLOW = 0, MANUAL = 1, ALGORITHM = 2, ORIGINAL = 3;
    /**
     * Modes for the monochrome and notification layers, with UNCHANGED as the upper bound; AUTO
     * shares the value 0 with FOLLOW.
     */
    public static final int UNCHANGED = 2, UPLOAD = 1, AUTO = 0;

    public int color;
    public int monochrome;
    /**
     * notification defaults to UNCHANGED while color and monochrome default to 0, matching the
     * fallbacks in from.
     */
    public int notification = UNCHANGED;
    /**
     * Once an asset field has passed through from or json, it holds either exactly 64 lowercase
     * hex characters or an empty string.
     */
    public String background = "";
    public String foreground = "";
    public String monoImage = "";
    public String notificationImage = "";
    public String generatedBackground = "";
    public String generatedForeground = "";
    public String generatedVersion = "";

    /**
     * Maps each package name that IconArchive.validPackage accepts to its policy. An object with
     * over 10000 entries, or a string that fails to parse, yields an empty map, and a key whose
     * value isn't a JSON object maps to a default policy.
     */
    public static Map<String, IconPolicy> parse(String value) {
        Map<String, IconPolicy> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(value);
            // This is the same limit publish enforces, so nothing publish wrote is ever rejected
            // here.
            if (json.length() > 10000) return result;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (IconArchive.validPackage(key)) result.put(key, from(json.optJSONObject(key)));
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Missing keys fall back: color and monochrome to 0, notification to UNCHANGED, strings to
     * empty. Example: {"color":7,"monochrome":1} gives color 0 because 7 exceeds ORIGINAL,
     * monochrome 1 and notification 2.
     */
    private static IconPolicy from(JSONObject json) {
        IconPolicy policy = new IconPolicy();
        if (json == null) return policy;
        policy.color = range(json.optInt("color"), ORIGINAL);
        policy.monochrome = range(json.optInt("monochrome"), UNCHANGED);
        policy.notification = range(json.optInt("notification", UNCHANGED), UNCHANGED);
        policy.background = asset(json.optString("background"));
        policy.foreground = asset(json.optString("foreground"));
        policy.monoImage = asset(json.optString("monoImage"));
        policy.notificationImage = asset(json.optString("notificationImage"));
        policy.generatedBackground = asset(json.optString("generatedBackground"));
        policy.generatedForeground = asset(json.optString("generatedForeground"));
        // generatedVersion is copied unchecked, unlike the asset fields.
        policy.generatedVersion = json.optString("generatedVersion");
        return policy;
    }

    /**
     * Out-of-range values, negatives included, collapse to 0 rather than to the nearest bound:
     * range(-1, 2) and range(5, 2) both return 0.
     */
    private static int range(int value, int upper) {
        return value >= 0 && value <= upper ? value : 0;
    }

    public static String asset(String value) {
        // Anything other than exactly 64 characters of 0-9 and a-f, upper-case hex included,
        // becomes "".
        return value != null && value.matches("[a-f0-9]{64}") ? value : "";
    }

    /**
     * Reparses the whole policies string on every call; an unknown or invalid package gets a fresh
     * default policy.
     */
    public static IconPolicy read(Context context, String packageName) {
        IconPolicy policy = parse(IconLayerStore.prefs(context).getString("policies", "{}"))
                .getOrDefault(packageName, new IconPolicy());
        // Membership in originals overrides whatever color the JSON holds.
        if (IconLayerStore.prefs(context).getStringSet("originals", Set.of()).contains(packageName)) {
            policy.color = ORIGINAL;
        }
        return policy;
    }

    /**
     * Synchronized on the class together with batch, so two read-modify-write cycles on the shared
     * preferences cannot interleave within this process. Any failure, including a failed commit in
     * publish, surfaces as IllegalStateException.
     */
    public synchronized static void save(Context context, String packageName, IconPolicy policy) {
        if (!IconArchive.validPackage(packageName)) throw new IllegalArgumentException("package");
        try {
            JSONObject json = new JSONObject(IconLayerStore.prefs(context)
                    .getString("policies", "{}"));
            json.put(packageName, json(policy));
            Set<String> originals = new HashSet<>(IconLayerStore.prefs(context)
                    .getStringSet("originals", Set.of()));
            // The saved policy now carries its own color, so the package leaves originals;
            // otherwise read would keep forcing ORIGINAL over the saved value.
            originals.remove(packageName);
            publish(context, json, originals);
        } catch (Exception error) {
            throw new IllegalStateException("保存图标设置失败", error);
        }
    }

    /**
     * A -1 argument leaves that field as stored for every listed package.
     */
    public synchronized static void batch(
            Context context, java.util.Set<String> packages, int color, int monochrome, int notification) {
        if (packages.isEmpty() || packages.size() > 10000
                || packages.stream().anyMatch(value -> !IconArchive.validPackage(value))) {
            throw new IllegalArgumentException("packages");
        }
        // Batch color accepts only -1, FOLLOW, ALGORITHM or ORIGINAL, and the masks accept only
        // -1, FOLLOW or UNCHANGED; MANUAL and UPLOAD are refused.
        if (color != -1 && color != ORIGINAL && color != ALGORITHM && color != FOLLOW
                || !batchMask(monochrome) || !batchMask(notification)) {
            throw new IllegalArgumentException("mode");
        }
        // All three set to -1 is a no-op that writes nothing, not even the originals migration.
        if (color == -1 && monochrome == -1 && notification == -1) return;
        try {
            SharedPreferences prefs = IconLayerStore.prefs(context);
            JSONObject json = new JSONObject(prefs.getString("policies", "{}"));
            Set<String> originals = new HashSet<>(prefs.getStringSet("originals", Set.of()));
            for (String packageName : packages) {
                IconPolicy policy = from(json.optJSONObject(packageName));
                // Example: a package listed in originals, with color -1, is stored with color 3
                // and dropped from the set, so its state moves wholly into the JSON.
                if (originals.remove(packageName)) policy.color = ORIGINAL;
                if (color != -1) policy.color = color;
                if (monochrome != -1) policy.monochrome = monochrome;
                if (notification != -1) policy.notification = notification;
                json.put(packageName, json(policy));
            }
            publish(context, json, originals);
        } catch (Exception error) {
            throw new IllegalStateException("保存批量图标设置失败", error);
        }
    }

    private static boolean batchMask(int value) {
        return value == -1 || value == FOLLOW || value == UNCHANGED;
    }

    /**
     * Clamps with the same rules as from, so any out-of-range field is saved as 0.
     */
    private static JSONObject json(IconPolicy policy) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("color", range(policy.color, ORIGINAL));
        json.put("monochrome", range(policy.monochrome, UNCHANGED));
        json.put("notification", range(policy.notification, UNCHANGED));
        json.put("background", asset(policy.background));
        json.put("foreground", asset(policy.foreground));
        json.put("monoImage", asset(policy.monoImage));
        json.put("notificationImage", asset(policy.notificationImage));
        json.put("generatedBackground", asset(policy.generatedBackground));
        json.put("generatedForeground", asset(policy.generatedForeground));
        json.put("generatedVersion", policy.generatedVersion);
        return json;
    }

    /**
     * Caps the size before writing so that parse will accept whatever gets stored.
     */
    private static void publish(Context context, JSONObject json, Set<String> originals) {
        if (json.length() > 10000) throw new IllegalStateException("图标设置数量超出上限");
        String serialized = json.toString();
        // commit writes synchronously and returns success, which lets a failed write become an
        // exception.
        boolean committed = IconLayerStore.prefs(context).edit()
                .putString("policies", serialized)
                .putStringSet("originals", originals).commit();
        if (!committed) throw new IllegalStateException("提交图标设置失败");
        // Re-parsing the exact committed string yields the same policies that later readers will
        // see.
        java.util.Map<String, IconPolicy> published = parse(serialized);
        // Prune stored overrides only when every entry survived re-parsing.
        if (published.size() == json.length()) {
            IconOverrides.prune(context, published.values());
        }
        // Runs after every successful commit, whether or not pruning ran.
        IconLayerStore.refresh(context);
    }
}
