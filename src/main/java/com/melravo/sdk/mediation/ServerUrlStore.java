/*
 * A lazily created single instance that reads the server URL from SdkPreferences each time it is
 * asked. Because nothing is cached, a URL stored later is picked up on the next call.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.SdkPreferences;

class ServerUrlStore {
    private static ServerUrlStore instance;

    private ServerUrlStore() {

    }

    /**
     * Reads the stored server URL on every call. Nothing is cached apart from this instance.
     */
    private String fetchServerUrl(Context context) {
        return SdkPreferences.getInstance(context).getServerUrl();
    }

    String getServerUrl(Context context) {
        return fetchServerUrl(context);
    }

    public static ServerUrlStore getInstance() {
        // Created on the first request; the instance holds no state of its own.
        if (instance == null) {
            instance = new ServerUrlStore();
        }
        return instance;
    }
}
