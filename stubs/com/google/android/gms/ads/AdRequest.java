// Stand-in for the AdMob SDK's AdRequest: the error codes loads answer with, and the consent
// settings a request carries.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

    /** The network extras the request was built with, e.g. "npa". */
    public final Bundle extras;
    /** TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, or -1 when the request was not tagged. */
    public final int tagForUnderAgeOfConsent;

    private AdRequest(Builder builder) {
        extras = builder.extras;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private final Bundle extras = new Bundle();
        private int tagForUnderAgeOfConsent = -1;

        /**
         * The adapter class is ignored and all extras share one bundle, where the real builder
         * files them under the adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.putAll(networkExtras);
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
