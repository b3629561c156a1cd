/*
 * Records the device log to a file through a root shell, within a size cap and a duration cap. run
 * launches the script from script under su, or uses a supplied process, and waits for the ready
 * marker on stdout. It then copies stdout into the raw file while a daemon thread copies stderr,
 * capped, into the errors file. stop can be called from any thread: it keeps the first reason and
 * closes the process's stdin, which the script takes as the signal to kill logcat. Scheduled
 * timers enforce the timeouts and force termination once a reason is set.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class DiagnosticsCapture {
    static final long MAX_BYTES = 64L * 1024 * 1024;
    static final long MAX_DURATION_MS = 10L * 60 * 1000;
    /**
     * Cap on the stderr copy per run; stderr beyond it is still read but dropped.
     */
    static final int MAX_ERROR_BYTES = 64 * 1024;
    /**
     * Marker the script prints before starting logcat; readReady expects it followed by a newline.
     */
    private static final String READY = "NC_LOGCAT_READY";

    /**
     * When non-null, run reads this process instead of launching su and sends no progress to
     * DiagnosticsStore.
     */
    private final Process suppliedProcess;
    private final long maxBytes;
    private final long durationMs;
    private final long rootTimeoutMs;
    /**
     * Holds the first stop reason, set once through compareAndSet; run returns it.
     */
    private final AtomicReference<String> stopReason = new AtomicReference<>();
    /**
     * The running process, so stop on another thread can close its stdin; cleared when run
     * finishes.
     */
    private volatile Process process;
    /**
     * Set only when the marker arrives before any stop; the root timeout reads it.
     */
    private volatile boolean ready;
    private volatile long bytes;

    DiagnosticsCapture(Process process, long maxBytes, long durationMs, long rootTimeoutMs) {
        this.suppliedProcess = process;
        this.maxBytes = maxBytes;
        this.durationMs = durationMs;
        this.rootTimeoutMs = rootTimeoutMs;
    }

    DiagnosticsCapture() {
        // Defaults give a 65000 ms window for su to print the marker.
        this(null, MAX_BYTES, MAX_DURATION_MS, 65000L);
    }

    /**
     * Rejects null or any value not shaped like run's date pattern, so the single-quoted -T
     * argument holds only digits and separators.
     */
    static String script(String since) {
        if (since == null || !since.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"
                + "\\.[0-9]{3}")) throw new IllegalArgumentException("timestamp");
        // The script exits 77 unless it runs as uid 0, so it never prints the marker without root.
        // owned_stop kills logcat only if its PPid in /proc still names this shell. A background
        // subshell reads a copy of stdin on fd 3; when Java closes stdin, the read returns and
        // logcat is killed. wait then returns, and the script exits with logcat's status.
        return "[ \"$(id -u)\" = 0 ] || exit 77\n"
                + "capture=; owner=$$\n"
                + "owned_stop() { [ -n \"$capture\" ] || return; [ -r \"/proc/$capture/status\" ] || return; while"
                + " read -r key value rest; do if [ \"$key\" = PPid: ] && [ \"$value\" = \"$owner\" ]; then"
                + " kill \"$capture\" 2>/dev/null; return; fi; done <\"/proc/$capture/status\"; }\n"
                + "cleanup() { trap - EXIT HUP INT TERM; if [ -n \"$capture\" ]; then owned_stop; wait \"$capture\""
                + " 2>/dev/null; fi; }\n"
                + "trap cleanup EXIT\n"
                + "trap 'exit 143' HUP INT TERM\n"
                + "printf 'NC_LOGCAT_READY\\n'\n"
                + "logcat -b all -v threadtime -v year -v zone -T '" + since + "' '*:V' </dev/null &\n"
                + "capture=$!\n"
                + "exec 3<&0\n"
                + "( IFS= read -r stop <&3; owned_stop ) >/dev/null 2>&1 &\n"
                + "exec 3<&-\n"
                + "wait \"$capture\"\n"
                + "result=$?\n"
                + "capture=\n"
                + "exit \"$result\"\n";
    }

    /**
     * Later calls keep the first reason. Before launch only the reason is stored, and run checks
     * it again after publishing the process.
     */
    void stop(String reason) {
        stopReason.compareAndSet(null, reason);
        Process current = process;
        if (current != null) {
            try {
                current.getOutputStream().close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns false at the first mismatch or at end of stream, because -1 never equals a masked
     * byte.
     */
    private static boolean readReady(InputStream input) throws IOException {
        for (byte expected : (READY + "\n").getBytes(StandardCharsets.US_ASCII)) {
            if (input.read() != (expected & 0xff)) return false;
        }
        return true;
    }

    /**
     * Blocks until the capture ends and returns the stop reason, such as duration_limit,
     * size_limit, root_denied_or_unavailable, capture_failed or a reason given to stop.
     */
    String run(File raw, File errors, long startedWall) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "diagnostics-capture-timeout");
            thread.setDaemon(true);
            return thread;
        });
        Thread errorReader = null;
        try (FileOutputStream file = new FileOutputStream(raw)) {
            // Truncate any previous error output.
            try (FileOutputStream emptyError = new FileOutputStream(errors)) {
            }
            // A stop requested before launch returns without starting su.
            if (stopReason.get() != null) return stopReason.get();
            // Formats the start time in the default time zone for logcat -T, so only entries from
            // then on are read.
            String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date(startedWall));
            Process owned = suppliedProcess != null ? suppliedProcess
                    : new ProcessBuilder("su", "-c", script(since)).start();
            process = owned;
            // Draining stderr keeps the process from blocking on a full pipe; opening errors again
            // truncates it a second time.
            errorReader = new Thread(() -> {
                try (InputStream input = owned.getErrorStream();
                     FileOutputStream output = new FileOutputStream(errors)) {
                    byte[] data = new byte[4096];
                    int copied = 0;
                    int read;
                    while ((read = input.read(data)) != -1) {
                        int allowed = Math.min(read, MAX_ERROR_BYTES - copied);
                        if (allowed > 0) {
                            output.write(data, 0, allowed);
                            copied += allowed;
                        }
                    }
                } catch (IOException ignored) {
                }
            }, "diagnostics-stderr");
            errorReader.setDaemon(true);
            errorReader.start();
            // No marker within rootTimeoutMs is treated as root being refused or absent.
            timer.schedule(() -> {
                if (!ready) stop("root_denied_or_unavailable");
            }, rootTimeoutMs, TimeUnit.MILLISECONDS);
            timer.schedule(() -> stop("duration_limit"), durationMs, TimeUnit.MILLISECONDS);
            // Once a stop is requested, close stdin, escalate termination and close stdout.
            timer.scheduleWithFixedDelay(() -> {
                if (stopReason.get() == null) return;
                try { owned.getOutputStream().close(); } catch (IOException ignored) {}
                try { if (!owned.waitFor(2, TimeUnit.SECONDS)) owned.destroy(); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                try { if (!owned.waitFor(1, TimeUnit.SECONDS)) owned.destroyForcibly(); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                try { owned.getInputStream().close(); } catch (IOException ignored) {}
            }, 1, 1, TimeUnit.SECONDS);
            // Covers a stop that arrived before process was published, when stop had nothing to
            // close.
            if (stopReason.get() != null) stop(stopReason.get());
            try (InputStream input = owned.getInputStream()) {
                // A mismatch with no reason set means the script exited, for example with 77, or
                // printed something else.
                if (!readReady(input)) return stopReason.get() == null ? "root_denied_or_unavailable" : stopReason.get();
                if (stopReason.get() == null) {
                    ready = true;
                    // Only captures started here report progress to the store.
                    if (suppliedProcess == null) DiagnosticsStore.captureReady();
                }
                byte[] buffer = new byte[16 * 1024];
                while (stopReason.get() == null) {
                    int read = input.read(buffer);
                    if (read == -1 || stopReason.get() != null) break;
                    // Clamps to the remaining budget: with maxBytes 100 and bytes 90, a 16-byte
                    // read writes 10, bytes becomes 100 and size_limit ends the loop.
                    int allowed = (int) Math.min(read, maxBytes - bytes);
                    file.write(buffer, 0, allowed);
                    bytes += allowed;
                    if (suppliedProcess == null) DiagnosticsStore.captureBytes(bytes);
                    if (bytes == maxBytes) stop("size_limit");
                }
            }
            // Stdout ending with no reason set counts as a failed capture.
            if (stopReason.get() == null) stop("capture_failed");
            return stopReason.get();
        } catch (IOException | RuntimeException ignored) {
            // Launch failures and read errors map to capture_failed unless a reason was already
            // stored.
            return stopReason.get() == null ? "capture_failed" : stopReason.get();
        } finally {
            // Ensures a reason is set and stdin is closed, then allows 2 s before destroy and 1 s
            // more before destroyForcibly.
            stop(stopReason.get() != null ? stopReason.get() : "capture_failed");
            Process owned = process;
            if (owned != null) {
                try {
                    if (!owned.waitFor(2, TimeUnit.SECONDS)) owned.destroy();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                try {
                    if (!owned.waitFor(1, TimeUnit.SECONDS)) owned.destroyForcibly();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            if (errorReader != null) {
                // There is no stderr reader if the launch failed.
                try {
                    errorReader.join(1000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                // Close the stderr pipe so a blocked reader can finish.
                if (owned != null) {
                    try {
                        owned.getErrorStream().close();
                    } catch (IOException ignored) {}
                }
                try {
                    errorReader.join(1000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            // Cancels the timers; with process null, later stop calls only record a reason.
            timer.shutdownNow();
            process = null;
        }
    }
}
