package dev.local.sunwindowdemo.features.shade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The NR signal rule SignalDisplay's setLevel hook applies. */
public class SignalDisplayPolicyTest {
    @Test
    public void bucketsSsRsrpOnlyWhenEnabledInServiceOnNr() {
        assertEquals(4, SignalDisplayPolicy.level(1, true, true, true, -95));
        assertEquals(3, SignalDisplayPolicy.level(1, true, true, true, -100));
        assertEquals(0, SignalDisplayPolicy.level(3, true, true, true, -130));
        assertEquals(1, SignalDisplayPolicy.level(1, true, true, true, -20));
        assertEquals(1, SignalDisplayPolicy.level(1, false, true, true, -95));
        assertEquals(1, SignalDisplayPolicy.level(1, true, true, false, -95));
    }

    @Test
    public void encodeRewritesOnlyTheLevelOfNrStates() {
        assertEquals(0x502, SignalDisplayPolicy.encode(0x503, 2));
        assertEquals(0x603, SignalDisplayPolicy.encode(0x604, 2));
        assertEquals(0x703, SignalDisplayPolicy.encode(0x703, 2));
        assertEquals(0x10503, SignalDisplayPolicy.encode(0x10503, 2));
    }
}
