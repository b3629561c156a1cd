/*
 * Combines a boolean, an int and seven objects into one hash with a multiplier of 31, wrapping on
 * int overflow, using Objects.hashCode so null members are allowed. Chat.hashCode passes
 * published, uid, key, pkg, conversation, name, pending, avatar and thumbnail in that order.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class ChatHash {
    public static int hash(boolean transformCarrier, int receiverId, Object firstMember,
            Object secondMember, Object thirdMember, Object fourthMember, Object fifthMember,
            Object sixthMember, Object seventhMember) {
        return (((((((Boolean.hashCode(transformCarrier) * 31 + receiverId) * 31
                + Objects.hashCode(firstMember)) * 31 + Objects.hashCode(secondMember)) * 31
                + Objects.hashCode(thirdMember)) * 31 + Objects.hashCode(fourthMember)) * 31
                + Objects.hashCode(fifthMember)) * 31 + Objects.hashCode(sixthMember)) * 31
                + Objects.hashCode(seventhMember);
    }
}
