/*
 * Hashes an interface id with an owner using multiplier 31; a null owner counts as zero.
 */
package dev.local.sunwindowdemo.features.background;

import java.util.Objects;

public final class PlayerHash {
    public static int hash(int interfaceId, Object owner) { return interfaceId * 31 + Objects.hashCode(owner); }
    private PlayerHash() { }
}
