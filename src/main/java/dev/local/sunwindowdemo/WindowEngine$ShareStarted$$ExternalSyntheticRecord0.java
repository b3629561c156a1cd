/*
 * Hashes four objects in argument order by multiply-by-31-and-add; nulls add 0 and overflow wraps.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$ShareStarted$$ExternalSyntheticRecord0 {
    public static int hash(Object first, Object second, Object third, Object fourth) {
        return (((((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
