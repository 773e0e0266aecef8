// Stand-in for the traceback agent's FieldGetter: the fields a search looks at on an object.
package com.dralatec.traceback;

import java.lang.reflect.Field;

public interface FieldGetter {
    Field[] get(Object object);
}
