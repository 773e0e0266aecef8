/*
 * Keeps one process-wide view of Unity Monetization placement states, fed by a single listener
 * registered at initialize, and lets callers block until a placement becomes ready or fails. The
 * listener translates Unity's content states into PlacementStateTracker states keyed by the bare
 * placement id, and a services error fails every tracked placement. loadPlacement waits on that
 * tracker on the calling thread, then calls exactly one of the two callback methods.
 */
package com.melravo.sdk.providers.unity;

import android.app.Activity;

import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.providers.common.PlacementStateTracker;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

class UnityMonetizationHelper {

    /**
     * Static and shared, so every provider's waits and every listener update meet in one tracker.
     */
    private static PlacementStateTracker placementStateTracker = new PlacementStateTracker();

    private static IUnityMonetizationListener monetizationListener = new IUnityMonetizationListener() {
        @Override
        public void onPlacementContentStateChange(final String placementId,
                                                  PlacementContent placementContent,
                                                  UnityMonetization.PlacementContentState oldState,
                                                  UnityMonetization.PlacementContentState newState) {
            updatePlacementState(placementId, placementContent);
        }

        @Override
        public void onPlacementContentReady(final String placementId, PlacementContent placementContent) {
            updatePlacementState(placementId, placementContent);
        }

        @Override
        public void onUnityServicesError(UnityServices.UnityServicesError error, String message) {
            placementStateTracker.failAllPlacements();
        }
    };

    private static void updatePlacementState(String placementId, PlacementContent placementContent) {
        // NOT_AVAILABLE, DISABLED and NO_FILL all count as NO_FILL, WAITING as LOADING and READY
        // as READY; any other Unity state leaves the tracked state unchanged.
        switch (placementContent.getState()) {
            case NOT_AVAILABLE:
            case DISABLED:
            case NO_FILL:
                placementStateTracker.setState(placementId, PlacementStateTracker.State.NO_FILL);
                break;
            case WAITING:
                placementStateTracker.setState(placementId, PlacementStateTracker.State.LOADING);
                break;
            case READY:
                placementStateTracker.setState(placementId, PlacementStateTracker.State.READY);
                break;
        }
    }

    static void initialize(Activity activity, String gameId, boolean isInTestMode) {
        try {
            UnityMonetization.initialize(activity, gameId, monetizationListener, isInTestMode);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }


    static void loadPlacement(String placementID, PlacementLoadCallback requestCallback, int timeoutSec) {
        // The wait is a duration, e.g. timeoutSec 30 gives 30000 ms.
        PlacementStateTracker.State state = placementStateTracker.waitForState(placementID, timeoutSec * 1000L,
                PlacementStateTracker.State.READY, PlacementStateTracker.State.NO_FILL);

        // The long multiplier avoids int overflow for large timeouts. Any result other than READY,
        // whatever waitForState returns on timeout, goes to OnLoadFailed.
        if (state == PlacementStateTracker.State.READY) {
            requestCallback.onLoaded();
        } else {
            requestCallback.OnLoadFailed();
        }
    }
}
