package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

/**
 * Gives the fields of an object, its superclasses' included, as the agent finds them.
 */
final class NativeAdGetter implements FieldGetter {
    private final NativeAdListenerInjector injector;

    NativeAdGetter(NativeAdListenerInjector injector) {
        this.injector = injector;
    }

    @Override
    public final Field[] get(Object object) {
        return injector.getAgent().getFields(object, true);
    }
}
