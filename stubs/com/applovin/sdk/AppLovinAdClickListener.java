// Stand-in for the AppLovin SDK's AppLovinAdClickListener: a click on a shown ad.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
