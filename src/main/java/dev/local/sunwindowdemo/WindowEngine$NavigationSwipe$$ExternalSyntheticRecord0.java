/*
 * Hashes two ints, a long through Long.hashCode and one object by multiply-by-31-and-add.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$NavigationSwipe$$ExternalSyntheticRecord0 {
    public static int hash(int value, int otherValue, long longValue, Object first) {
        return (((((value * 31) + otherValue) * 31) + Long.hashCode(longValue)) * 31) + Objects.hashCode(first);
    }
}
