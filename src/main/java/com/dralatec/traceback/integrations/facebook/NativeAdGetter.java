/*
 * Gives the native-ad listener injector its field getter, adding nothing to BaseFieldGetter beyond
 * passing the injector up.
 */
package com.dralatec.traceback.integrations.facebook;

/**
 * The injector's field getter: the same as the hook's.
 */
final class NativeAdGetter extends BaseFieldGetter {

    NativeAdGetter(NativeAdListenerInjector injector) {
        super(injector);
    }
}
