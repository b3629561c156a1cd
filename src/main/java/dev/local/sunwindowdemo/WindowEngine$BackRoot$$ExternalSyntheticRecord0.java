/*
 * Hashes two ints and three objects in argument order by multiply-by-31-and-add; a null object
 * adds 0.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$BackRoot$$ExternalSyntheticRecord0 {
    public static int hash(int value, int otherValue, Object first, Object second, Object third) {
        return (((((((value * 31) + otherValue) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
