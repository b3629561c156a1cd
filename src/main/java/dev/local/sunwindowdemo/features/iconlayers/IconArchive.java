/*
 * Indexes an icon pack zip in a working directory into groups of per-package pairs of 0.png and
 * 1.png layers. The constructor scans source.zip, and if that yields nothing it extracts a single
 * nested entry named icons to inner.zip and scans that instead. Each Source gathers the pairs
 * found under one directory prefix; image then reads one layer of a pair on demand. Every long
 * step polls the cancellation flag. close deletes the whole directory, and a failing constructor
 * closes before rethrowing, so the directory belongs to the archive from construction on.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IconArchive implements AutoCloseable {
    static final long MAX_ARCHIVE = 512L * 1024 * 1024;
    static final long MAX_IMAGE = 8L * 1024 * 1024;
    static final int MAX_ENTRIES = 60_000;
    /**
     * Requires at least two dot-separated identifiers: com.example.app matches, launcher alone
     * does not.
     */
    private static final Pattern PACKAGE = Pattern
            .compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");

    private final File directory;
    private ZipFile zip;
    public final List<Source> sources = new ArrayList<>();

    public IconArchive(File directory, AtomicBoolean cancelled) throws IOException {
        this.directory = directory;
        try {
            zip = new ZipFile(new File(directory, "source.zip"));
            scan(cancelled);
            if (!sources.isEmpty()) return;
            // Without icons at the top level, fall back to a single nested
            // archive entry named "icons" and scan that instead.
            ZipEntry innerRoot = null;
            // More than one nested icons entry is rejected instead of picking one.
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory() && (entry.getName().equals("icons")
                        || entry.getName().endsWith("/icons"))) {
                    if (innerRoot != null) {
                        throw new IOException("包含多个内层图标包，请先解压并选择其中一个");
                    }
                    innerRoot = entry;
                }
            }
            if (innerRoot != null) {
                File inner = new File(directory, "inner.zip");
                try (InputStream input = zip.getInputStream(innerRoot);
                     OutputStream output = new FileOutputStream(inner)) {
                    // The extracted copy is capped at MAX_ARCHIVE bytes actually read.
                    copy(input, output, MAX_ARCHIVE, cancelled);
                }
                zip.close();
                // The old zip is closed first, and scan appends to the same empty sources list.
                zip = new ZipFile(inner);
                scan(cancelled);
            }
            if (sources.isEmpty()) throw new IOException("未找到按包名排列的 0.png 和 1.png 图标");
        } catch (IOException | RuntimeException failure) {
            // CancellationException is a RuntimeException, so cancelling also lands here and
            // removes the directory.
            close();
            throw failure;
        }
    }

    private void scan(AtomicBoolean cancelled) throws IOException {
        // TreeMaps keep the sources sorted by root and the pairs sorted by package name.
        Map<String, Map<String, Pair>> roots = new TreeMap<>();
        int entries = 0;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            check(cancelled);
            if (++entries > MAX_ENTRIES) throw new IOException("压缩包条目过多");
            ZipEntry entry = e.nextElement();
            String name = entry.getName();
            // Every entry is validated, including directories and non-image files, before it can
            // be skipped.
            if (!safePath(name)) throw new IOException("压缩包包含异常路径");
            if (entry.isDirectory()) continue;
            int layer = name.endsWith("/0.png") ? 0 : name.endsWith("/1.png") ? 1 : -1;
            if (layer < 0) continue;
            // Trace: themes/dark/icons/com.example.app/1.png gives layer 1, package
            // com.example.app and root themes/dark/icons/. The top-level com.example.app/0.png has
            // no slash, so slash is -1, the package is the whole prefix and the root is empty.
            String prefix = name.substring(0, name.length() - 6);
            int slash = prefix.lastIndexOf('/');
            String packageName = prefix.substring(slash + 1);
            if (!validPackage(packageName)) continue;
            String root = prefix.substring(0, slash + 1);
            if (root.contains("layer_animating_icons/") || root.contains("fancy_icons/")) continue;
            Pair pair = roots.computeIfAbsent(root, ignored -> new TreeMap<>())
                    .computeIfAbsent(packageName, Pair::new);
            // A second file for the same layer overwrites the path but marks the pair, and
            // complete then rejects it.
            if (pair.paths[layer] != null) pair.duplicate = true;
            pair.paths[layer] = name;
        }
        // Only a source that holds a complete pair is offered; one without is no icons at all.
        for (Map.Entry<String, Map<String, Pair>> root : roots.entrySet()) {
            Source source = new Source(root.getKey(), new ArrayList<>(root.getValue().values()));
            if (source.completeCount() > 0) sources.add(source);
        }
    }

    byte[] image(Pair pair, int layer, AtomicBoolean cancelled) throws IOException {
        ZipEntry entry = zip.getEntry(pair.paths[layer]);
        // A size of -1, meaning unknown, passes this check; copy still stops after MAX_IMAGE bytes
        // actually read.
        if (entry == null || entry.getSize() > MAX_IMAGE) throw new IOException("图像超过大小限制");
        try (InputStream input = zip.getInputStream(entry);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            copy(input, buffer, MAX_IMAGE, cancelled);
            return buffer.toByteArray();
        }
    }

    /**
     * Polls cancellation after every chunk of up to 32768 bytes and once more at the end; on
     * overflow, whatever was already written stays in the output for the caller to discard.
     */
    static long copy(InputStream input, OutputStream output, long limit, AtomicBoolean cancelled) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            check(cancelled); total += read;
            if (total > limit) throw new IOException("文件超过导入大小限制");
            output.write(buffer, 0, read);
        }
        check(cancelled); return total;
    }

    static boolean validPackage(String value) {
        return value != null && value.length() <= 240 && PACKAGE.matcher(value).matches();
    }

    static boolean safePath(String path) {
        if (path.isEmpty() || path.length() > 1024 || path.startsWith("/")
                || path.contains("\\") || path.contains(":")) return false;
        // Java's split drops trailing empty strings, so a directory name such as icons/ passes,
        // while a//b has an empty segment and fails.
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".") || part.isEmpty()) return false;
        }
        return true;
    }

    static void check(AtomicBoolean cancelled) {
        // Thread interruption counts as cancellation too, so interrupting the import thread ends
        // it.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("已取消导入");
        }
    }

    @Override public void close() {
        // Close errors are ignored so the directory is always deleted; images cannot be read
        // afterwards.
        try { if (zip != null) zip.close(); } catch (IOException ignored) { }
        delete(directory);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // Children are deleted before their parent, since a directory must be empty to delete;
        // delete results are not checked.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    public interface Progress { void update(String message, int done, int total); }

    public static final class Source {
        public final String key;
        public final List<Pair> pairs;
        public final String title;
        Source(String key, List<Pair> pairs) {
            this.key = key; this.pairs = pairs;
            // Example: the key themes/dark/icons/ starts with themes/ at index 0, and cutting 7
            // characters and the trailing /icons/ leaves dark as the theme name.
            int theme = key.indexOf("themes/");
            title = theme >= 0 ? "主题 · " + key.substring(theme + 7).replaceAll("/icons/$", "")
                    : key.isEmpty() ? "图标目录"
                    : key.endsWith("/icons/") || key.equals("icons/") ? "基础图标 · " + key : key;
        }
        /**
         * Counts only pairs that have both layers and no duplicates.
         */
        public int completeCount() {
            int count = 0;
            for (Pair pair : pairs) if (pair.complete()) count++;
            return count;
        }
    }

    public static final class Pair {
        public final String packageName;
        /**
         * Indexed by layer: 0 for 0.png and 1 for 1.png.
         */
        final String[] paths = new String[2];
        boolean duplicate;
        Pair(String packageName) { this.packageName = packageName; }
        public boolean complete() { return !duplicate && paths[0] != null && paths[1] != null; }
    }
}
