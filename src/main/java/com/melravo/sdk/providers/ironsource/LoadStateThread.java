/*
 * Waits off the UI thread for a placement's load to end in READY or NO_FILL, within the provider's
 * load timeout, then posts the resulting state to the main thread.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.common.MainThread;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.providers.common.PlacementStateTracker;

/**
 * A thread to poll the state and report when final state had been reached
 */
class LoadStateThread extends Thread {

    final IronSourceAdProvider provider;
    final IronSourceAdProvider.PlacementKey key;
    final AdListener listener;

    LoadStateThread(
            IronSourceAdProvider provider,
            IronSourceAdProvider.PlacementKey key,
            AdListener listener) {
        this.provider = provider;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void run() {
        PlacementStateTracker.State state = provider.placementStates.waitForState(
                key.toKey(),
                provider.loadTimeoutMillis,
                PlacementStateTracker.State.NO_FILL, PlacementStateTracker.State.READY);

        // Reporting happens on the main thread through a StateReportRunnable that receives this
        // thread and the state.
        MainThread.post(new StateReportRunnable(this, state));
    }

}
