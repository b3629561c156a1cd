/*
 * Keeps background launch decisions as a capped, append-only diagnostics log of tab-separated
 * ASCII rows. event packs one decision into a Bundle. report validates and sanitises a batch and
 * sends it through a content provider call with method REPORT. append validates the rows again,
 * merges them with the stored file and keeps only the newest MAX_EVENTS. Every read path re-checks
 * each row, and the static synchronized methods serialise file access within one process.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.Context;
import android.os.Bundle;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Bounded diagnostics log of background launch events, stored as validated tab-separated rows.
 */
public final class BackgroundLaunchLog {
    /**
     * Column order matches the rows built by report and checked by validRow: nine columns, with
     * wall time first and pid last.
     */
    public static final String HEADER =
            "wall_ms\troute\tresult\tsource_uid\ttarget_package\ttarget_uid"
                    + "\tcomponent\tprocess\tpid\n";

    static final String REPORT = "launch_events";
    static final String READ = "read_launch_events";
    static final String EVENTS = "events";
    /**
     * Batch cap shared by report and append; a larger batch is refused outright rather than
     * trimmed.
     */
    static final int MAX_BATCH_EVENTS = 32;
    static final int MAX_EVENTS = 256;

    private static final int MAX_ROW_BYTES = 890;
    /**
     * 256 rows of at most 890 bytes each, 227840 bytes; load treats a larger file as holding no
     * rows.
     */
    private static final int MAX_FILE_BYTES = MAX_EVENTS * MAX_ROW_BYTES;
    private static final int MAX_NAME = 255;
    /**
     * Dot-separated segments of letters, digits and underscores, such as com.example_app. Empty
     * strings are accepted separately by validName. All patterns, routes, results and numbers are
     * ASCII, so rows survive US_ASCII encoding unchanged.
     */
    private static final Pattern PACKAGE = Pattern.compile("[a-zA-Z0-9_]+(?:\\.[a-zA-Z0-9_]+)*");
    private static final Pattern COMPONENT = Pattern.compile(PACKAGE.pattern() + "/[a-zA-Z0-9_.$]+");
    /**
     * An optional prefix ending in a colon, then a name, so both com.app and com.app:remote match.
     */
    private static final Pattern PROCESS = Pattern.compile("(?:[a-zA-Z0-9_.$]*:)?[a-zA-Z0-9_.$]+");
    private static final Set<String> ROUTES = Set.of("BOOT_LOCKED", "BOOT", "BROADCAST", "STARTED_SERVICE",
            "BOUND_SERVICE", "PROVIDER", "ACTIVITY", "OTHER", "JOB", "ACCOUNT", "SYNC", "ACCOUNT_FEATURES",
            "ACCOUNT_TOKEN", "ACCOUNT_ADD", "ACCOUNT_LABEL", "ACCOUNT_LOGIN", "ACCOUNT_OTHER",
            "ACCOUNT_UNKNOWN", "ACCOUNT_WARM",
            "BROADCAST_TIME", "BROADCAST_WIDGET", "BROADCAST_PACKAGE", "BROADCAST_STATE",
            "SYNC_PERIODIC", "SYNC_PROBE");
    private static final Set<String> RESULTS = Set.of("BLOCKED_OFF", "BLOCKED_COLD",
            "BLOCKED_BACKGROUND", "ALLOWED_ON", "ALLOWED_NATIVE", "ALLOWED_ROLE", "ALLOWED_UNKNOWN",
            "PROCESS_STARTED", "ALLOWED_ACCOUNT_UI", "ALLOWED_ACCOUNT_PRIVILEGED",
            "ALLOWED_ACCOUNT_VISIBLE", "ALLOWED_ACCOUNT_NOT_VISIBLE",
            "BLOCKED_ACCOUNT_RATE");

    private BackgroundLaunchLog() {}

    static Bundle event(String route, String result, int sourceUid, String targetPackage,
                        int targetUid, String component, String process, int pid, long wallMillis) {
        Bundle value = new Bundle();
        value.putString("route", route);
        value.putString("result", result);
        value.putInt("source_uid", sourceUid);
        value.putString("target_package", targetPackage);
        value.putInt("target_uid", targetUid);
        value.putString("component", component);
        value.putString("process", process);
        value.putInt("pid", pid);
        value.putLong("wall_ms", wallMillis);
        return value;
    }

    static boolean report(Context context, ArrayList<Bundle> events) {
        // A null context or list, an empty list, or more than MAX_BATCH_EVENTS entries fails the
        // whole call, whereas individual bad entries are only skipped.
        if (context == null || events == null || events.isEmpty() || events.size() > MAX_BATCH_EVENTS) return false;
        try {
            ArrayList<String> rows = new ArrayList<>(events.size());
            for (Bundle value : events) {
                if (value == null) continue;
                String route = value.getString("route"), result = value.getString("result");
                // A missing wall_ms reads as 0 and is dropped. Missing ids read as -1 and are kept
                // as the unknown marker, while anything below -1 is dropped.
                long wall = value.getLong("wall_ms");
                int sourceUid = value.getInt("source_uid", -1), targetUid = value.getInt("target_uid", -1),
                        pid = value.getInt("pid", -1);
                if (!allowed(route, result) || wall <= 0
                        || sourceUid < -1 || targetUid < -1 || pid < -1) continue;
                // Invalid or null names become empty columns instead of discarding the row, so
                // route and result are still recorded.
                rows.add(String.join("\t", Long.toString(wall), route, result,
                        Integer.toString(sourceUid), name(value.getString("target_package"), PACKAGE),
                        Integer.toString(targetUid), name(value.getString("component"), COMPONENT),
                        name(value.getString("process"), PROCESS), Integer.toString(pid)));
            }
            // A batch whose entries were all skipped counts as success without contacting the
            // provider.
            if (rows.isEmpty()) return true;
            Bundle result = context.getContentResolver()
                    .call(BackgroundStore.URI, REPORT, String.join("\n", rows), null);
            // Success requires the provider to answer with saved set to true; a null bundle or a
            // RuntimeException from the call yields false.
            return result != null && result.getBoolean("saved");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean allowed(String route, String result) {
        return route != null && result != null && ROUTES.contains(route) && RESULTS.contains(result);
    }

    private static String name(String value, Pattern pattern) {
        return validName(value, pattern) ? value : "";
    }

    private static boolean validName(String value, Pattern pattern) {
        return value != null && value.length() <= MAX_NAME
                && (value.isEmpty() || pattern.matcher(value).matches());
    }

    /**
     * Non-numbers throw NumberFormatException, which validRow catches. The round-trip comparison
     * rejects non-canonical forms: 007 parses to 7 and +5 to 5, and neither equals its printed
     * value, while -2 fails the lower bound.
     */
    private static boolean validId(String value) {
        int parsed = Integer.parseInt(value);
        return parsed >= -1 && value.equals(Integer.toString(parsed));
    }

    private static boolean validRow(String row) {
        // Rows of 890 characters or more are rejected, so a stored row is at most 889 characters.
        if (row.length() >= MAX_ROW_BYTES) return false;
        // Limit 10 keeps a tenth field, so a row with an extra tab has ten columns and is rejected
        // instead of being merged into the last column. Trailing empty fields are also kept.
        String[] columns = row.split("\t", 10);
        if (columns.length != 9 || !allowed(columns[1], columns[2])) return false;
        try {
            long wall = Long.parseLong(columns[0]);
            return wall > 0 && columns[0].equals(Long.toString(wall)) && validId(columns[3])
                    && validName(columns[4], PACKAGE) && validId(columns[5])
                    && validName(columns[6], COMPONENT) && validName(columns[7], PROCESS)
                    && validId(columns[8]);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static AtomicFile file(Context context) {
        // Device-protected storage is readable before the user unlocks the device, and the
        // no-backup directory is excluded from backups.
        File directory = context.createDeviceProtectedStorageContext().getNoBackupFilesDir();
        return new AtomicFile(new File(directory, "background-launches-v1.tsv"));
    }

    private static ArrayList<String> load(AtomicFile file) throws IOException {
        ArrayList<String> rows = new ArrayList<>();
        try (FileInputStream input = file.openRead()) {
            // One byte is read beyond the cap to detect an oversized file. Such a file, or one
            // with more than MAX_EVENTS lines, yields no rows, so the next append rewrites the
            // file with only its new rows.
            byte[] bytes = input.readNBytes(MAX_FILE_BYTES + 1);
            if (bytes.length > MAX_FILE_BYTES) return rows;
            String[] stored = new String(bytes, StandardCharsets.US_ASCII).split("\n", MAX_EVENTS + 1);
            if (stored.length > MAX_EVENTS) return rows;
            // Invalid lines are dropped one by one. An empty file splits into one empty line,
            // which fails validRow and is discarded.
            for (String row : stored) if (validRow(row)) rows.add(row);
        } catch (FileNotFoundException ignored) {}
        return rows;
    }

    /** Atomically appends additional validated rows while retaining the newest 256 records. */
    static synchronized boolean append(Context context, String rows) {
        // Malformed input throws IllegalArgumentException, while storage failures return false.
        if (rows == null || rows.length() > MAX_BATCH_EVENTS * MAX_ROW_BYTES) {
            throw new IllegalArgumentException("launch batch");
        }
        // With a limit of 33, a batch of 33 or more rows yields 33 elements and is rejected.
        String[] appended = rows.split("\n", MAX_BATCH_EVENTS + 1);
        if (appended.length > MAX_BATCH_EVENTS) throw new IllegalArgumentException("launch batch");
        for (String row : appended) if (!validRow(row)) throw new IllegalArgumentException("launch event");
        AtomicFile target = file(context);
        try {
            ArrayList<String> existing = load(target);
            for (String row : appended) existing.add(row);
            // Keeps the newest rows: with 250 stored and 10 appended, start is 4 and the oldest
            // four rows are dropped.
            int start = Math.max(0, existing.size() - MAX_EVENTS);
            String value = String.join("\n", existing.subList(start, existing.size()));
            // AtomicFile writes to a new file and replaces the old one only in finishWrite.
            // failWrite discards the partial output, so the previous log stays in place.
            FileOutputStream output = target.startWrite();
            try {
                output.write(value.getBytes(StandardCharsets.US_ASCII));
                target.finishWrite(output);
            } catch (IOException error) {
                target.failWrite(output);
                return false;
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Returns the stored rows; they are revalidated so invalid rows are never exposed. */
    public static synchronized String snapshot(Context context) {
        // Any read or validation error is returned as an empty log rather than thrown.
        try { return String.join("\n", load(file(context))); } catch (IOException | RuntimeException ignored) { return ""; }
    }

    public static synchronized void clear(Context context) throws IOException {
        AtomicFile target = file(context);
        target.delete();
        // delete reports no result, so the base file is checked afterwards and one that still
        // exists becomes an IOException.
        if (target.getBaseFile().exists()) throw new IOException("Cannot delete launch diagnostics");
    }

    public static boolean hasEvents(Context context) {
        try {
            // Checks only that the base file is non-empty, without reading or validating its rows.
            return file(context).getBaseFile().length() > 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
