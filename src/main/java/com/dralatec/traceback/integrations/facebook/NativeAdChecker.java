/*
 * Decides whether a reflected object field belongs to the native-ad listener injector by testing
 * only the runtime type of the field's current value.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

/**
 * Accepts a field that holds a NativeAd.
 */
final class NativeAdChecker implements ObjectFieldChecker {
    // The caller hands its owner in; a value's type is all the check needs
    NativeAdChecker(NativeAdListenerInjector injector) {
    }

    @Override
    public final boolean check(ObjectField objectField) {
        // A null value fails instanceof, so an empty field is always rejected.
        return objectField.getValue() instanceof NativeAd;
    }
}
