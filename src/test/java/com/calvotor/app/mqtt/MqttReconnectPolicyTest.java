/*
 * Pins MqttReconnectPolicy's reconnect delay, which doubles from 2 s up to a 60 s cap, and checks
 * that a null disconnect reason is never debounced.
 */
package com.calvotor.app.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MqttReconnectPolicyTest {

    @Test
    public void backoffDoublesFromTheMinimumUpToTheCap() {
        // Negative and zero attempts both give the 2 s minimum. Attempt 4 gives 2 s × 2⁴ = 32 s,
        // and attempt 5 would give 64 s, so it is capped at 60 s. Integer.MAX_VALUE must also land
        // on the cap rather than overflow.
        assertEquals(2_000L, MqttReconnectPolicy.computeBackoffDelayMs(-3));
        assertEquals(2_000L, MqttReconnectPolicy.computeBackoffDelayMs(0));
        assertEquals(32_000L, MqttReconnectPolicy.computeBackoffDelayMs(4));
        assertEquals(60_000L, MqttReconnectPolicy.computeBackoffDelayMs(5));
        assertEquals(60_000L, MqttReconnectPolicy.computeBackoffDelayMs(Integer.MAX_VALUE));
    }

    @Test
    public void aNullReasonIsNeverDebounced() {
        assertFalse(MqttReconnectPolicy.isDebouncedReason(null));
    }
}
