/*
 * Keeps the last good configuration Bundle for one feature, in memory and in an atomically
 * replaced JSON file, so that a failed live read can fall back to the previous snapshot. open
 * hands out one shared instance per file path. read runs the caller's Reader under its own
 * ordering lock, then, under the instance lock, either stores the fresh Bundle or records the
 * failure and returns cached(). store writes only when the encoded values change, and readFile
 * loads the file at most once, on the first cached() call. Failure reasons come from reason(), and
 * a reason that repeats is reported or logged only once.
 */
package dev.local.sunwindowdemo.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.AtomicFile;
import android.util.Log;

import dev.local.sunwindowdemo.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HostSnapshot {
    /**
     * Upper bound for retryDelay. With a 1000 ms interval the doubling reaches 64000 ms at the cap
     * of six shifts and is clipped to this value.
     */
    static final long MAX_RETRY_MS = 60_000;
    /**
     * Written into every file and checked by readFile; a file with any other format value is
     * treated as if no snapshot existed.
     */
    static final int FORMAT = 1;
    /**
     * Instances keyed by snapshot path and guarded by the map's own monitor, so all callers in the
     * process share one instance's state and locks per file.
     */
    private static final Map<String, HostSnapshot> SHARED = new HashMap<>();

    public interface Reader { Bundle read() throws Exception; }

    /**
     * config is null only when the read failed and nothing is cached; live is true only for a
     * Bundle just returned by the Reader; report tells the caller whether summary should be
     * surfaced.
     */
    public record Result(Bundle config, boolean live, boolean report, String summary) {}

    private final String feature;
    private final AtomicFile file;
    private final Set<String> transientKeys;
    private final Object reading = new Object();
    /**
     * Full copy of the last stored or loaded values; unlike the file, it still holds transient
     * keys stored in this process.
     */
    private Bundle remembered;
    /**
     * Set once the disk has been consulted or a value stored, so readFile runs at most once per
     * instance.
     */
    private boolean loaded;
    /**
     * Encoded values body last written or loaded, compared by store to skip identical rewrites.
     */
    private String persisted;
    private long savedAt;
    /**
     * Consecutive failed reads, reset on success, feeding retryDelay; failure holds the last
     * reason and is null while reads succeed.
     */
    private int failures;
    private String failure;
    /**
     * Last persistence failure reason, used only to avoid logging the same warning repeatedly.
     */
    private String storageFailure;

    HostSnapshot(File directory, String feature, String... transientKeys) {
        // Lowercase letters and underscores only, so the feature forms a single plain file name
        // that cannot point outside directory.
        if (!feature.matches("[a-z_]+")) throw new IllegalArgumentException("feature");
        this.feature = feature;
        file = new AtomicFile(new File(directory, feature + ".json"));
        // Set.of rejects null or duplicate transient keys with an exception.
        this.transientKeys = Set.of(transientKeys);
    }

    public static HostSnapshot open(Context context, String feature, String... transientKeys) {
        File directory = directory(context);
        // The key is the full path, so the same feature under another storage directory gets its
        // own instance; a later call for an existing path keeps the first call's transient keys
        // and ignores its own.
        String key = new File(directory, feature + ".json").getPath();
        synchronized (SHARED) {
            HostSnapshot snapshot = SHARED.get(key);
            if (snapshot == null) {
                snapshot = new HostSnapshot(directory, feature, transientKeys);
                SHARED.put(key, snapshot);
            }
            return snapshot;
        }
    }

    public static File directory(Context context) {
        // The system uid stores under the data directory's system folder; every other uid uses
        // device-protected storage, which is readable before the user first unlocks.
        return android.os.Process.myUid() == android.os.Process.SYSTEM_UID
                ? new File(Environment.getDataDirectory(), "system/" + ModuleIdentity.CURRENT.hostStorageName())
                : new File(context.createDeviceProtectedStorageContext().getFilesDir(),
                        ModuleIdentity.CURRENT.hostStorageName());
    }

    /** Serializes reads so their results are published in call order. */
    public Result read(Reader reader) {
        // The reading lock is held across the whole Reader call, so a slow Reader delays other
        // reads but not cached() or reachable(), which need only the instance lock.
        synchronized (reading) { return readOrdered(reader); }
    }

    private Result readOrdered(Reader reader) {
        Bundle next;
        Exception failed;
        // A null Bundle is turned into a failure, so it is never stored or returned as live.
        try { next = reader.read(); failed = null; if (next == null) throw new IllegalStateException("empty config"); }
        catch (Exception exception) { next = null; failed = exception; }
        // The instance lock is taken only after the Reader has returned, so the Reader never runs
        // while it is held.
        synchronized (this) {
            if (failed == null) {
                // Reported only on the first success after failures, which carries a recovery
                // summary; an ordinary success has an empty summary.
                boolean recovered = failure != null;
                failure = null;
                failures = 0;
                store(next);
                // store keeps its own copy and the caller gets another, so changes on either side
                // do not reach the other.
                return new Result(next.deepCopy(), true, recovered,
                        recovered ? feature + " 配置已恢复读取" : "");
            }
            String reason = reason(failed);
            // Only a change of reason is reported: three identical timeouts in a row report once,
            // and a different exception afterwards reports again.
            boolean report = !reason.equals(failure);
            failure = reason;
            failures++;
            // On first use this may load the file; savedAt is 0 when the values were never
            // written.
            Bundle cached = cached();
            String summary = feature + " 配置读取失败（" + reason + "），"
                    + (cached == null ? "无可用快照" : "沿用最近快照 savedAt=" + savedAt);
            return new Result(cached, false, report, summary);
        }
    }

    public synchronized boolean reachable() { return failure == null; }
    public synchronized long retryDelay(long intervalMs) {
        // The first failure keeps the interval; after that it doubles, so failures 2 gives 2x, 3
        // gives 4x, up to 64x and never above MAX_RETRY_MS.
        if (failures <= 1) return intervalMs;
        return Math.min(MAX_RETRY_MS, intervalMs << Math.min(failures - 1, 6));
    }

    /** Memory is authoritative after the first disk load; disk is only a cold fallback. */
    public synchronized Bundle cached() {
        // A value already set by store skips the disk; a missing or unreadable file leaves
        // remembered null but still sets loaded, so the disk is not retried.
        if (!loaded) {
            loaded = true;
            if (remembered == null) remembered = readFile();
        }
        return remembered == null ? null : remembered.deepCopy();
    }

    private void store(Bundle values) {
        // Memory is updated before any disk work, so cached() returns the new values even when the
        // write below fails.
        remembered = values.deepCopy();
        loaded = true;
        try {
            // Encoding sorts keys and drops transient keys, so equal configurations give identical
            // strings; an unchanged body writes nothing and leaves savedAt as it was.
            JSONObject encoded = encode(values, transientKeys);
            String body = encoded.toString();
            if (body.equals(persisted)) return;
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject()
                    .put("format", FORMAT).put("feature", feature).put("version", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE).put("savedAt", now)
                    .put("values", encoded);
            File parent = file.getBaseFile().getParentFile();
            // Create the snapshot directory on first use and restrict it to the owner.
            if (parent != null && !parent.isDirectory()) {
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IllegalStateException("snapshot directory unavailable");
                }
                // Permissions are tightened only when the directory is created here.
                ownerOnly(parent, true);
            }
            java.io.FileOutputStream output = null;
            try {
                // AtomicFile writes a side file and replaces the base file in finishWrite, so
                // readers see either the old or the new snapshot; persisted and savedAt advance
                // only after that succeeds.
                output = file.startWrite();
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
                ownerOnly(file.getBaseFile(), false);
                persisted = body; savedAt = now; storageFailure = null;
            } catch (IOException failed) {
                // failWrite discards the partial file, leaving the previous snapshot in place.
                if (output != null) file.failWrite(output);
                reportStorage(failed);
            }
        } catch (JSONException | RuntimeException failed) { reportStorage(failed); }
    }

    private void reportStorage(Exception failed) {
        String reason = reason(failed);
        // Log each distinct persistence failure only once.
        if (!reason.equals(storageFailure)) {
            Log.w("NcHostSnapshot", feature + " snapshot persistence failed: " + reason);
        }
        // Kept even when not logged; a later successful write clears it, so the same reason after
        // a recovery is logged again.
        storageFailure = reason;
    }

    private Bundle readFile() {
        try {
            JSONObject json = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            // Files of another format or feature are rejected.
            if (json.optInt("format") != FORMAT || !feature.equals(json.optString("feature"))) return null;
            JSONObject encoded = json.getJSONObject("values");
            Bundle values = decode(encoded);
            // Seeding persisted and savedAt from disk lets store skip rewriting values already on
            // disk.
            persisted = encoded.toString(); savedAt = json.optLong("savedAt");
            return values;
        } catch (IOException | JSONException | RuntimeException ignored) { return null; }
    }

    /**
     * Each value becomes a two-element array of type tag and value, so an Integer 5 under "size"
     * becomes "size":["i",5]. Keys go in sorted order. Other value types are silently dropped, as
     * are ArrayLists holding any non-String item, null included.
     */
    static JSONObject encode(Bundle values, Set<String> transientKeys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new TreeSet<>(values.keySet())) {
            if (transientKeys.contains(key)) continue;
            Object v = values.get(key);
            JSONArray t = new JSONArray();
            if (v instanceof Boolean b) out.put(key, t.put("b").put(b));
            else if (v instanceof Integer n) out.put(key, t.put("i").put(n));
            else if (v instanceof Long n) out.put(key, t.put("l").put(n));
            else if (v instanceof String s) out.put(key, t.put("s").put(s));
            else if (v instanceof String[] array) {
                JSONArray items = new JSONArray();
                // Null items are written as JSON null, which decode turns back into null.
                for (String item : array) items.put(item == null ? JSONObject.NULL : item);
                out.put(key, t.put("S").put(items));
            } else if (v instanceof int[] array) {
                JSONArray items = new JSONArray(); for (int item : array) items.put(item);
                out.put(key, t.put("I").put(items));
            } else if (v instanceof long[] array) {
                JSONArray items = new JSONArray(); for (long item : array) items.put(item);
                out.put(key, t.put("L").put(items));
            } else if (v instanceof ArrayList<?> list && list.stream().allMatch(String.class::isInstance)) {
                JSONArray items = new JSONArray(); for (Object item : list) items.put(item);
                out.put(key, t.put("A").put(items));
            }
        }
        return out;
    }

    /**
     * Inverse of encode. Unknown tags are skipped, a malformed entry throws JSONException, and key
     * order follows the JSON object.
     */
    static Bundle decode(JSONObject encoded) throws JSONException {
        Bundle bundle = new Bundle();
        for (var it = encoded.keys(); it.hasNext(); ) {
            String key = it.next(); JSONArray t = encoded.getJSONArray(key); String type = t.getString(0);
            switch (type) {
                case "b" -> bundle.putBoolean(key, t.getBoolean(1));
                case "i" -> bundle.putInt(key, t.getInt(1));
                case "l" -> bundle.putLong(key, t.getLong(1));
                case "s" -> bundle.putString(key, t.getString(1));
                case "S" -> { JSONArray a = t.getJSONArray(1); String[] r = new String[a.length()];
                    for (int i = 0; i < r.length; i++) r[i] = a.isNull(i) ? null : a.getString(i); bundle.putStringArray(key, r); }
                case "I" -> { JSONArray a = t.getJSONArray(1); int[] r = new int[a.length()];
                    for (int i = 0; i < r.length; i++) r[i] = a.getInt(i); bundle.putIntArray(key, r); }
                case "L" -> { JSONArray a = t.getJSONArray(1); long[] r = new long[a.length()];
                    for (int i = 0; i < r.length; i++) r[i] = a.getLong(i); bundle.putLongArray(key, r); }
                case "A" -> { JSONArray a = t.getJSONArray(1); ArrayList<String> r = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) r.add(a.getString(i)); bundle.putStringArrayList(key, r); }
            }
        }
        return bundle;
    }

    /**
     * Removes read, write and execute for everyone, then grants them back to the owner only;
     * execute is restored only when searchable is set, as it is for directories.
     */
    private static void ownerOnly(File target, boolean searchable) {
        target.setReadable(false, false); target.setReadable(true, true);
        target.setWritable(false, false); target.setWritable(true, true);
        target.setExecutable(false, false); if (searchable) target.setExecutable(true, true);
    }

    /**
     * Unwraps reflection wrappers down to the underlying cause, cuts the message to 120 characters
     * and shows a missing message as "null"; for example, a wrapped IOException("disk full") gives
     * "IOException: disk full".
     */
    static String reason(Throwable failure) {
        Throwable cause = failure;
        while (cause instanceof InvocationTargetException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = String.valueOf(cause.getMessage());
        if (message.length() > 120) message = message.substring(0, 120);
        return cause.getClass().getSimpleName() + ": " + message;
    }
}
