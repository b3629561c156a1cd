/*
 * Two pure helpers with no shared state: level() buckets a reading into 0 to 4, and encode()
 * replaces the low byte of a packed state.
 */
package dev.local.sunwindowdemo.features.shade;

/** Maps NR SS-RSRP to signal levels and encodes a level into the native signal state. */
final class SignalDisplayPolicy {

    private SignalDisplayPolicy() {
    }

    /**
     * Only network 5 or 6 with carrier 0 or 2 is rewritten. Example: state 0x503 with level 2
     * becomes 0x502, network 6 adds one, and anything else returns state unchanged.
     */
    static int encode(int state, int level) {
        final int network = (state >>> 8) & 0xff;
        final int carrier = (state >>> 16) & 0xff;
        if ((network != 5 && network != 6) || (carrier != 0 && carrier != 2)) return state;
        return (state & ~0xff) | ((network == 6 ? 1 : 0) + level);
    }

    static int level(int originalLevel, boolean enabled, boolean inService, boolean nrNetwork, int ssRsrpDbm) {
        // Readings outside -156..-31 keep the original level. Otherwise -100 gives 3 and -130
        // gives 0.
        if (!enabled || !inService || !nrNetwork || ssRsrpDbm < -156 || ssRsrpDbm > -31) {
            return originalLevel;
        }
        if (ssRsrpDbm >= -95) return 4;
        if (ssRsrpDbm >= -105) return 3;
        if (ssRsrpDbm >= -115) return 2;
        if (ssRsrpDbm >= -125) return 1;
        return 0;
    }
}
