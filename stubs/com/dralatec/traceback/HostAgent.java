// Stand-in for the traceback agent itself: it loads a connector by class name, hands it a
// Context and itself as the IAgent, and calls initialize(). Its IAgent side does the plain work
// by reflection and org.json.
package com.dralatec.traceback;

import android.content.Context;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HostAgent implements IAgent {

    /** Loads the connector and calls its initialize(); returns what that threw, or null. */
    public Throwable load(Context context, String connectorClass) throws ReflectiveOperationException {
        // Connectors are package-private, as the agent finds them only by name
        Constructor<?> constructor = Class.forName(connectorClass)
                .getDeclaredConstructor(Context.class, IAgent.class);
        constructor.setAccessible(true);
        DralatecConnector connector = (DralatecConnector) constructor.newInstance(context, this);
        try {
            connector.initialize();
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public void copyJSONEntries(JSONObject to, JSONObject from) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.opt(key));
            } catch (JSONException e) {
                // a key or value JSON cannot hold is skipped
            }
        }
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type) {
        return getFirstFieldOfType(cls, type, true);
    }

    @Override
    public Field getFirstFieldOfType(Object object, Class<?> type) {
        return getFirstFieldOfType(object.getClass(), type, true);
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type, boolean exactType) {
        List<Field> fields = getFields(cls, new FieldDefinition(type, exactType, 0, 0));
        return fields.isEmpty() ? null : fields.get(0);
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type, int modifiers, int excludedModifiers) {
        List<Field> fields = getFields(cls, new FieldDefinition(type, true, modifiers, excludedModifiers));
        return fields.isEmpty() ? null : fields.get(0);
    }

    // Breadth first, so the shallowest match wins; each object is looked into once.
    @Override
    public ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                                      List<String> exclusions, int depth) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object> level = Collections.singletonList(object);
        for (int d = 0; d < depth && !level.isEmpty(); d++) {
            List<Object> next = new ArrayList<>();
            for (Object owner : level) {
                if (owner == null || !seen.add(owner)) {
                    continue;
                }
                for (Field field : getter.get(owner)) {
                    if (!field.trySetAccessible()) {
                        continue;
                    }
                    Object value = valueOf(field, owner);
                    ObjectField objectField = new ObjectField(field, owner, value);
                    if (checker.check(objectField)) {
                        return objectField;
                    }
                    if (value != null && !field.getType().isPrimitive() && !isExcluded(value, exclusions)) {
                        next.add(value);
                    }
                }
            }
            level = next;
        }
        return null;
    }

    private static boolean isExcluded(Object value, List<String> exclusions) {
        if (exclusions != null) {
            for (String prefix : exclusions) {
                if (value.getClass().getName().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object valueOf(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    @Override
    public Field[] getFields(Object object, boolean withSuperclasses) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = object.getClass(); c != null; c = withSuperclasses ? c.getSuperclass() : null) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        for (Field field : fields) {
            field.trySetAccessible();
        }
        return fields.toArray(new Field[0]);
    }

    @Override
    public List<Field> getFields(Class<?> cls, FieldDefinition definition) {
        List<Field> found = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if ((definition.exactType ? field.getType() == definition.type
                        : definition.type.isAssignableFrom(field.getType()))
                        && (modifiers & definition.modifiers) == definition.modifiers
                        && (modifiers & definition.excludedModifiers) == 0
                        && field.trySetAccessible()) {
                    found.add(field);
                }
            }
        }
        return found;
    }

    @Override
    public String getFirstString(Object object, String regex) {
        Pattern pattern = Pattern.compile(regex);
        for (Field field : getFields(object, true)) {
            if (field.getType() == String.class) {
                String value = (String) valueOf(field, object);
                if (value != null && pattern.matcher(value).matches()) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public String getQueryParameter(String url, String name) {
        try {
            return Uri.parse(url).getQueryParameter(name);
        } catch (RuntimeException e) {
            // not a hierarchical URL, or none at all
            return null;
        }
    }

    @Override
    public void sendErrorForIntegration(String integration, String message, String detail, Throwable error) {
        LogUtils.LogError(integration, message + " (" + detail + "): " + error);
    }

    // The stand-in is no production agent.
    @Override
    public boolean isProde() {
        return false;
    }

    @Override
    public FieldDefinition.Builder createFieldDefBuilder() {
        return new FieldDefinition.Builder();
    }
}
