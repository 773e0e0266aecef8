// Stand-in for the Vungle SDK's LoadAdCallback: how a placement's load ends.
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, Throwable exception);
}
