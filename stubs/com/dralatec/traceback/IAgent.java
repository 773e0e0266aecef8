// Stand-in for the traceback agent's IAgent: what the agent does for a connector.
package com.dralatec.traceback;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public interface IAgent {
    JSONObject copyJSONObject(JSONObject json);

    /** Puts every entry of from into to. */
    void copyJSONEntries(JSONObject to, JSONObject from);

    /** The first field of the class or its superclasses declared as exactly that type. */
    Field getFirstFieldOfType(Class<?> cls, Class<?> type);

    Field getFirstFieldOfType(Object object, Class<?> type);

    Field getFirstFieldOfType(Class<?> cls, Class<?> type, boolean exactType);

    /** The same, among fields with all of the modifiers and none of the excluded ones. */
    Field getFirstFieldOfType(Class<?> cls, Class<?> type, int modifiers, int excludedModifiers);

    /** Searches the fields of object, and of their values down to depth levels, for one checker accepts. */
    ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                               List<String> exclusions, int depth);

    Field[] getFields(Object object, boolean withSuperclasses);

    List<Field> getFields(Class<?> cls, FieldDefinition definition);

    /** The first String field value of object that matches the regular expression. */
    String getFirstString(Object object, String regex);

    String getQueryParameter(String url, String name);

    void sendErrorForIntegration(String integration, String message, String detail, Throwable error);

    boolean isProde();

    FieldDefinition.Builder createFieldDefBuilder();
}
