/*
 * Hashes one flag, one int and six objects in argument order by multiply-by-31-and-add; a null
 * object adds 0 and int overflow wraps silently.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$BackPreparation$$ExternalSyntheticRecord0 {
    public static int hash(boolean flag, int value, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return (((((((((((((Boolean.hashCode(flag) * 31) + value) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth);
    }
}
