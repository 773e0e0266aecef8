/*
 * Hands every lookup to the owner's agent, calling getFields with true. The agent is fetched from
 * the owner on each call rather than kept.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

/**
 * Gives the fields of an object, its superclasses' included, as the owner's agent finds them.
 */
class BaseFieldGetter implements FieldGetter {
    private final FacebookNativeAdTracker owner;

    BaseFieldGetter(FacebookNativeAdTracker owner) {
        this.owner = owner;
    }

    @Override
    public final Field[] get(Object object) {
        return owner.getAgent().getFields(object, true);
    }
}
