/*
 * Reads per-process facts from procfs. parseStatus pulls the uid, resident memory and swap out of
 * a status file's lines into a Memory record. readFrozen follows the process's cgroup v2 path to
 * its cgroup.events file and reports freezer state as 1 or 0, or -1 when unknown.
 */
package dev.local.sunwindowdemo.features.background;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class BackgroundObserver {
    private static final Path CGROUP = Path.of("/sys/fs/cgroup");

    /** Parses a /proc status document; missing values are reported as -1. */
    static Memory parseStatus(List<String> lines) {
        int uid = -1;
        long ram = -1, swap = -1;
        for (String line : lines) {
            if (line.startsWith("Uid:")) {
                // Only the first number on the Uid line is kept, and a repeated key overwrites the
                // earlier value.
                uid = (int) firstNumber(line.substring(4));
            } else if (line.startsWith("VmRSS:")) {
                ram = firstNumber(line.substring(6));
            } else if (line.startsWith("VmSwap:")) {
                swap = firstNumber(line.substring(7));
            }
        }
        return new Memory(uid, ram, swap);
    }

    private static long firstNumber(String value) {
        try {
            // Takes the first whitespace-separated token, so VmRSS: 1234 kB gives 1234, while an
            // empty or non-numeric token gives -1.
            return Long.parseLong(value.stripLeading().split("\\s+", 2)[0]);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Reads cgroup v2 freezer state from /proc/<pid>/cgroup without trusting path traversal. */
    static int readFrozen(Path proc) {
        try {
            for (String line : Files.readAllLines(proc.resolve("cgroup"))) {
                if (!line.startsWith("0::/")) continue;
                // Normalising before the prefix check stops a path with .. segments from leaving
                // /sys/fs/cgroup, and Path.startsWith compares whole components.
                Path resolved = CGROUP.resolve(line.substring(4)).normalize()
                        .resolve("cgroup.events");
                if (!resolved.startsWith(CGROUP)) return -1;
                for (String event : Files.readAllLines(resolved)) {
                    // The first frozen line decides the result, and a file without one falls
                    // through to -1.
                    if (event.equals("frozen 1")) return 1;
                    if (event.equals("frozen 0")) return 0;
                }
            }
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {}
        return -1;
    }

    record Memory(int uid, long ramKiB, long swapKiB) {}
}
