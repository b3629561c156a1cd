/*
 * Hashes a flag, a long through Long.hashCode, then two objects, multiplying by 31 between terms.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$SwitchStart$$ExternalSyntheticRecord0 {
    public static int hash(boolean flag, long longValue, Object first, Object second) {
        return (((((Boolean.hashCode(flag) * 31) + Long.hashCode(longValue)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second);
    }
}
