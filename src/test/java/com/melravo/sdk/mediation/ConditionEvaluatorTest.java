/*
 * Evaluates "property operator value" strings against a TargetingParams map through matchesAll,
 * which needs every condition in the list to hold. Word operators (in, gt, eq, lt) compare lists
 * and numbers, while the symbol operators == and > compare text. A missing property makes a
 * condition false, and a malformed condition throws ConditionException.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ConditionEvaluatorTest {
    private final ConditionEvaluator evaluator = ConditionEvaluator.getInstance();

    private MediationParams.TargetingParams params() {
        MediationParams.TargetingParams params = new MediationParams.TargetingParams();
        params.put("country", "GB");
        params.put("_level", "7");
        // apiLevel is stored as an Integer while _level is a String, so the operators must handle
        // both value types.
        params.put("apiLevel", 35);
        params.put("placement", "level end");
        return params;
    }

    @Test
    public void operatorsCompareAsTheirRulesSay() {
        assertTrue(evaluator.matchesAll(params(), Arrays.asList("country in ['US', 'GB']", "_level gt 5", "apiLevel eq 35")));
        assertFalse(evaluator.matchesAll(params(), Collections.singletonList("country in ['US']")));
        // The value after == may contain a space: "level end" matches as a whole.
        assertTrue(evaluator.matchesAll(params(), Collections.singletonList("placement == level end")));
        // > compares text, so "7" is greater than "10"
        assertTrue(evaluator.matchesAll(params(), Collections.singletonList("_level > 10")));
        // gt reads both sides as numbers, so 7 is not greater than 10, unlike the text comparison
        // above.
        assertFalse(evaluator.matchesAll(params(), Collections.singletonList("_level gt 10")));
        // An empty condition string does not fail the list; only "apiLevel lt 36" decides the
        // result here.
        assertTrue(evaluator.matchesAll(params(), Arrays.asList("", "apiLevel lt 36")));
    }

    @Test
    public void missingPropertyIsFalseAndMalformedConditionThrows() {
        // An absent property gives false rather than an exception, so a rule naming an unset
        // property simply doesn't match.
        assertFalse(evaluator.matchesAll(params(), Collections.singletonList("_stage gt 1")));
        // The four bad forms are: no operator, no value, an unknown operator, and a non-numeric
        // value for gt.
        for (String bad : Arrays.asList("country", "_level gt", "_level ~ 5", "_level gt five")) {
            try {
                evaluator.matchesAll(params(), Collections.singletonList(bad));
                fail("accepted: " + bad);
            } catch (Exception e) {
                // fail() throws AssertionError, which is not an Exception, so an accepted bad
                // condition escapes this catch and fails the test.
                assertTrue(e instanceof ConditionException);
            }
        }
    }
}
