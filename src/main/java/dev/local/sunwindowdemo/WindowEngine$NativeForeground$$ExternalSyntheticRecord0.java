/*
 * Hashes a flag, two ints and four objects in argument order by multiply-by-31-and-add; nulls add
 * 0 and overflow wraps.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$NativeForeground$$ExternalSyntheticRecord0 {
    public static int hash(boolean flag, int value, int otherValue, Object first, Object second, Object third, Object fourth) {
        return (((((((((((Boolean.hashCode(flag) * 31) + value) * 31) + otherValue) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
