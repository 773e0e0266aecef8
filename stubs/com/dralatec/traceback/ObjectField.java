// Stand-in for the traceback agent's ObjectField: a field found on an object, with its value.
package com.dralatec.traceback;

import java.lang.reflect.Field;

public final class ObjectField {
    private final Field field;
    private final Object owner;
    private Object value;

    ObjectField(Field field, Object owner, Object value) {
        this.field = field;
        this.owner = owner;
        this.value = value;
    }

    public Field getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) throws IllegalAccessException {
        field.set(owner, value);
        this.value = value;
    }
}
