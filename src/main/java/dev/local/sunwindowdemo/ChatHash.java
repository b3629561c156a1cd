/*
 * Combines a boolean, an int and seven objects into one hash with a multiplier of 31, wrapping on
 * int overflow, using Objects.hashCode so null members are allowed. Chat.hashCode passes
 * published, uid, key, pkg, conversation, name, pending, avatar and thumbnail in that order.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class ChatHash {
    public static int hash(boolean published, int uid, Object key,
            Object pkg, Object conversation, Object name, Object pending,
            Object avatar, Object thumbnail) {
        return (((((((Boolean.hashCode(published) * 31 + uid) * 31
                + Objects.hashCode(key)) * 31 + Objects.hashCode(pkg)) * 31
                + Objects.hashCode(conversation)) * 31 + Objects.hashCode(name)) * 31
                + Objects.hashCode(pending)) * 31 + Objects.hashCode(avatar)) * 31
                + Objects.hashCode(thumbnail);
    }
}
