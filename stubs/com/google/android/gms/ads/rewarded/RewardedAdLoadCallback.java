// Stand-in for the AdMob SDK's RewardedAdLoadCallback: a rewarded ad's load result.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
