/*
 * Accepts a field by the runtime type of its value: true only for a NativeAdBase or a subclass of
 * it, so a null value never matches.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

/**
 * Accepts a field that holds a NativeAdBase.
 */
final class BaseChecker implements ObjectFieldChecker {
    // The caller hands its owner in; a value's type is all the check needs
    BaseChecker(FacebookNativeAdHook hook) {
    }

    @Override
    public final boolean check(ObjectField objectField) {
        return objectField.getValue() instanceof NativeAdBase;
    }
}
