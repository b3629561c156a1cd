/*
 * Combines a review-change value and a player set using 31 as multiplier; null players count as
 * zero.
 */
package dev.local.sunwindowdemo.features.background;

import java.util.Objects;

public final class GroupHash {
    public static int hash(long reviewChange, Object players) { return Long.hashCode(reviewChange) * 31 +
        Objects.hashCode(players); }
    private GroupHash() { }
}
