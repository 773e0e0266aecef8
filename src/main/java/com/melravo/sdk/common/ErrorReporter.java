/*
 * A process-wide singleton keeps string context values and extra objects, and prints both beside
 * each reported error through Logger. Every mutator and report is synchronized on the instance, so
 * a report sees a consistent snapshot of both maps.
 */
package com.melravo.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects context values and reports errors with them. Each report is written to the log
 * together with the values and extras set so far.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Object> extras = new HashMap<>();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public synchronized void setValue(String key, String value) {
        // A repeated key overwrites the old value, and nothing here removes values, so they
        // persist into every later report.
        values.put(key, value);
    }

    /**
     * A null value removes the extra.
     */
    public synchronized void putExtra(String key, Object value) {
        if (value == null) {
            extras.remove(key);
        } else {
            extras.put(key, value);
        }
    }

    /**
     * Left unsynchronized since it touches neither map, and it writes at info rather than error
     * level.
     */
    public void log(String message) {
        Logger.info(message);
    }

    public synchronized void report(Throwable t) {
        // Maps print their entries through each object's toString, so extras appear as their own
        // string form.
        Logger.error("Reported: " + t + " values: " + values + " extras: " + extras, t);
    }

    public synchronized void report(String message) {
        Logger.error("Reported: " + message + " values: " + values + " extras: " + extras);
    }

    public void reportException(Throwable t) {
        // Same as report(Throwable), so it takes the same lock and produces the same output.
        report(t);
    }
}
