/*
 * Holds the haptic switch, the strength gain and the logging flag, reread from a key=value file on
 * every reload.
 */
package dev.local.sunwindowdemo.features.idroidhaptic;

import java.io.BufferedReader;
import java.io.FileReader;

final class HapticConfig {
    static final String CONF = "/data/local/tmp/idroid_haptic.conf";

    boolean enabled = false;
    float gain = 1.0f;
    boolean log = true;

    /**
     * Defaults are restored on each call, so missing keys, an unreadable file or unparsable values
     * fall back to disabled, gain 1.0 and logging on; a later duplicate key wins.
     */
    void reload() {
        boolean e = false, l = true;
        float g = 1.0f;
        try (BufferedReader r = new BufferedReader(new FileReader(CONF))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim();
                String v = line.substring(eq + 1).trim();
                try {
                    if (k.equals("enabled")) e = Boolean.parseBoolean(v);
                    else if (k.equals("gain")) g = Float.parseFloat(v);
                    else if (k.equals("log")) l = Boolean.parseBoolean(v);
                } catch (Throwable ignore) { }
            }
        } catch (Throwable ignore) { }
        enabled = e;
        // Gain is kept in 0.2 to 2.0, e.g. gain=5 gives 2.0 and gain=0 gives 0.2.
        gain = Math.max(0.2f, Math.min(2.0f, g));
        log = l;
    }
}
