// Stand-in for Unity Monetization's PlacementContent: a placement's content in one state.
package com.unity3d.services.monetization.placementcontent.core;

import com.unity3d.services.monetization.UnityMonetization;

public abstract class PlacementContent {
    private final UnityMonetization.PlacementContentState state;

    protected PlacementContent(UnityMonetization.PlacementContentState state) {
        this.state = state;
    }

    public UnityMonetization.PlacementContentState getState() {
        return state;
    }

    public abstract String getType();
}
