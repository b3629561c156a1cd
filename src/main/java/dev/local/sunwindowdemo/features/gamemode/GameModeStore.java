/*
 * Stores the game-mode settings in device-protected preferences and exposes them as a Bundle
 * through read. Each setter validates or clamps its input, writes with apply, then calls changed
 * so that listeners are told to reload. The lists are kept as comma-joined strings, or for games
 * as a string set, and are rebuilt on read with duplicates and malformed entries removed.
 */
package dev.local.sunwindowdemo.features.gamemode;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.WindowManager;

import dev.local.sunwindowdemo.Rules;
import dev.local.sunwindowdemo.features.barrage.BarrageStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GameModeStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.gamemode";
    public static final String CHANGED = "dev.nativecomplements.module.GAMEMODE_CHANGED";
    public static final String CORNER_REGIONS = "dev.nativecomplements.module.GAME_CORNER_REGIONS";
    public static final String SIDE_LEFT = "left";
    public static final String SIDE_RIGHT = "right";
    public static final int APP_LIMIT = 512;
    public static final int QUICK_LIMIT = 12;

    public static SharedPreferences prefs(Context ctx) {
        // Device-protected storage can be read before the user first unlocks the device.
        return ctx.createDeviceProtectedStorageContext().getSharedPreferences("game_mode", Context.MODE_PRIVATE);
    }

    public static Bundle read(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        Bundle out = new Bundle();
        out.putBoolean("enabled", prefs.getBoolean("enabled", false));
        out.putBoolean("panel", prefs.getBoolean("panel", true));
        // Any stored side other than "right" is normalised to "left".
        out.putString("side", side(prefs.getString("side", SIDE_LEFT)));
        for (boolean landscape : new boolean[] { false, true }) {
            String sideKey = handleSideKey(landscape);
            String positionKey = handlePositionKey(landscape);
            // The per-orientation side is copied only when it is stored, so handleSide falls back
            // to the global side otherwise.
            if (prefs.contains(sideKey)) out.putString(sideKey, side(prefs.getString(sideKey, SIDE_LEFT)));
            // Reading through getAll accepts a number of any stored type where getFloat would
            // throw on a non-float, and a non-finite value is dropped rather than clamped.
            Object value = prefs.getAll().get(positionKey);
            if (value instanceof Number n && Float.isFinite(n.floatValue())) {
                out.putFloat(positionKey, Math.max(0f, Math.min(1f, n.floatValue())));
            }
        }
        out.putBoolean("brightness", prefs.getBoolean("brightness", false));
        // 默认关闭。
        out.putBoolean("corner_rejection", prefs.getBoolean("corner_rejection", false));
        out.putBoolean("corner_show_regions", prefs.getBoolean("corner_show_regions", false));
        // The radius is clamped against the current window size on every read, so a percent saved
        // on one screen may come back different on another.
        Object radius = prefs.getAll().get("corner_radius_percent");
        out.putFloat("corner_radius_percent", clampCornerRadius(ctx, radius instanceof Number ? ((Number) radius).floatValue()
                : GameCornerGeometry.DEFAULT_PERCENT));
        out.putStringArrayList("apps", new ArrayList<>(games(prefs)));
        out.putStringArrayList("quick_apps", new ArrayList<>(quickApps(prefs)));
        out.putStringArrayList("quick", new ArrayList<>(quick(prefs)));
        return out;
    }

    public static void enabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("enabled", on).apply();
        changed(ctx);
    }

    public static void panel(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("panel", on).apply();
        changed(ctx);
    }

    public static void side(Context ctx, String value) {
        prefs(ctx).edit().putString("side", side(value)).apply();
        changed(ctx);
    }

    public static String handleSideKey(boolean landscape) {
        return landscape ? "handle_side_landscape" : "handle_side_portrait";
    }

    public static String handlePositionKey(boolean landscape) {
        return landscape ? "handle_position_landscape" : "handle_position_portrait";
    }

    public static String handleSide(Bundle config, boolean landscape) {
        // A per-orientation side takes precedence; if it is absent, the global side is used, and
        // then "left".
        return side(config.getString(handleSideKey(landscape), config.getString("side", SIDE_LEFT)));
    }

    // NaN means no position has been saved for this orientation.
    public static float handlePosition(Bundle config, boolean landscape) {
        return config.getFloat(handlePositionKey(landscape), Float.NaN);
    }

    public static void handleSide(Context ctx, boolean landscape, String value) {
        prefs(ctx).edit().putString(handleSideKey(landscape), side(value)).apply();
        changed(ctx);
    }

    public static void handlePosition(Context ctx, boolean landscape, float value) {
        // Rejecting NaN here keeps handlePosition's NaN meaning "unset"; finite values are clamped
        // to 0..1.
        if (!Float.isFinite(value)) throw new IllegalArgumentException("handle position");
        prefs(ctx).edit()
                .putFloat(handlePositionKey(landscape), Math.max(0f, Math.min(1f, value))).apply();
        changed(ctx);
    }

    public static void resetHandlePosition(Context ctx, boolean landscape) {
        // Removing both keys returns that orientation to the global side and to an unset position.
        prefs(ctx).edit().remove(handleSideKey(landscape))
                .remove(handlePositionKey(landscape)).apply();
        changed(ctx);
    }

    public static void cornerRejection(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("corner_rejection", on).apply();
        changed(ctx);
    }

    public static void showCornerRegions(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("corner_show_regions", on).apply();
        changed(ctx);
    }

    private static float clampCornerRadius(Context ctx, float percent) {
        Rect bounds = ctx.getSystemService(WindowManager.class)
                .getMaximumWindowMetrics().getBounds();
        // Math.max keeps the short edge at least 1 so that the division below cannot be by zero.
        float short_ = Math.max(1, Math.min(bounds.width(), bounds.height()));
        float density = ctx.getResources().getDisplayMetrics().density;
        // Converts the percent to dp, clamps it to 50..200 dp, and converts it back; for a 1080 px
        // short edge at density 2.75 (392.7 dp), 10% is 39.3 dp, which rises to 50 dp and is saved
        // as 12.73%.
        float dp = short_ / density * GameCornerGeometry.clamp(percent) / 100f;
        dp = Math.max(GameCornerGeometry.MIN_DP, Math.min(GameCornerGeometry.MAX_DP, dp));
        return GameCornerGeometry.clamp(dp / (short_ / density) * 100f);
    }

    public static void cornerRadius(Context ctx, float percent) {
        prefs(ctx).edit().putFloat("corner_radius_percent", clampCornerRadius(ctx, percent)).apply();
        changed(ctx);
    }

    public static void brightness(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("brightness", on).apply();
        changed(ctx);
    }

    public static void select(Context ctx, String packageName, boolean on) {
        if (!Rules.validPackage(packageName)) throw new IllegalArgumentException("game package");
        SharedPreferences prefs = prefs(ctx);
        // The returned set is copied before editing, since the instance returned by getStringSet
        // must not be modified.
        Set<String> games = new HashSet<>(games(prefs));
        if (on) games.add(packageName); else games.remove(packageName);
        // The limit is checked after the change, so adding a 513th game throws and nothing is
        // written.
        if (games.size() > APP_LIMIT) throw new IllegalArgumentException("game app limit");
        // Writing always goes to "apps", so the legacy "games" key stops being read after the
        // first selection.
        prefs(ctx).edit().putStringSet("apps", games).apply();
        changed(ctx);
    }

    public static void quick(Context ctx, String action, boolean on) {
        if (action == null || action.length() > 32 || !action.matches("[a-z0-9]+")) {
            throw new IllegalArgumentException("quick action");
        }
        List<String> ordered = new ArrayList<>(quick(prefs(ctx)));
        // Removing and then re-adding moves an action that is already enabled to the end of the
        // order.
        ordered.remove(action);
        if (on) ordered.add(action);
        if (ordered.size() > QUICK_LIMIT) throw new IllegalArgumentException("quick action limit");
        prefs(ctx).edit().putString("quick", String.join(",", ordered)).apply();
        changed(ctx);
    }

    // Falls back to the older "games" key when "apps" is absent.
    private static Set<String> games(SharedPreferences prefs) {
        return prefs.getStringSet("apps", prefs.getStringSet("games", java.util.Set.of()));
    }

    public static List<String> quickApps(SharedPreferences prefs) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        String saved = prefs.getString("quick_apps", "");
        if (saved != null) {
            for (String part : saved.split(",")) {
                // Entries beyond APP_LIMIT are ignored, so an oversized stored list is truncated
                // on read.
                if (Rules.validPackage(part) && ordered.size() < APP_LIMIT) ordered.add(part);
            }
        }
        return new ArrayList<>(ordered);
    }

    public static void quickApp(Context ctx, String packageName, boolean on) {
        if (!Rules.validPackage(packageName)) throw new IllegalArgumentException("quick app package");
        List<String> ordered = quickApps(prefs(ctx));
        if (on) {
            // Enabling an app that is already listed keeps its position, unlike quick, which moves
            // it to the end.
            if (!ordered.contains(packageName)) ordered.add(packageName);
        } else {
            ordered.remove(packageName);
        }
        if (ordered.size() > APP_LIMIT) throw new IllegalArgumentException("quick app limit");
        prefs(ctx).edit().putString("quick_apps", String.join(",", ordered)).apply();
        changed(ctx);
    }

    public static void moveQuickApp(Context ctx, String packageName, int direction) {
        move(ctx, "quick_apps", quickApps(prefs(ctx)), packageName, direction);
    }

    public static void moveQuick(Context ctx, String action, int direction) {
        move(ctx, "quick", quick(prefs(ctx)), action, direction);
    }

    private static void move(Context ctx, String key, List<String> ordered, String item, int direction) {
        int index = ordered.indexOf(item), target = index + direction;
        // Only single steps within bounds are applied: in [a, b, c], moving c by -1 gives [a, c,
        // b], while moving a by -1 writes nothing and sends no broadcast.
        if (index >= 0 && (direction == -1 || direction == 1)
                && target >= 0 && target < ordered.size()) {
            Collections.swap(ordered, index, target);
            prefs(ctx).edit().putString(key, String.join(",", ordered)).apply();
            changed(ctx);
        }
    }

    public static String side(String value) {
        return SIDE_RIGHT.equals(value) ? SIDE_RIGHT : SIDE_LEFT;
    }

    // Keeps stored order and drops malformed or duplicate ids.
    public static List<String> quick(SharedPreferences prefs) {
        // The default list applies only when the key is absent; a stored empty string splits to
        // one empty item, which fails the pattern and yields an empty list.
        String raw = prefs.getString("quick", "screenshot,record,mute,dnd,rotation,current");
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (raw != null) {
            for (String item : raw.split(",")) {
                if (item.matches("[a-z0-9]+") && item.length() <= 32) ordered.add(item);
            }
        }
        return new ArrayList<>(ordered);
    }

    private static void changed(Context ctx) {
        // The change broadcast is restricted to the System UI package and shares the sender's
        // identity; BarrageStore is notified afterwards as well.
        ctx.sendBroadcast(new Intent(CHANGED).setPackage("com.android.systemui"),
                null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        BarrageStore.gamesChanged(ctx);
    }
}
