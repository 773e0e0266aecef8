/*
 * Evaluates targeting condition strings against a map of targeting parameters. matchesAll trims
 * each condition and ANDs the results of evaluateCondition. evaluateCondition handles the "country
 * in [...]" list form specially and otherwise splits "<property> <operator> <value>" on its first
 * two spaces. Any parse, cast or operator error becomes a ConditionException, which rethrow lets
 * escape undeclared.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;

class ConditionEvaluator {

    private static ConditionEvaluator instance = new ConditionEvaluator();

    public static ConditionEvaluator getInstance() {
        return instance;
    }

    /**
     * Because && short-circuits, once a condition is false the later ones are neither evaluated
     * nor able to throw, and an empty list yields true. The method can throw the undeclared
     * checked ConditionException, so callers must catch Exception or Throwable to handle it.
     */
    boolean matchesAll(MediationParams.TargetingParams targetingParams, List<String> conditions) {
        boolean matches = true;
        for (String condition : conditions) {
            matches = matches && evaluateCondition(targetingParams, condition.trim());
        }
        return matches;
    }

    private boolean evaluateCondition(MediationParams.TargetingParams targetingParams, String condition) {
        try {
            if (condition.trim().isEmpty()) {
                // blank conditions are simply skipped
                return true;
            }
            // Example: "country in ['US', 'CA']" becomes "['US', 'CA']" after substring(11) skips
            // the 10-character prefix and its space. Removing quotes, brackets and spaces gives
            // "US,CA", which splits to [US, CA]. A missing country is null and matches nothing.
            if (condition.startsWith("country in")) {
                String countryCodesString = condition.substring(11);
                countryCodesString = countryCodesString.replaceAll("'|\\[|\\]|\\ ", "").trim();
                List<String> countryCodes = Arrays.asList(countryCodesString.split(","));
                return countryCodes.contains(targetingParams.get("country"));
            }

            int operatorPosition = condition.indexOf(" ");
            if (operatorPosition == -1) {
                throw new ConditionException("Expecting <property> <operator> <value>", condition);
            }
            String propertyName = condition.substring(0, operatorPosition);
            int valuePosition = condition.indexOf(" ", operatorPosition + 1);
            if (valuePosition == -1) {
                throw new ConditionException("Expecting <property> <operator> <value>", condition);
            }
            String operator = condition.substring(operatorPosition + 1, valuePosition);
            if (!targetingParams.containsKey(propertyName)) {
                Logger.log("Property not found: " + propertyName + " returning false.");
                return false;
            }
            Object targetingValue = targetingParams.get(propertyName);
            // Example: for "age gt 18", operatorPosition is 3 and operator is "gt", so the value
            // starts at 3 + 2 + 2 = 7, giving "18". Everything after the operator's space is the
            // value, spaces included.
            String ruleValue = condition.substring(operatorPosition + operator.length() + 2); // +1 for trailing space and 1 for the leading one
            try {
                switch (operator) {
                    case ">":
                        // This is a lexicographic String comparison, so "9" > "10" is true. A
                        // non-String property fails the cast and is wrapped below.
                        return ((String) targetingValue).compareTo(ruleValue) > 0;
                    case "<":
                        return ((String) targetingValue).compareTo(ruleValue) < 0;

                    case "==":
                        if(targetingValue instanceof Boolean) {
                            return targetingValue == Boolean.valueOf(ruleValue);
                        } else {
                            return ((String) targetingValue).compareTo(ruleValue) == 0;
                        }
                    // Both sides are parsed with Double.valueOf, so a property "18.0" eq rule "18"
                    // holds. Non-numeric text throws NumberFormatException, which is wrapped
                    // below.
                    case "gt":
                        return Double.valueOf(targetingValue.toString()) > Double.valueOf(ruleValue);
                    case "lt":
                        return Double.valueOf(targetingValue.toString()) < Double.valueOf(ruleValue);
                    case "eq":
                        return Double.valueOf(targetingValue.toString()).equals(Double.valueOf(ruleValue));

                    default:
                        throw new ConditionException("Unknown operator: " + operator, condition);
                }
            } catch (Throwable e) {
                // This also catches the unknown-operator ConditionException from the default case
                // and wraps it as the cause.
                throw new ConditionException("Error evaluating: ", condition, e);
            }
        } catch (Throwable t) {
            // the checked ConditionException reaches the caller unchanged, without a throws clause
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so no throws clause is needed. Erasure
     * makes the cast a no-op, so the original Throwable propagates.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
