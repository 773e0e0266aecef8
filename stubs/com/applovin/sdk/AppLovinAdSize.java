// Stand-in for the AppLovin SDK's AppLovinAdSize: only the interstitial size is asked for.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
