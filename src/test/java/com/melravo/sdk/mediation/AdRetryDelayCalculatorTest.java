/*
 * Checks the retry policy with default settings, whose no-fill minimum is 600 seconds. Also checks
 * that two generated request ids differ.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AdRetryDelayCalculatorTest {

    @Test
    public void noFillWaitsTheSettingsMinimumAndOtherErrorsTheDefault() {
        AppMediationSettings settings = new AppMediationSettings();

        assertEquals(600, AdRetryDelayCalculator.getRetryDelaySeconds(AdError.NO_FILL, settings));
        // Every error other than NO_FILL gets the fixed 30-second default, whatever the settings
        // hold.
        assertEquals(30, AdRetryDelayCalculator.getRetryDelaySeconds(AdError.TIMEOUT, settings));
        assertEquals(30, AdRetryDelayCalculator.getRetryDelaySeconds(AdError.INTERNAL_ERROR, settings));
        assertNotEquals(AdRetryDelayCalculator.generateRequestId(), AdRetryDelayCalculator.generateRequestId());
    }
}
