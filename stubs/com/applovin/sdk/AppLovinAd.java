// Stand-in for the AppLovin SDK's AppLovinAd: a loaded ad, handed back to be shown.
package com.applovin.sdk;

public interface AppLovinAd {
}
