package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

/**
 * Gives the fields of an object, its superclasses' included, as the agent finds them.
 */
final class BaseFieldGetter implements FieldGetter {
    private final FacebookNativeAdHook hook;

    BaseFieldGetter(FacebookNativeAdHook hook) {
        this.hook = hook;
    }

    @Override
    public final Field[] get(Object object) {
        return hook.getAgent().getFields(object, true);
    }
}
