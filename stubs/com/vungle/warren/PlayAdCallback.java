// Stand-in for the Vungle SDK's PlayAdCallback: a played ad's start, end and failure.
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable exception);
}
