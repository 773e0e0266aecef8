// Stand-in for the AppLovin SDK's AppLovinAdLoadListener: how a load ends.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
