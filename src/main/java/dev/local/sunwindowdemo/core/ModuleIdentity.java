/*
 * Validates the package names a module image may run under and derives from the chosen one its
 * action, authority and permission strings and its host storage locations. Only forPackage creates
 * instances, so an unknown package fails with IllegalArgumentException. CURRENT is fixed to
 * WINDOW_PACKAGE.
 */
package dev.local.sunwindowdemo.core;

import java.io.File;

/** The only package/storage identities that may be bound into a module image. */
public final class ModuleIdentity {
    public static final String FULL_PACKAGE = "dev.nativecomplements.module";
    public static final String WINDOW_PACKAGE = "io.github.sampledev.amadeus";

    public static final ModuleIdentity CURRENT = forPackage(WINDOW_PACKAGE);

    private final String packageName;
    private final boolean window;

    private ModuleIdentity(String packageName, boolean window) {
        this.packageName = packageName;
        this.window = window;
    }

    /**
     * Three names are accepted: FULL_PACKAGE yields window false, and the other two yield window
     * true.
     */
    public static ModuleIdentity forPackage(String packageName) {
        if (FULL_PACKAGE.equals(packageName)) {
            return new ModuleIdentity(packageName, false);
        }
        if (WINDOW_PACKAGE.equals(packageName) ||
                "dev.nativecomplements.window".equals(packageName)) {
            return new ModuleIdentity(packageName, true);
        }
        throw new IllegalArgumentException("Unsupported module identity: " + packageName);
    }

    public String packageName() { return packageName; }
    /**
     * standalone reports the window flag.
     */
    public boolean standalone() { return window; }
    /**
     * For CURRENT, action("CONTROL") gives WINDOW_PACKAGE followed by ".CONTROL", which is exactly
     * what controlPermission returns.
     */
    public String action(String suffix) { return packageName + "." + suffix; }
    public String authority(String feature) { return packageName + "." + feature; }
    public String controlPermission() { return action("CONTROL"); }

    /** Directory name for host-side snapshots. */
    public String hostStorageName() {
        return window ? "nativecomplements-window" : "nativecomplements";
    }

    /** Preferences file name used on the host side. */
    public String hostPreferences() {
        return window ? "nativecomplements_window_corner" : "nativecomplements_corner";
    }

    /** Resolves a plain file name under the system data directory. */
    public File systemFile(String fixedName) {
        // Only a single path component made of letters, digits, underscore, dot and hyphen is
        // allowed, with "." and ".." rejected, so the result is always a direct child of the
        // chosen directory.
        if (fixedName == null || !fixedName.matches("[A-Za-z0-9_.-]+") ||
                ".".equals(fixedName) || "..".equals(fixedName)) {
            throw new IllegalArgumentException("system filename");
        }
        return new File(window ? "/data/system/nativecomplements-window" : "/data/system",
                fixedName);
    }
}
