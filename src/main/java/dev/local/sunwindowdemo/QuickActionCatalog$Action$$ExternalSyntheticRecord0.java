/*
 * Combines an int seed with the hashes of two objects, null counting as zero, by the usual
 * multiply-by-31 fold.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class QuickActionCatalog$Action$$ExternalSyntheticRecord0 {
    public static int m(int i, Object obj, Object obj2) {
        return (((i * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }
}
