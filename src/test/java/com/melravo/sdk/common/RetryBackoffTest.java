/*
 * Pins RetryBackoff's schedule. The constructor takes seconds and delays read back in
 * milliseconds. There is no delay before any failure; the first backOff sets the initial delay,
 * each later one doubles it up to the maximum, and reset returns to the start.
 */
package com.melravo.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryBackoffTest {

    @Test
    public void delayStartsAtInitialDoublesPerFailureAndStopsAtMaximum() {
        RetryBackoff backoff = new RetryBackoff(15, 50);
        assertEquals(0, backoff.getDelayMillis());
        assertTrue(backoff.isAllowed());

        backoff.backOff();
        assertEquals(15000, backoff.getDelayMillis());
        backoff.backOff();
        assertEquals(30000, backoff.getDelayMillis());
        backoff.backOff();
        // Doubling 30000 would give 60000, past the 50-second maximum, so the delay is clamped to
        // 50000 and stays there.
        assertEquals(50000, backoff.getDelayMillis());
        backoff.backOff();
        assertEquals(50000, backoff.getDelayMillis());
    }

    @Test
    public void notAllowedUntilTheDelayHasPassedAndAllowedAgainAfterReset() {
        RetryBackoff backoff = new RetryBackoff(5, 1800);
        long before = System.currentTimeMillis();
        backoff.backOff();

        assertFalse(backoff.isAllowed());
        // The check uses >= because the next allowed time counts from when backOff ran, which is
        // at or after "before".
        assertTrue(backoff.getNextAllowedTime() >= before + 5000);

        backoff.reset();
        assertTrue(backoff.isAllowed());
        backoff.backOff();
        // After reset the first failure waits the initial 5 seconds again, not double the previous
        // delay.
        assertEquals(5000, backoff.getDelayMillis());
    }
}
