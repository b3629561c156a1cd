/*
 * Holds the process-wide state of the manual log recording and its files, all in static fields
 * guarded by the class lock. A run moves from starting through recording to stopping and then to a
 * terminal status: start(Context) launches the service, prepare clears old files and creates the
 * capture, captureReady marks it live, stop asks the capture to end, and finished records the
 * outcome. Every change is saved to a properties file so a later process can reload it, turning an
 * unfinished run into interrupted. A daemon thread reloads and expires recordings a day after they
 * stop, and export writes a zip of the summary, logs, module events and background launches.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;

import dev.local.sunwindowdemo.features.background.BackgroundLaunchLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DiagnosticsStore {
    /**
     * Holds module events; it is started either by the event-only mode of start() or by
     * captureReady.
     */
    private static final DiagnosticsBuffer BUFFER = new DiagnosticsBuffer();
    /**
     * Sorted and duplicate-free, so the seen list in state and export is stable.
     */
    private static final TreeSet<String> SEEN = new TreeSet<>();
    /**
     * Insertion order is kept, so settings appear in the export in the order they were first set.
     */
    private static final Map<String, Boolean> SETTINGS = new LinkedHashMap<>();
    private static final ScheduledExecutorService MAINTENANCE =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "diagnostics-retention");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Volatile because changed reads it without taking the lock.
     */
    private static volatile Context application;
    /**
     * Metadata is read at most once per process; set true even when no file exists or reading
     * fails in connect.
     */
    private static boolean loaded;
    /**
     * starting, recording and stopping together make busy(); finished clears all three.
     */
    private static boolean starting;
    private static boolean recording;
    private static boolean stopping;
    private static boolean exporting;
    private static DiagnosticsCapture capture;
    /**
     * Only the first stop reason is kept, so a stop that arrives before prepare still ends the
     * later capture with that reason.
     */
    private static String pendingStopReason;
    /**
     * True while the event buffer runs on its own without the service; stop then only stops the
     * buffer.
     */
    private static boolean testEvents;
    private static long startedWall;
    /**
     * Measured on the elapsed-realtime clock so durations ignore wall-clock changes; startedWall
     * and stoppedWall use wall time for display and expiry.
     */
    private static long startedElapsed;
    private static long elapsedMs;
    private static long stoppedWall;
    private static long bytes;
    private static String status = "idle";
    private static String reason = "";

    static {
        // First run after one second, then sixty seconds after each run ends; it does nothing
        // until connect has set a context.
        MAINTENANCE.scheduleWithFixedDelay(() -> {
            synchronized (DiagnosticsStore.class) {
                if (application == null) {
                    return;
                }
                try {
                    load();
                    expire();
                } catch (IOException ignored) {
                    // Retried on the next scheduled run.
                }
            }
        }, 1, 60, TimeUnit.SECONDS);
    }

    private DiagnosticsStore() {}

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    static void connect(Context context) {
        Context next = context.getApplicationContext();
        // Prefers the application context so the static field does not keep a service or activity
        // alive.
        application = next == null ? context : next;
        // A read failure is not retried: loaded is set and the state shows storage_failed.
        MAINTENANCE.execute(() -> {
            synchronized (DiagnosticsStore.class) {
                try {
                    load();
                    expire();
                } catch (IOException ignored) {
                    loaded = true;
                    status = "error";
                    reason = "storage_failed";
                }
            }
            // Notified outside the lock so observers that call state() are not blocked.
            changed();
        });
    }

    private static void changed() {
        Context target = application;
        if (target != null) {
            target.getContentResolver().notifyChange(Diagnostics.URI, null);
        }
    }

    private static File file(String name) {
        // All files share the app's files directory with a prefix, e.g. "logcat.txt" becomes
        // "diagnostics-logcat.txt".
        return new File(application.getFilesDir(), "diagnostics-" + name);
    }

    private static AtomicFile metadata() {
        return new AtomicFile(file("recording.properties"));
    }

    private static boolean busy() {
        return starting || recording || stopping;
    }

    private static void load() throws IOException {
        if (loaded || application == null) {
            return;
        }
        // A backup alone still counts, since AtomicFile.openRead falls back to it.
        if (!metadata().getBaseFile().exists() && !file("recording.properties.bak").exists()) {
            loaded = true;
            return;
        }
        Properties values = new Properties();
        try (FileInputStream input = metadata().openRead()) {
            values.load(input);
        }
        try {
            // Missing keys read as zero; one malformed number resets all three.
            startedWall = Long.parseLong(values.getProperty("startedWall", "0"));
            stoppedWall = Long.parseLong(values.getProperty("stoppedWall", "0"));
            elapsedMs = Long.parseLong(values.getProperty("elapsedMs", "0"));
        } catch (NumberFormatException ignored) {
            startedWall = stoppedWall = elapsedMs = 0;
        }
        loaded = true;
        // Bytes are not saved; the log file's current length is used.
        bytes = file("logcat.txt").length();
        // While this process is busy its in-memory state wins over the file.
        if (!busy()) {
            status = values.getProperty("status", "interrupted");
            reason = values.getProperty("reason", "process_interrupted");
            // A saved in-progress status means the process died mid-run. stoppedWall is set to
            // startedWall so expiry counts from the start: a run started at wall time T expires 24
            // hours after T.
            if ("starting".equals(status) || "recording".equals(status) || "stopping".equals(status)) {
                status = "interrupted";
                reason = "process_interrupted";
                stoppedWall = startedWall;
                save();
            }
        }
    }

    private static void save() throws IOException {
        Properties values = new Properties();
        values.setProperty("startedWall", Long.toString(startedWall));
        values.setProperty("stoppedWall", Long.toString(stoppedWall));
        values.setProperty("elapsedMs", Long.toString(elapsedMs));
        values.setProperty("status", status);
        values.setProperty("reason", reason);
        AtomicFile target = metadata();
        // AtomicFile replaces the old file only on finishWrite; failWrite drops the partial write
        // and the old contents remain.
        FileOutputStream output = target.startWrite();
        try {
            values.store(output, "Local manual logcat recording");
            target.finishWrite(output);
        } catch (IOException failure) {
            target.failWrite(output);
            throw failure;
        }
    }

    /**
     * Also removes AtomicFile's side files; it throws at the first file it cannot delete, leaving
     * later names in place.
     */
    private static void deleteFiles() throws IOException {
        for (String name : new String[] {
                "logcat.txt",
                "errors.txt",
                "recording.properties",
                "recording.properties.bak",
                "recording.properties.new"}) {
            File target = file(name);
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot remove local recording");
            }
        }
    }

    private static void expire() throws IOException {
        // Expiry is 24 × 3,600,000 = 86,400,000 ms after stop. A stoppedWall of zero, meaning
        // never stopped or already cleared, never expires, and nothing expires while busy or
        // exporting.
        if (busy() || exporting || stoppedWall <= 0 || System.currentTimeMillis() - stoppedWall < 24L * 3600_000) {
            return;
        }
        deleteFiles();
        BUFFER.clear();
        SEEN.clear();
        // Zeroing startedWall makes canExport false until a new recording.
        bytes = elapsedMs = startedElapsed = stoppedWall = startedWall = 0;
        status = "expired";
        reason = "local_expired";
        changed();
    }

    static synchronized void seen(String module) {
        SEEN.add(module);
    }

    /**
     * Unlike the other mutators, this does not take the class lock.
     */
    static void add(String module, String type, String details) {
        BUFFER.add(now(), module, type, details);
    }

    public static synchronized Bundle state() {
        Bundle bundle = new Bundle();
        // In event-only mode the flag follows the buffer rather than a capture.
        bundle.putBoolean("recording", testEvents ? BUFFER.active(now()) : recording);
        bundle.putBoolean("loaded", loaded);
        bundle.putBoolean("starting", starting);
        bundle.putBoolean("stopping", stopping);
        bundle.putLong("bytes", bytes);
        bundle.putInt("eventBytes", BUFFER.size(now()));
        bundle.putString("seen", String.join(", ", SEEN));
        bundle.putString("status", status);
        bundle.putString("reason", reason);
        // While busy the duration is live from startedElapsed; otherwise the saved value is shown.
        bundle.putLong("elapsedMs", busy() && startedElapsed > 0 ? Math.max(0, now() - startedElapsed) : elapsedMs);
        bundle.putBoolean("canExport", loaded && !busy() && !exporting && startedWall > 0);
        return bundle;
    }

    /**
     * Sets starting under the lock before launching the service, so a second request during launch
     * is ignored.
     */
    public static void start(Context context) {
        connect(context);
        synchronized (DiagnosticsStore.class) {
            if (busy() || exporting) {
                return;
            }
            starting = true;
            startedElapsed = now();
            testEvents = false;
            pendingStopReason = null;
            status = "starting";
            reason = "";
        }
        changed();
        try {
            context.startForegroundService(new Intent(context, DiagnosticsRecordingService.class));
        } catch (RuntimeException denied) {
            MAINTENANCE.execute(() -> {
                String failed = "start_failed";
                try {
                    prepare();
                } catch (IOException ignored) {
                    failed = "storage_failed";
                }
                finished(failed);
            });
            throw denied;
        }
    }

    /**
     * Event-only mode: starts the module-event buffer without a service or log capture.
     */
    static synchronized void start() {
        testEvents = true;
        SEEN.clear();
        BUFFER.start(now());
    }

    static DiagnosticsCapture prepare() throws IOException {
        synchronized (DiagnosticsStore.class) {
            load();
            // A capture still held means the earlier one has not reached finished, so no new one
            // is made.
            if (capture != null) {
                return null;
            }
            deleteFiles();
            BUFFER.clear();
            SEEN.clear();
            startedWall = System.currentTimeMillis();
            bytes = 0;
            startedElapsed = now();
            elapsedMs = 0;
            stoppedWall = 0;
            starting = true;
            recording = false;
            testEvents = false;
            // When a stop already arrived, the run is saved as stopping with that reason and the
            // new capture is stopped at once, so it ends quickly but leaves metadata.
            status = stopping ? "stopping" : "starting";
            reason = stopping ? pendingStopReason : "";
            // Saved before the capture exists, so a write failure leaves capture null and the
            // caller sees an IOException.
            save();
            capture = new DiagnosticsCapture();
            if (stopping) {
                capture.stop(pendingStopReason);
            }
            return capture;
        }
    }

    static synchronized long startedWall() {
        return startedWall;
    }

    static synchronized File rawFile() {
        return file("logcat.txt");
    }

    static synchronized File errorFile() {
        return file("errors.txt");
    }

    /**
     * Ignored once a stop has arrived; otherwise module event times count from this moment.
     */
    static synchronized void captureReady() {
        if (stopping) {
            return;
        }
        starting = false;
        recording = true;
        status = "recording";
        BUFFER.start(now());
        try {
            save();
        } catch (IOException ignored) {
            // A run whose state cannot be saved is ended as storage_failed.
            capture.stop("storage_failed");
        }
        changed();
    }

    static synchronized void captureBytes(long total) {
        bytes = total;
    }

    static synchronized void finished(String result) {
        stopping = false;
        recording = false;
        starting = false;
        capture = null;
        pendingStopReason = null;
        BUFFER.stop(now());
        stoppedWall = System.currentTimeMillis();
        elapsedMs = Math.max(0, now() - startedElapsed);
        reason = result;
        // user_stop, duration_limit and size_limit give stopped; service_destroyed gives
        // interrupted; any other reason, such as start_failed or capture_failed, gives error. For
        // example finished("size_limit") saves status stopped with reason size_limit.
        status = "user_stop".equals(reason) || "duration_limit".equals(reason) || "size_limit".equals(reason)
                ? "stopped"
                : "service_destroyed".equals(reason) ? "interrupted" : "error";
        try {
            save();
        } catch (IOException ignored) {
            // Shown in memory only, since the file could not be written.
            status = "error";
            reason = "storage_failed";
        }
        changed();
    }

    public static void stop() {
        stop("user_stop");
    }

    static synchronized void stop(String result) {
        if (testEvents) {
            BUFFER.stop(now());
            changed();
            return;
        }
        // Stops when idle are ignored.
        if (!busy()) {
            return;
        }
        if (pendingStopReason == null) {
            pendingStopReason = result;
        }
        stopping = true;
        starting = false;
        recording = false;
        status = "stopping";
        BUFFER.stop(now());
        if (capture != null) {
            capture.stop(result);
        }
        changed();
    }

    /**
     * Refuses while recording or exporting; also clears the background launch log and resets all
     * fields to the idle state.
     */
    public static synchronized void clear() {
        if (busy() || exporting) {
            throw new IllegalStateException("Stop recording/export before deleting");
        }
        try {
            load();
            if (application != null) {
                deleteFiles();
                BackgroundLaunchLog.clear(application);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot delete local recording", failure);
        }
        BUFFER.clear();
        SEEN.clear();
        testEvents = false;
        startedWall = bytes = elapsedMs = stoppedWall = startedElapsed = 0;
        status = "idle";
        reason = "";
        changed();
    }

    public static synchronized void setting(String key, boolean enabled) {
        // Only keys listed by DiagnosticsBuffer.SETTINGS are accepted; values appear only in the
        // export summary.
        if (key == null || !DiagnosticsBuffer.SETTINGS.contains(key)) {
            throw new IllegalArgumentException("setting");
        }
        SETTINGS.put(key, enabled);
    }

    private static String safeSystemValue(String value) {
        // Characters outside letters, digits, space and ._+- become underscores, then the text is
        // capped at 80 characters: "A/B" becomes "A_B" and null becomes "unknown".
        String checked = value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9 ._+-]", "_");
        return checked.substring(0, Math.min(checked.length(), 80));
    }

    public static void export(Context context, Uri document) throws IOException {
        export(context, document, false);
    }

    public static void exportLaunches(Context context, Uri document) throws IOException {
        export(context, document, true);
    }

    private static void export(Context context, Uri document, boolean launchesOnly) throws IOException {
        if (!"content".equals(document.getScheme())) {
            throw new IOException("SAF document required");
        }
        // Read before taking the lock.
        String launches = BackgroundLaunchLog.snapshot(context);
        String scope;
        String events;
        File raw;
        File errors;
        // Checks and copies state under the lock, then sets exporting so clear, expire, start and
        // a second export refuse while the zip is written outside the lock.
        synchronized (DiagnosticsStore.class) {
            if (exporting) {
                throw new IOException("Export already in progress");
            }
            load();
            expire();
            // A launches-only export is allowed during a recording.
            if (!launchesOnly && busy()) {
                throw new IOException("Stop recording before export");
            }
            // The manual section is written only if a recording attempt exists.
            boolean manualAvailable = !launchesOnly && startedWall > 0;
            if (!manualAvailable && launches.isEmpty()) {
                throw new IOException("No retained diagnostics");
            }
            scope = manualAvailable ? exportInfo() : null;
            events = manualAvailable ? BUFFER.snapshot(now()) : null;
            raw = manualAvailable ? file("logcat.txt") : null;
            errors = manualAvailable ? file("errors.txt") : null;
            exporting = true;
        }
        try {
            // "wt" truncates any existing content of the chosen document.
            OutputStream rawOutput = context.getContentResolver().openOutputStream(document, "wt");
            if (rawOutput == null) {
                throw new IOException("Cannot open document");
            }
            try (ZipOutputStream output = new ZipOutputStream(rawOutput)) {
                if (scope != null) {
                    entry(output, "scope-and-state.txt", scope);
                    fileEntry(output, "system-logcat.txt", raw);
                    fileEntry(output, "capture-errors.txt", errors);
                    entry(output, "module-events.tsv",
                            "elapsed_ms\tsource\tevent\texception\n" + events);
                }
                if (!launches.isEmpty()) {
                    entry(output, "background-launches.tsv",
                            "wall_ms\troute\tresult\tsource_uid\ttarget_package\ttarget_uid\tcomponent\tprocess\tpid\n"
                                    + launches + '\n');
                }
            }
        } finally {
            // Cleared even when writing fails, so a failed export does not block later ones.
            synchronized (DiagnosticsStore.class) {
                exporting = false;
            }
        }
    }

    /**
     * Called under the class lock, so all values come from one consistent state.
     */
    private static String exportInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Manual root logcat, all buffers readable by this device's logcat. No tag/priority filtering.\n");
        info.append("Since the requested start timestamp only; not all history, kernel or LSPosed logs.\n");
        info.append("ROM/SELinux/logd access, buffer availability and dropped messages limit actual coverage.\n");
        info.append("Raw logs and errors may contain sensitive information. Inspect before sharing. No automatic upload.\n");
        info.append("Module event appendix is separately whitelisted and bounded; absent events mean unknown.\n");
        info.append("event_time=provider_receive_elapsed_since_capture_ready; batching may delay events\n");
        info.append("version=").append("1.2fix").append('\n');
        info.append("versionCode=").append(397).append('\n');
        info.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        info.append("model=").append(safeSystemValue(Build.MODEL)).append('\n');
        info.append("manufacturer=").append(safeSystemValue(Build.MANUFACTURER)).append('\n');
        info.append("recording_attempt_started_wall_ms=").append(startedWall).append('\n');
        info.append("recording_stopped_wall_ms=").append(stoppedWall).append('\n');
        info.append("elapsed_ms=").append(elapsedMs).append('\n');
        info.append("raw_bytes=").append(bytes).append('\n');
        info.append("status=").append(status).append('\n');
        info.append("reason=").append(reason).append('\n');
        info.append("observed_module_processes=").append(String.join(",", SEEN)).append('\n');
        SETTINGS.forEach((key, enabled) -> info.append(key).append('=').append(enabled).append('\n'));
        return info.toString();
    }

    private static void fileEntry(ZipOutputStream output, String name, File file) throws IOException {
        output.putNextEntry(new ZipEntry(name));
        // A missing file still yields an empty entry, so the zip layout stays the same.
        if (file.exists()) {
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
        }
        output.closeEntry();
    }

    private static void entry(ZipOutputStream output, String name, String value) throws IOException {
        output.putNextEntry(new ZipEntry(name));
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.closeEntry();
    }
}
