/*
 * Gives one ad load a deadline. scheduleTimeout arms a task on one static Timer. When the task
 * fires, it moves to the main thread, marks the load timed out and sends TIMEOUT to the listener.
 * Load callbacks call cancelTimeout and use its result to drop any outcome that arrives after
 * TIMEOUT was sent.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThread;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;

import java.util.Timer;
import java.util.TimerTask;

public class LoadTimeout {
    private static final Timer timer = new Timer();
    private final int timeoutSeconds;

    /**
     * Set on the main thread when the task runs and cleared only by the next scheduleTimeout, so
     * isTimedOut keeps answering true for a finished load until a new one starts.
     */
    private boolean timedOut = false;

    public LoadTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    private TimerTask timeoutTask;

    public boolean isTimedOut() {
        return timedOut;
    }

    public void scheduleTimeout(final AdListener adListener) {

        final TimerTask oldTimer = timeoutTask;
        // The previous load's timeout no longer applies, so it must not fire over this one.
        if (oldTimer != null) {
            oldTimer.cancel();
        }

        timedOut = false;
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only posts; the flag change and the listener call both happen
                // on the main thread.
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("Timeout waiting for provider.");
                        timedOut = true;
                        if (adListener != null) {
                            adListener.onFailedToLoad(AdError.TIMEOUT);
                        }
                        // Clearing the reference lets a later cancelTimeout skip the cancel and
                        // only report timedOut.
                        timeoutTask = null;
                    }
                });
            }
        };

        // Seconds converted to milliseconds; for example, 30 becomes 30000. One Timer thread
        // serves every timeout.
        timer.schedule(timeoutTask, timeoutSeconds * 1000);
    }

    /**
     * Cancels any pending task and returns whether the deadline had already passed; true tells the
     * caller that TIMEOUT was already delivered.
     */
    public boolean cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        return isTimedOut();
    }
}
