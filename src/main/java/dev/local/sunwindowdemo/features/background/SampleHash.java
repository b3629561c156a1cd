/*
 * Combines the active flag, mixer flag and frames into one hash, multiplying by 31 at each step;
 * null frames count as zero.
 */
package dev.local.sunwindowdemo.features.background;

import java.util.Objects;

public final class SampleHash {
    public static int hash(boolean active, boolean mixer, Object frames) { return ((Boolean.hashCode(active) * 31) +
        Boolean.hashCode(mixer)) * 31 + Objects.hashCode(frames); }
    private SampleHash() { }
}
