/*
 * Uses the same multiplier-31 scheme over an int and three objects. Dismissed.hashCode passes uid,
 * pkg, conversation and name.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class DismissedHash {
    public static int hash(int uid, Object pkg, Object conversation,
            Object name) {
        return ((uid * 31 + Objects.hashCode(pkg)) * 31 + Objects.hashCode(conversation)) * 31 + Objects.hashCode(name);
    }
}
