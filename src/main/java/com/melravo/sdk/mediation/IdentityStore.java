package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.SdkPreferences;

class IdentityStore {
    private static IdentityStore instance;

    private IdentityStore() {

    }

    /**
     * Reads the stored server URL on every call. Nothing is cached apart from this instance.
     */
    private String fetchIdentity(Context context) {
        return SdkPreferences.getInstance(context).getServerUrl();
    }

    String getIdentity(Context context) {
        return fetchIdentity(context);
    }

    public static IdentityStore getInstance() {
        if (instance == null) {
            instance = new IdentityStore();
        }
        return instance;
    }
}
