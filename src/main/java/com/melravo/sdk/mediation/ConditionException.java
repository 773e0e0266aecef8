/*
 * Checked exception for conditions that fail to parse or evaluate; each message is the given text,
 * a space, then the condition.
 */
package com.melravo.sdk.mediation;

class ConditionException extends Exception {
    ConditionException(String message, String condition) {
        super(message + " " + condition);
    }
    ConditionException(String message, String condition, Throwable e) {
        super(message + " " + condition, e);
    }
}
