/*
 * Reads drawer settings from a fixed file path, starting from defaults of 4 columns, 5 rows and
 * enabled, and overriding them line by line. Every call builds a fresh object, so callers see file
 * edits on their next read.
 */
package dev.local.sunwindowdemo.features.drawer;

import java.io.BufferedReader;
import java.io.FileReader;

/** drawer.conf parser (key=value lines, '#' comments). */
final class DrawerConfig {
    static final String CONF = "/data/local/tmp/drawer.conf";

    int columns = 4;
    int rows = 5;
    boolean enabled = true;

    static DrawerConfig read() {
        DrawerConfig c = new DrawerConfig();
        try {
            BufferedReader r = new BufferedReader(new FileReader(CONF));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // A line such as " rows = 6 " is split at its first '=' and both sides are
                // trimmed, giving key "rows" and value "6".
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim();
                String v = line.substring(eq + 1).trim();
                // A bad number leaves that field unchanged, unknown keys are ignored, and a
                // repeated key takes its last value; enabled is false for any value other than
                // "true" in any case.
                try {
                    switch (k) {
                        case "columns":
                            c.columns = Integer.parseInt(v);
                            break;
                        case "rows":
                            c.rows = Integer.parseInt(v);
                            break;
                        case "enabled":
                            c.enabled = Boolean.parseBoolean(v);
                            break;
                        default:
                            break;
                    }
                } catch (Throwable ignored) {}
            }
            r.close();
        } catch (Throwable ignored) {}
        // Values below 2 revert to the defaults, so columns=1 becomes 4; there is no upper bound.
        if (c.columns < 2) c.columns = 4;
        if (c.rows < 2) c.rows = 5;
        return c;
    }
}
