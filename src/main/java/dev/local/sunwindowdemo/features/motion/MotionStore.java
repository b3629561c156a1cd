/*
 * Persists per-app motion access settings in device-protected SharedPreferences and returns them
 * as a Bundle snapshot. The writers enabled, mode and all stamp updated_at and notify observers of
 * URI through save, so observers can call read again after a change. Rules are stored as one JSON
 * object string that maps package names to modes 0–2, capped at 300 entries. Packages without a
 * rule use the default mode. backend records status on its own and neither stamps updated_at nor
 * notifies.
 */
package dev.local.sunwindowdemo.features.motion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class MotionStore {
    public static final Uri URI = Uri.parse("content://dev.nativecomplements.module.motion/config");
    /**
     * Device-protected storage keeps these values readable before the user first unlocks the
     * device.
     */
    public static SharedPreferences prefs(Context c) { return c.createDeviceProtectedStorageContext().getSharedPreferences("motion_access", 0); }
    public static Bundle read(Context c) {
        SharedPreferences p = prefs(c); Bundle b = new Bundle();
        b.putBoolean("enabled", p.getBoolean("enabled", false));
        b.putInt("default_mode", MotionPolicy.resolve(p.getInt("default_mode", 0), null));
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<Integer> modes = new ArrayList<>();
        try { JSONObject rules = new JSONObject(p.getString("rules", "{}"));
            // Malformed JSON falls into the catch below and yields empty arrays. Out-of-range
            // modes are skipped, and at most 300 valid rules are returned, with packages and modes
            // kept parallel index for index.
            for (Iterator<String> it = rules.keys(); it.hasNext() && packages.size() < 300;) {
                String pkg = it.next(); int mode = rules.optInt(pkg, 0);
                if (mode >= MotionPolicy.ALLOW && mode <= MotionPolicy.ALWAYS) {
                    packages.add(pkg); modes.add(mode);
                }
            }
        } catch (Exception ignored) {}
        b.putStringArray("packages", packages.toArray(new String[0]));
        b.putIntArray("modes", modes.stream().mapToInt(Integer::intValue).toArray());
        b.putString("backend_version", p.getString("backend_version", ""));
        b.putString("backend_error", p.getString("backend_error", ""));
        b.putLong("backend_seen", p.getLong("backend_seen", 0));
        b.putLong("updated_at", p.getLong("updated_at", 0));
        return b;
    }
    public static void enabled(Context c, boolean on) { save(c, prefs(c).edit().putBoolean("enabled", on)); }
    public static synchronized void mode(Context c, String pkg, int mode) {
        // The package name needs at least one dot and a letter first: "com.example" passes, while
        // "example" and "1app.x" throw.
        if (!pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
                || mode < MotionPolicy.ALLOW || mode > MotionPolicy.ALWAYS)
            throw new IllegalArgumentException("motion rule");
        try { JSONObject rules = new JSONObject(prefs(c).getString("rules", "{}"));
            // A rule equal to the default mode is redundant and gets dropped
            if (mode == prefs(c).getInt("default_mode", 0)) rules.remove(pkg);
            else { if (!rules.has(pkg) && rules.length() >= 300) throw new IllegalArgumentException("最多 300 条单独规则"); rules.put(pkg, mode); }
            save(c, prefs(c).edit().putString("rules", rules.toString()));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    public static synchronized void all(Context c, int mode) {
        if (mode < MotionPolicy.ALLOW || mode > MotionPolicy.ALWAYS)
            throw new IllegalArgumentException("motion default");
        // Clearing the rules keeps the invariant that no rule repeats the default.
        save(c, prefs(c).edit().putInt("default_mode", mode).putString("rules", "{}"));
    }
    /**
     * apply updates the in-memory values at once and writes to disk asynchronously.
     */
    private static void save(Context c, SharedPreferences.Editor e) { e.putLong("updated_at", System.currentTimeMillis()).apply(); c.getContentResolver().notifyChange(URI, null); }
    public static void backend(Context c, String version, String error) {
        prefs(c).edit().putString("backend_version", version).putString("backend_error", error)
            .putLong("backend_seen", SystemClock.elapsedRealtime()).apply();
    }
}
