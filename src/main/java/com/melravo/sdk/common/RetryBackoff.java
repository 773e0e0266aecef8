/*
 * All state sits behind the instance monitor, so failures, resets and queries may come from
 * different threads. Times are wall-clock milliseconds from System.currentTimeMillis.
 */
package com.melravo.sdk.common;

/**
 * Exponential back-off. After a reset the delay is zero; the first failure sets it to the initial
 * value, and each further failure doubles it, up to the maximum. Until the delay has passed since
 * the last failure, isAllowed is false.
 */
public class RetryBackoff {
    private final long initialSeconds;
    private final long maxSeconds;
    private long delaySeconds;
    private long nextAllowedTime;

    public RetryBackoff(long initialSeconds, long maxSeconds) {
        this.initialSeconds = initialSeconds;
        this.maxSeconds = maxSeconds;
    }

    public synchronized void reset() {
        delaySeconds = 0;
        nextAllowedTime = 0;
    }

    /**
     * Registers a failure: the delay grows and the next allowed time moves past it.
     */
    public synchronized void backOff() {
        // With initial 5 and max 60, successive failures give delays of 5, 10, 20, 40, 60 and 60
        // seconds, while an initial of 0 keeps the delay at 0.
        delaySeconds = delaySeconds == 0 ? initialSeconds : Math.min(delaySeconds * 2, maxSeconds);
        // Uses the delay just updated above, and the nested synchronized call is fine because Java
        // locks are reentrant.
        nextAllowedTime = System.currentTimeMillis() + getDelayMillis();
    }

    public synchronized long getDelayMillis() {
        return delaySeconds * 1000;
    }

    public synchronized long getNextAllowedTime() {
        return nextAllowedTime;
    }

    public synchronized boolean isAllowed() {
        // True before the first backOff, because nextAllowedTime starts at 0.
        return System.currentTimeMillis() >= nextAllowedTime;
    }
}
