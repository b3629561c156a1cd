/*
 * Stores SMS blocking settings and a capped log of blocked messages in device-protected
 * SharedPreferences named "sms_blocking", which can be read before the user unlocks the device.
 * Per-SIM settings use "sim1_" and "sim2_" keys built by key(). Pattern and keyword lists are
 * saved as JSON array strings after normalization by SmsBlockingRules. Settings setters all go
 * through save(), which stamps updated_at and notifies CONFIG_URI. Records are kept newest first
 * in "records", written with commit and announced on RECORDS_URI. readConfig flattens the settings
 * into the Bundle that SmsBlockingProvider returns for "read".
 */
package dev.local.sunwindowdemo.features.smsblocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmsBlockingStore {
    public static final Uri CONFIG_URI = Uri.parse(
            "content://dev.nativecomplements.module.smsblocking/config"
    );
    public static final Uri RECORDS_URI = Uri.parse(
            "content://dev.nativecomplements.module.smsblocking/records"
    );

    /**
     * Records are held newest first, so the cap drops the oldest entries.
     */
    private static final int MAX_RECORDS = 200;
    /**
     * Bodies are capped at this many UTF-16 chars both when stored and when returned, and longer
     * bodies are flagged body_truncated.
     */
    static final int BODY_LIMIT = 700;

    private SmsBlockingStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("sms_blocking", Context.MODE_PRIVATE);
    }

    public static Bundle readConfig(Context context) {
        SharedPreferences p = preferences(context);
        Bundle bundle = new Bundle();
        bundle.putInt("schema", 1);
        bundle.putBoolean("enabled", p.getBoolean("enabled", false));
        // Keys for both slots are always present: unset booleans read false and unset lists read
        // empty.
        for (int slot = 0; slot < 2; slot++) {
            bundle.putBoolean(key(slot, "reject_all"),
                    p.getBoolean(key(slot, "reject_all"), false));
            bundle.putStringArray(key(slot, "patterns"),
                    list(p, key(slot, "patterns")));
            bundle.putStringArray(key(slot, "keywords"),
                    list(p, key(slot, "keywords")));
            bundle.putBoolean(key(slot, "reject_strangers"),
                    p.getBoolean(key(slot, "reject_strangers"), false));
            bundle.putBoolean(key(slot, "allow_verification"),
                    p.getBoolean(key(slot, "allow_verification"), false));
        }
        bundle.putBoolean("sim2_follow_sim1",
                p.getBoolean("sim2_follow_sim1", false));
        bundle.putLong("updated_at", p.getLong("updated_at", 0L));
        bundle.putLong("backend_seen_at", p.getLong("backend_seen_at", 0L));
        bundle.putString("backend_version", p.getString("backend_version", ""));
        bundle.putString("backend_error", p.getString("backend_error", ""));
        return bundle;
    }

    private static String[] list(SharedPreferences p, String name) {
        try {
            // A missing key parses as "[]". A malformed stored value gives an empty array instead
            // of failing the whole config.
            JSONArray array = new JSONArray(p.getString(name, "[]"));
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            return values.toArray(new String[0]);
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        save(context, preferences(context).edit().putBoolean("enabled", enabled));
    }

    private static String key(int slotIndex, String suffix) {
        // This is the same 0..1 range that decide() accepts. For example, key(1, "patterns") is
        // "sim2_patterns".
        if (slotIndex < 0 || slotIndex > 1) {
            throw new IllegalArgumentException("仅支持 SIM 1 和 SIM 2");
        }
        return "sim" + (slotIndex + 1) + "_" + suffix;
    }

    public static void setRejectAll(Context context, int slotIndex, boolean enabled) {
        save(context, preferences(context).edit()
                .putBoolean(key(slotIndex, "reject_all"), enabled));
    }

    public static void setRejectStrangers(Context context, int slotIndex, boolean enabled) {
        save(context, preferences(context).edit()
                .putBoolean(key(slotIndex, "reject_strangers"), enabled));
    }

    public static void setAllowVerification(Context context, int slotIndex, boolean enabled) {
        save(context, preferences(context).edit()
                .putBoolean(key(slotIndex, "allow_verification"), enabled));
    }

    public static void setFollowSim1(Context context, boolean enabled) {
        save(context, preferences(context).edit().putBoolean("sim2_follow_sim1", enabled));
    }

    public static void setPatterns(Context context, int slotIndex, String[] raw) {
        // LinkedHashSet keeps first-seen order and drops entries that are equal after
        // normalization, so "138-0000" and "1380000" are stored once. One invalid entry throws and
        // nothing is saved. The 100 limit counts distinct normalized values.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String pattern : raw) {
            values.add(SmsBlockingRules.normalizePattern(pattern));
        }
        if (values.size() > 100) {
            throw new IllegalArgumentException("每张卡最多保存 100 条号码规则");
        }
        save(context, preferences(context).edit()
                .putString(key(slotIndex, "patterns"), new JSONArray(values).toString()));
    }

    public static void setKeywords(Context context, int slotIndex, String[] raw) {
        // Duplicates are judged on the trimmed text with case kept, so "Loan" and "LOAN" are both
        // stored even though matching ignores case.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String keyword : raw) {
            values.add(SmsBlockingRules.normalizeKeyword(keyword));
        }
        if (values.size() > 100) {
            throw new IllegalArgumentException("每张卡最多保存 100 条关键词");
        }
        save(context, preferences(context).edit()
                .putString(key(slotIndex, "keywords"), new JSONArray(values).toString()));
    }

    private static void save(Context context, SharedPreferences.Editor editor) {
        // apply writes to disk later, but the in-memory value is already updated when the change
        // notification goes out.
        editor.putLong("updated_at", System.currentTimeMillis()).apply();
        context.getContentResolver().notifyChange(CONFIG_URI, null);
    }

    public static void updateBackend(Context context, String version, String error) {
        // This write bypasses save(), so backend reports neither change updated_at nor send a
        // config notification.
        preferences(context).edit()
                .putLong("backend_seen_at", System.currentTimeMillis())
                .putString("backend_version", version != null ? version : "")
                .putString("backend_error", error != null ? error : "")
                .apply();
    }

    /**
     * This method shares the class lock with recordBlocked and clearRecords.
     */
    public static synchronized ArrayList<Bundle> readRecords(Context context) {
        ArrayList<Bundle> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString("records", "[]"));
            // At most MAX_RECORDS entries are read. Because the catch sits outside the loop, a
            // malformed entry stops reading and the records gathered so far are returned.
            for (int i = 0; i < Math.min(array.length(), MAX_RECORDS); i++) {
                JSONObject item = array.getJSONObject(i);
                Bundle bundle = new Bundle();
                bundle.putLong("time", item.optLong("time"));
                bundle.putInt("slot_index", item.optInt("slot_index", -1));
                bundle.putInt("subscription_id", item.optInt("subscription_id", -1));
                for (String field : new String[]{"sender", "sim_label", "reason", "matched_pattern"}) {
                    bundle.putString(field, item.optString(field, ""));
                }
                String originalBody = item.optString("body", "");
                bundle.putString("body", excerpt(originalBody));
                // The flag is set if it was stored as true or if the stored body still exceeds the
                // limit.
                bundle.putBoolean("body_truncated", item.optBoolean("body_truncated")
                        || originalBody.length() > BODY_LIMIT);
                values.add(bundle);
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    private static String bounded(Bundle bundle, String key, int limit) {
        String value = bundle.getString(key, "");
        // A missing key yields "". Any longer value is cut to the first limit chars.
        return value.substring(0, Math.min(value.length(), limit));
    }

    private static String excerpt(String body) {
        // The cut avoids splitting a surrogate pair. Example: a 701-char body with an emoji at
        // indexes 699 and 700 gives 699 chars instead of 700.
        int limit = Math.min(body.length(), BODY_LIMIT);
        if (limit > 0 && limit < body.length()
                && Character.isHighSurrogate(body.charAt(limit - 1))
                && Character.isLowSurrogate(body.charAt(limit))) {
            limit--;
        }
        return body.substring(0, limit);
    }

    public static synchronized boolean recordBlocked(Context context, Bundle source) {
        if (source == null) {
            return false;
        }
        try {
            JSONObject record = new JSONObject();
            // A missing time defaults to now, and missing slot or subscription values default to
            // -1.
            record.put("time", source.getLong("time", System.currentTimeMillis()));
            record.put("slot_index", source.getInt("slot_index", -1));
            record.put("subscription_id", source.getInt("subscription_id", -1));
            record.put("sender", bounded(source, "sender", 128));
            record.put("sim_label", bounded(source, "sim_label", 80));
            record.put("reason", bounded(source, "reason", 128));
            record.put("matched_pattern", bounded(source, "matched_pattern", 64));
            String originalBody = source.getString("body");
            String body = originalBody != null ? originalBody : "";
            record.put("body", excerpt(body));
            record.put("body_truncated", body.length() > BODY_LIMIT);
            // The new record goes first, followed by at most 199 old ones, so the list never grows
            // past 200.
            JSONArray old = new JSONArray(preferences(context).getString("records", "[]"));
            JSONArray next = new JSONArray().put(record);
            for (int i = 0; i < Math.min(old.length(), MAX_RECORDS - 1); i++) {
                next.put(old.get(i));
            }
            // commit is used so that the returned flag reflects the write. Listeners are notified
            // only when it succeeded.
            boolean saved = preferences(context).edit()
                    .putString("records", next.toString())
                    .commit();
            if (saved) {
                context.getContentResolver().notifyChange(RECORDS_URI, null);
            }
            return saved;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized void clearRecords(Context context) {
        // Clearing uses apply, so the notification can reach listeners before the removal is on
        // disk.
        preferences(context).edit().remove("records").apply();
        context.getContentResolver().notifyChange(RECORDS_URI, null);
    }
}
