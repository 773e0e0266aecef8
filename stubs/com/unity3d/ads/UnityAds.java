// Stand-in for Unity Ads: only the ways a shown ad can finish.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }
}
