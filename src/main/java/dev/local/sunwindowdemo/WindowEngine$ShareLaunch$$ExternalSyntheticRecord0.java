/*
 * Hashes a flag and then five objects in argument order by multiply-by-31-and-add; a null object
 * adds 0.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowEngine$ShareLaunch$$ExternalSyntheticRecord0 {
    public static int hash(boolean flag, Object first, Object second, Object third, Object fourth, Object fifth) {
        return (((((((((Boolean.hashCode(flag) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }
}
