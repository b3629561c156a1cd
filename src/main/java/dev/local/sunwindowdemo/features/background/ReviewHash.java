/*
 * Hashes a confirmed flag with an idle-frame map using multiplier 31; a null map counts as zero.
 */
package dev.local.sunwindowdemo.features.background;

import java.util.Objects;

public final class ReviewHash {
    public static int hash(boolean confirmed, Object idleFrames) { return Boolean.hashCode(confirmed) * 31 +
        Objects.hashCode(idleFrames); }
    private ReviewHash() { }
}
