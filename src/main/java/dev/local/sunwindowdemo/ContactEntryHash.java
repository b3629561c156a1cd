/*
 * Combines a uid and four values into one hash by the multiply-by-31 chain, where nulls add zero
 * and arrays hash by identity.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class ContactEntryHash {
    public static int hash(int uid, Object pkgValue, Object conversationValue,
            Object nameValue, Object avatarValue) {
        int result = uid;
        result = 31 * result + Objects.hashCode(pkgValue);
        result = 31 * result + Objects.hashCode(conversationValue);
        result = 31 * result + Objects.hashCode(nameValue);
        return 31 * result + Objects.hashCode(avatarValue);
    }
}
