/*
 * Stores the barrage settings, the selected apps and a capped message history in device-protected
 * shared preferences, so they can be read before the first unlock. Each setter first migrates once
 * from the older game_mode preferences, clamps its value, writes it, then broadcasts CHANGED to
 * SystemUI with the sender's identity shared. History edits send no broadcast, and read returns
 * every setting, clamped, in one Bundle.
 */
package dev.local.sunwindowdemo.features.barrage;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import dev.local.sunwindowdemo.Rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BarrageStore {
    public static final String CHANGED = "dev.nativecomplements.module.BARRAGE_CHANGED";
    public static final String AUTHORITY = "dev.nativecomplements.module.barrage";
    public static final int HISTORY_LIMIT = 100;

    public static SharedPreferences prefs(Context ctx) {
        return ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("barrage", Context.MODE_PRIVATE);
    }

    private static void migrate(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        // The "migrated" marker makes this a one-time copy. It is committed synchronously, so the
        // apply in the calling setter lands after it.
        if (prefs.contains("migrated")) return;
        SharedPreferences old = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("game_mode", Context.MODE_PRIVATE);
        // Barrage becomes enabled only if the old store had both its enabled and barrage flags
        // set; the old games set becomes the app selection.
        prefs.edit()
                .putBoolean("enabled", old.getBoolean("enabled", false)
                        && old.getBoolean("barrage", false))
                .putStringSet("apps", new HashSet<>(old.getStringSet("games", Set.of())))
                .putBoolean("migrated", true)
                .commit();
    }

    public static Bundle read(Context ctx) {
        migrate(ctx);
        SharedPreferences p = prefs(ctx);
        Bundle b = new Bundle();
        b.putBoolean("enabled", p.getBoolean("enabled", false));
        // Stored values are clamped again on read, so an out-of-range value written some other way
        // still comes back in range.
        b.putInt("lines", lineLimit(p.getInt("lines", 3)));
        b.putInt("color", color(p.getInt("color", 0xffffffff)));
        b.putInt("speed", speed(p.getInt("speed", 100)));
        b.putInt("size", size(p.getInt("size", 18)));
        b.putStringArrayList("apps", new ArrayList<>(p.getStringSet("apps", Set.of())));
        return b;
    }

    public static void enabled(Context ctx, boolean value) {
        migrate(ctx);
        prefs(ctx).edit().putBoolean("enabled", value).apply();
        changed(ctx);
    }

    public static int lineLimit(int value) {
        return BarrageState.Companion.lineLimit(value);
    }

    public static void lines(Context ctx, int value) {
        migrate(ctx);
        prefs(ctx).edit().putInt("lines", lineLimit(value)).apply();
        changed(ctx);
    }

    /** Zero maps to opaque white; any other value is forced fully opaque. */
    public static int color(int value) {
        // For example 0x00123456 becomes 0xff123456.
        return value == 0 ? 0xffffffff : 0xff000000 | value;
    }

    public static int speed(int value) {
        // Clamps to 40..240, so 300 becomes 240.
        return Math.max(40, Math.min(240, value));
    }

    public static int size(int value) {
        // Clamps to 12..32, so 8 becomes 12.
        return Math.max(12, Math.min(32, value));
    }

    public static void color(Context ctx, int value) {
        migrate(ctx);
        prefs(ctx).edit().putInt("color", color(value)).apply();
        changed(ctx);
    }

    public static void speed(Context ctx, int value) {
        migrate(ctx);
        prefs(ctx).edit().putInt("speed", speed(value)).apply();
        changed(ctx);
    }

    public static void size(Context ctx, int value) {
        migrate(ctx);
        prefs(ctx).edit().putInt("size", size(value)).apply();
        changed(ctx);
    }

    public static void gamesChanged(Context ctx) {
        changed(ctx);
    }

    public static void select(Context ctx, String pkg, boolean value) {
        if (!Rules.validPackage(pkg)) throw new IllegalArgumentException("barrage package");
        migrate(ctx);
        // The stored set is copied because the set returned by getStringSet must not be modified.
        Set<String> apps = new HashSet<>(prefs(ctx).getStringSet("apps", Set.of()));
        if (value) apps.add(pkg);
        else apps.remove(pkg);
        // The limit is checked after the change, so only an add that would make 513 apps throws,
        // and nothing is written.
        if (apps.size() > 512) throw new IllegalArgumentException("barrage app limit");
        prefs(ctx).edit().putStringSet("apps", apps).apply();
        changed(ctx);
    }

    public static int historyCount(Context ctx) {
        return history(ctx).length();
    }

    public static ArrayList<Bundle> readHistory(Context ctx) {
        JSONArray values = history(ctx);
        ArrayList<Bundle> out = new ArrayList<>();
        // Skips entries that are not objects or whose package fails validation; missing fields
        // default to empty strings or time 0.
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) continue;
            String pkg = value.optString("package", "");
            if (!Rules.validPackage(pkg)) continue;
            Bundle bundle = new Bundle();
            bundle.putString("package", pkg);
            bundle.putLong("time", value.optLong("time", 0L));
            bundle.putString("app", value.optString("app", ""));
            bundle.putString("source", value.optString("source", ""));
            bundle.putString("text", value.optString("text", ""));
            out.add(bundle);
        }
        return out;
    }

    public static boolean addHistory(Context ctx, Bundle value) {
        String pkg = value.getString("package", "");
        if (!Rules.validPackage(pkg)) throw new IllegalArgumentException("barrage history package");
        long at = value.getLong("time", 0L);
        // A missing or non-positive time is replaced with the current wall-clock time.
        if (at <= 0) at = System.currentTimeMillis();
        String app = trim(value.getString("app", ""), 80);
        String source = trim(value.getString("source", ""), 80);
        String text = trim(value.getString("text", ""), 240);
        // An entry needs a source or a text; an app name alone is rejected.
        if (source.isEmpty() && text.isEmpty()) throw new IllegalArgumentException("barrage history content");
        try {
            JSONObject next = new JSONObject()
                    .put("package", pkg)
                    .put("time", at)
                    .put("app", app)
                    .put("source", source)
                    .put("text", text);
            JSONArray old = history(ctx);
            JSONArray values = new JSONArray().put(next);
            // The new entry goes first and old ones follow in order until HISTORY_LIMIT, so with
            // 100 stored entries the oldest one is dropped.
            for (int i = 0; i < old.length() && values.length() < HISTORY_LIMIT; i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null) values.put(item);
            }
            // commit writes synchronously and returns whether the write succeeded, which becomes
            // the result.
            return prefs(ctx).edit().putString("history", values.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void clearHistory(Context ctx) {
        prefs(ctx).edit().remove("history").apply();
    }

    private static JSONArray history(Context ctx) {
        try {
            return new JSONArray(prefs(ctx).getString("history", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static String trim(String value, int max) {
        // Line breaks become spaces so each field stays on one line; a 300-character text keeps
        // only its first 240 characters after trimming.
        String text = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return text.length() <= max ? text : text.substring(0, max);
    }

    private static void changed(Context ctx) {
        // The broadcast is limited to the SystemUI package, and identity sharing lets the receiver
        // see the sending uid.
        ctx.sendBroadcast(
                new Intent(CHANGED).setPackage("com.android.systemui"),
                null,
                BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true)
                        .toBundle());
    }
}
