/*
 * Remembers a landscape flag for each user, package and class, and saves the whole map as one JSON
 * object through an AtomicFile. get and remember share the object's lock. load merges the file
 * into memory without overwriting entries already held. flush copies the map while holding the
 * lock and writes the file after releasing it.
 */
package dev.local.sunwindowdemo;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class WindowOrientation {

    private final AtomicFile file;
    /**
     * The map keeps insertion order, so the first key is always the oldest one and is the first to
     * be evicted past 512 entries.
     */
    private final LinkedHashMap<String, Boolean> values = new LinkedHashMap<>();

    WindowOrientation(File file) {
        this.file = new AtomicFile(file);
    }

    synchronized Boolean get(int userId, String packageName, String className) {
        return values.get(key(userId, packageName, className));
    }

    synchronized boolean remember(
            int userId,
            String packageName,
            String className,
            boolean landscape
    ) {
        String key = key(userId, packageName, className);
        // Returns false when the stored flag already matches, so a caller can skip flushing; an
        // absent key gives null, which never equals the boxed flag.
        if (Boolean.valueOf(landscape).equals(values.get(key))) return false;
        // The key is removed first because putting a key that is already present keeps its old
        // position in a LinkedHashMap; this moves it to the newest end.
        values.remove(key);
        values.put(key, landscape);
        while (values.size() > 512) values.remove(values.keySet().iterator().next());
        return true;
    }

    void load() throws Exception {
        if (!file.getBaseFile().exists()) return;
        byte[] bytes;
        try (var input = file.openRead()) {
            // Reading one byte past the limit lets an oversized file be rejected rather than
            // silently cut short.
            bytes = input.readNBytes(131_073);
        }
        if (bytes.length > 131_072) throw new IOException("orientation memory too large");
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        synchronized (this) {
            var keys = json.keys();
            while (keys.hasNext() && values.size() < 512) {
                String key = keys.next();
                Object value = json.get(key);
                // Values that are not JSON booleans are skipped, and putIfAbsent keeps any flag
                // already remembered before load.
                if (value instanceof Boolean landscape) values.putIfAbsent(key, landscape);
            }
        }
    }

    void flush() throws Exception {
        JSONObject json = new JSONObject();
        FileOutputStream output = null;
        synchronized (this) {
            for (Map.Entry<String, Boolean> entry : values.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            output = file.startWrite();
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
    }

    private static String key(int userId, String packageName, String className) {
        // For example, user 0, package a.b and class a.b.C give "0:a.b:a.b.C".
        return userId + ":" + packageName + ":" + className;
    }
}
