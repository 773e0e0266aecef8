// Stand-in for the Audience Network SDK's RewardedVideoAdListener: a rewarded video's end events.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
