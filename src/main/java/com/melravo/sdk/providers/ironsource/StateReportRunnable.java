/*
 * Carries a LoadStateThread's finished wait back to its listener. The thread builds one of these
 * with the state it saw, and run() turns that state into exactly one onLoaded or onFailedToLoad
 * call on the listener the thread holds.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.providers.common.PlacementStateTracker;

/**
 * Reports the state a LoadStateThread waited for to its listener, on the main thread: READY is a
 * load, NO_FILL a no-fill, and null (the wait timed out) a timeout.
 */
class StateReportRunnable implements Runnable {
    private final LoadStateThread thread;
    private final PlacementStateTracker.State state;

    StateReportRunnable(LoadStateThread thread, PlacementStateTracker.State state) {
        this.thread = thread;
        this.state = state;
    }

    @Override
    public void run() {
        if (state == PlacementStateTracker.State.READY) {
            // The provider name reported is the fixed text "IronSource", not a value taken from
            // the thread.
            thread.listener.onLoaded("IronSource");
        } else {
            // Every state other than READY and NO_FILL, null included, is reported as TIMEOUT.
            thread.listener.onFailedToLoad(state == PlacementStateTracker.State.NO_FILL ? AdError.NO_FILL : AdError.TIMEOUT);
        }
    }
}
