// Stand-in for the Audience Network SDK's AdSdkVersion, where newer SDKs keep it.
package com.facebook.ads.internal.settings;

public class AdSdkVersion {
    /**
     * A fixed value, not the SDK's real version string.
     */
    public static final String BUILD = "0.0.0-stub";
}
