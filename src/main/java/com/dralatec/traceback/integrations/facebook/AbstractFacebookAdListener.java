/*
 * Builds analytics event JSON for a Facebook ad integration, classifies URLs by prefix and digs an
 * identifying string out of ad objects by searching their fields through reflection.
 * buildEventJson adds the verb, ad type, integration name and SDK versions to the object that
 * copyJSONObject returns for the source JSON. findAdValue hands the field search to the agent and
 * uses extractAdString both to accept a field and to produce the final value. Every string
 * constant comes from decodeString, which reads a slice of one shared char table.
 */
package com.dralatec.traceback.integrations.facebook;

import android.text.TextUtils;

import com.facebook.ads.internal.DisplayAdController;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractFacebookAdListener extends ConnectorAdListener {

    /**
     * decodeString reads the slice of this table that starts at offset and runs for length chars,
     * and XORs it with decodeKey.
     */
    private static char[] encodedChars = {};
    private static long decodeKey = -7700763934615212519L;

    /**
     * Starts empty for each listener; no method in this class reads or writes it.
     */
    Map<String, JSONObject> jsonCache;

    AbstractFacebookAdListener(DralatecConnector connector) {
        super(connector);
        jsonCache = new HashMap<String, JSONObject>();
    }

    /**
     * Fields are put into the object returned by copyJSONObject, not into originalJson; with
     * org.json, putting a null ad type removes that key instead of storing null.
     */
    final JSONObject buildEventJson(JSONObject originalJson,
                                    Advertising.AdType adType, String verb) {
        JSONObject newJson = getAgent().copyJSONObject(originalJson);
        try {
            newJson.put(decodeString('\u6b47', 11, 0).intern(), verb);
            newJson.put(EVENT_KEY_AD_TYPE, (adType != null) ? Integer.valueOf(adType.getValue()) : null);
            newJson.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            newJson.put(EVENT_KEY_IV, decodeString('\0', 5, 11).intern());
            newJson.put(EVENT_KEY_SIV, getConnector().getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 25, 16).intern(),
                    decodeString('\u196a', 27, 41).intern() + e.getLocalizedMessage());
        }
        return newJson;
    }

    /**
     * True only for a non-empty URL that starts with one of two prefixes and that isAdLink does
     * not claim.
     */
    static boolean isFacebookAdUrl(String url) {
        return !TextUtils.isEmpty(url)
                && (url.startsWith(decodeString('\u1fd2', 12, 68).intern())
                || url.startsWith(decodeString('\u7c30', 16, 80).intern()))
                && !isAdLink(url);
    }

    static boolean isAdLink(String url) {
        try {
            // If decoding throws, the raw URL is checked as given.
            url = URLDecoder.decode(url, decodeString('\ufc74', 5, 96).intern());
        } catch (Exception ex) {
        }
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith(decodeString('\ueed5', 58, 101).intern())) {
                return true;
            } else if (url.startsWith(decodeString('\0', 59, 159).intern())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checker accepts a non-null field value only when extractAdString can resolve it, and the
     * getter lists just the declared fields of each visited object's class, not inherited ones.
     * The winning value is resolved again for the result, and null is returned when no field
     * qualifies.
     */
    final String findAdValue(Object adObject) {
        ObjectField objectField = getAgent().getObjectField(
                adObject,
                new ObjectFieldChecker() {
                    @Override
                    public final boolean check(ObjectField objectField) {
                        return (objectField.getValue() != null) &&
                                extractAdString(objectField.getValue()) != null;
                    }
                },
                new FieldGetter() {
                    @Override
                    public final Field[] get(Object obj) {
                        return obj.getClass().getDeclaredFields();
                    }
                },
                Arrays.asList(decodeString('\u7afa', 13, 218).intern()),
                4);
        if (objectField != null) {
            return extractAdString(objectField.getValue());
        }
        return null;
    }

    private String extractAdString(Object obj) {
        String expression = decodeString('\0', 12, 231).intern();
        try {
            // While the ad SDK class loads, any object that is not a DisplayAdController gives
            // null here, so strings are not tried.
            if (!DisplayAdController.class.isInstance(obj)) {
                return null;
            }
            return getAgent().getFirstString(obj, expression);
        } catch (NoClassDefFoundError ex) {
            // Ad SDK classes unavailable: fall back to treating the object as a plain string
        }
        // Reached only after NoClassDefFoundError; a string is returned only when it does not
        // fully match the same expression used as a regex.
        if (String.class.isInstance(obj)) {
            String composedKey = (String) obj;
            if (!Pattern.compile(expression).matcher(composedKey).matches()) {
                return composedKey;
            }
        }
        return null;
    }

    /**
     * The same single-name list that findAdValue passes to the field search.
     */
    protected static List<String> getSearchFields() {
        return Arrays.asList(decodeString('\u7afa', 13, 218).intern());
    }

    // Decodes an obfuscated string stored in encodedChars at the given offset
    private static String decodeString(char key, int length, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The long product i * decodeKey is cut to its low 16 bits by the char cast; at i = 0
            // it is zero, so the first char is just encodedChars[offset] ^ key.
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }
}
