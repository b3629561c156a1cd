/*
 * Stores call blocking settings and a capped log of blocked calls in device-protected
 * SharedPreferences named "call_blocking", laid out like SmsBlockingStore's: per-SIM keys
 * "sim1_"/"sim2_", pattern lists as JSON arrays normalized by CallBlockingRules, settings written
 * through save(), which stamps updated_at and notifies CONFIG_URI, and records newest first in
 * "records". readConfig flattens the settings into the Bundle that CallBlockingProvider returns
 * for "read".
 */
package dev.local.sunwindowdemo.features.callblocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallBlockingStore {
    public static final Uri CONFIG_URI = CallBlockingProvider.CONFIG;

    private static final int MAX_RECORDS = 200;

    private CallBlockingStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("call_blocking", Context.MODE_PRIVATE);
    }

    public static Bundle readConfig(Context context) {
        SharedPreferences p = preferences(context);
        Bundle bundle = new Bundle();
        bundle.putInt("schema", 1);
        bundle.putBoolean("enabled", p.getBoolean("enabled", false));
        for (int slot = 0; slot < 2; slot++) {
            bundle.putBoolean(key(slot, "reject_all"), p.getBoolean(key(slot, "reject_all"), false));
            bundle.putStringArray(key(slot, "patterns"), list(p, key(slot, "patterns")));
            bundle.putBoolean(key(slot, "reject_strangers"),
                    p.getBoolean(key(slot, "reject_strangers"), false));
            bundle.putBoolean(key(slot, "allow_repeat"), p.getBoolean(key(slot, "allow_repeat"), false));
        }
        bundle.putBoolean("sim2_follow_sim1", p.getBoolean("sim2_follow_sim1", false));
        bundle.putLong("updated_at", p.getLong("updated_at", 0L));
        bundle.putLong("backend_seen_at", p.getLong("backend_seen_at", 0L));
        bundle.putString("backend_version", p.getString("backend_version", ""));
        bundle.putString("backend_error", p.getString("backend_error", ""));
        return bundle;
    }

    private static String[] list(SharedPreferences p, String name) {
        try {
            JSONArray array = new JSONArray(p.getString(name, "[]"));
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    private static String key(int slotIndex, String suffix) {
        if (slotIndex < 0 || slotIndex > 1) {
            throw new IllegalArgumentException("仅支持 SIM 1 和 SIM 2");
        }
        return "sim" + (slotIndex + 1) + "_" + suffix;
    }

    public static void setEnabled(Context context, boolean enabled) {
        save(context, preferences(context).edit().putBoolean("enabled", enabled));
    }

    public static void setFollowSim1(Context context, boolean enabled) {
        save(context, preferences(context).edit().putBoolean("sim2_follow_sim1", enabled));
    }

    public static void setRejectAll(Context context, int slotIndex, boolean enabled) {
        save(context, preferences(context).edit().putBoolean(key(slotIndex, "reject_all"), enabled));
    }

    public static void setRejectStrangers(Context context, int slotIndex, boolean enabled) {
        save(context, preferences(context).edit()
                .putBoolean(key(slotIndex, "reject_strangers"), enabled));
    }

    public static void setAllowRepeat(Context context, int slotIndex, boolean enabled) {
        save(context, preferences(context).edit().putBoolean(key(slotIndex, "allow_repeat"), enabled));
    }

    public static void setPatterns(Context context, int slotIndex, String[] raw) {
        // As for SMS: distinct normalized values in first-seen order, nothing saved if one is
        // invalid or there are more than 100.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String pattern : raw) {
            values.add(CallBlockingRules.normalizePattern(pattern));
        }
        if (values.size() > 100) {
            throw new IllegalArgumentException("每张卡最多保存 100 条号码规则");
        }
        save(context, preferences(context).edit()
                .putString(key(slotIndex, "patterns"), new JSONArray(values).toString()));
    }

    private static void save(Context context, SharedPreferences.Editor editor) {
        editor.putLong("updated_at", System.currentTimeMillis()).apply();
        context.getContentResolver().notifyChange(CONFIG_URI, null);
    }

    public static void updateBackend(Context context, String version, String error) {
        preferences(context).edit()
                .putLong("backend_seen_at", System.currentTimeMillis())
                .putString("backend_version", version != null ? version : "")
                .putString("backend_error", error != null ? error : "")
                .apply();
    }

    public static synchronized ArrayList<Bundle> readRecords(Context context) {
        ArrayList<Bundle> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString("records", "[]"));
            for (int i = 0; i < Math.min(array.length(), MAX_RECORDS); i++) {
                JSONObject item = array.getJSONObject(i);
                Bundle bundle = new Bundle();
                bundle.putLong("time", item.optLong("time"));
                bundle.putInt("slot_index", item.optInt("slot_index", -1));
                bundle.putInt("subscription_id", item.optInt("subscription_id", -1));
                for (String field : new String[]{"number", "sim_label", "reason", "matched_pattern"}) {
                    bundle.putString(field, item.optString(field, ""));
                }
                values.add(bundle);
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    private static String bounded(Bundle bundle, String key, int limit) {
        String value = bundle.getString(key, "");
        return value.substring(0, Math.min(value.length(), limit));
    }

    public static synchronized boolean recordBlocked(Context context, Bundle source) {
        if (source == null) {
            return false;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("time", source.getLong("time", System.currentTimeMillis()));
            record.put("slot_index", source.getInt("slot_index", -1));
            record.put("subscription_id", source.getInt("subscription_id", -1));
            record.put("number", bounded(source, "number", 128));
            record.put("sim_label", bounded(source, "sim_label", 80));
            record.put("reason", bounded(source, "reason", 128));
            record.put("matched_pattern", bounded(source, "matched_pattern", 64));
            JSONArray old = new JSONArray(preferences(context).getString("records", "[]"));
            JSONArray next = new JSONArray().put(record);
            for (int i = 0; i < Math.min(old.length(), MAX_RECORDS - 1); i++) {
                next.put(old.get(i));
            }
            return preferences(context).edit().putString("records", next.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized void clearRecords(Context context) {
        preferences(context).edit().remove("records").apply();
    }
}
