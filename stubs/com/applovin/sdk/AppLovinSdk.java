// Stand-in for the AppLovin SDK's AppLovinSdk: the SDK's entry point, and the switch a run turns.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    /** False makes every load answer no fill (204), so a waterfall falls through. */
    public static boolean fill = true;

    private final AppLovinSdkSettings settings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    /**
     * A new instance per call, unlike AppLovin's one shared instance per key.
     */
    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk(settings);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return new AppLovinAdService();
    }
}
