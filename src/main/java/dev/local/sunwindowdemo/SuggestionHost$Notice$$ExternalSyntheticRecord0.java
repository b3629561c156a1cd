/*
 * Combines received, source, key and body into one int with the multiply-by-31 chain, null fields
 * counting as zero.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class SuggestionHost$Notice$$ExternalSyntheticRecord0 {
    public static int hash(long received, Object source, Object key, Object body) {
        return ((Long.hashCode(received) * 31 + Objects.hashCode(source)) * 31 + Objects.hashCode(key)) * 31
                + Objects.hashCode(body);
    }
}
