/*
 * Combines three hash codes as (h1 × 31 + h2) × 31 + h3, with a null component hashing to 0.
 */
package dev.local.sunwindowdemo;

final class RecordHash {
    static int hash(Object first, Object second, Object third) {
        return ((java.util.Objects.hashCode(first) * 31
                + java.util.Objects.hashCode(second)) * 31
                + java.util.Objects.hashCode(third));
    }
}
