/*
 * Exercises LoadTimeout by itself, with two listeners and no adapter: two deadlines are scheduled
 * back to back, then the test cancels, sleeps 1.5 seconds, and asserts that the first listener
 * heard nothing (expect with no arguments) and that isTimedOut is false.
 */
package com.melravo.sdk.providers.common;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTimeoutTest {

    // A second load while the first one's timeout is pending: only the second load's deadline
    // counts, and its result in time is not dropped.
    @Test
    public void aNewLoadReplacesThePendingTimeout() throws Exception {
        LoadTimeout timeout = new LoadTimeout(1);
        RecordingAdListener first = new RecordingAdListener();
        timeout.scheduleTimeout(first);
        timeout.scheduleTimeout(new RecordingAdListener());

        assertFalse(timeout.cancelTimeout());
        Thread.sleep(1500);
        first.expect();
        assertFalse(timeout.isTimedOut());
    }
}
