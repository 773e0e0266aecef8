// Stand-in for Unity Monetization: after initialize, each of the game's placements goes WAITING
// and then READY (or NO_FILL while fill is off), reported to the listener; a shown placement
// goes through the same again.
package com.unity3d.services.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UnityMonetization {
    /** False makes every placement fill as NO_FILL, so a waterfall falls through. */
    public static boolean fill = true;

    /**
     * The placement ids the game is set up with on the ad service. The real SDK learns them from
     * there; a run names them here before it loads.
     */
    public static final Set<String> placements = ConcurrentHashMap.newKeySet();

    private static final Map<String, PlacementContent> contents = new ConcurrentHashMap<>();
    private static IUnityMonetizationListener listener;

    public enum PlacementContentState {
        READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL
    }

    /**
     * The activity, gameId and testMode are ignored here, whereas Unity Monetization initialises
     * its services for that game id.
     */
    public static void initialize(Activity activity, String gameId, IUnityMonetizationListener listener,
            boolean testMode) {
        UnityMonetization.listener = listener;
        // A placement already reported keeps its content: initialising again starts no new fill.
        for (String placementId : placements) {
            if (!contents.containsKey(placementId)) {
                new Handler(Looper.getMainLooper()).post(() -> fillPlacement(placementId));
            }
        }
    }

    public static boolean isReady(String placementId) {
        PlacementContent content = contents.get(placementId);
        return content != null && content.getState() == PlacementContentState.READY;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return contents.get(placementId);
    }

    private static void fillPlacement(String placementId) {
        report(placementId, PlacementContentState.WAITING);
        boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(() ->
                report(placementId, filled ? PlacementContentState.READY : PlacementContentState.NO_FILL));
    }

    private static void report(String placementId, PlacementContentState state) {
        PlacementContent previous = contents.get(placementId);
        PlacementContent content = new ShowAdPlacementContent(placementId, state, () -> fillPlacement(placementId));
        contents.put(placementId, content);
        listener.onPlacementContentStateChange(placementId, content,
                previous == null ? PlacementContentState.NOT_AVAILABLE : previous.getState(), state);
    }
}
