/*
 * Uses the same multiplier-31 scheme over an int and three objects. Dismissed.hashCode passes uid,
 * pkg, conversation and name.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class DismissedHash {
    public static int hash(int receiverId, Object firstMember, Object secondMember,
            Object thirdMember) {
        return ((receiverId * 31 + Objects.hashCode(firstMember)) * 31 + Objects.hashCode(secondMember)) * 31 + Objects.hashCode(thirdMember);
    }
}
