/*
 * Follows full-screen Audience Network ads through the activity that shows them and turns what it
 * sees into displayed, impression-extra, click, video and closed events. register binds four local
 * events, each an event prefix plus the same packed suffix, to onAdDisplayed, saveImpressionData,
 * onAdClicked and onAdClosed. On display the activity is sorted by an intent-extra tag, which
 * decides the ad type. The ad's URLs are dug out of extras or object fields. Further clicks and
 * video progress come either from a wrapped InterstitialAdListener or from an AdActionReceiver
 * listening for per-ad broadcast actions. All per-display state lives in single instance fields,
 * so it describes one ad at a time. Every literal is unpacked from one char table at runtime.
 */
package com.dralatec.traceback.integrations.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook integration for full-screen ads (interstitial, video and rewarded video) shown in an
 * {@link AudienceNetworkActivity}.
 */
final class FacebookActivityIntegration extends AbstractFacebookAdListener {

    // Packed table of obfuscated strings and the key used to unpack them
    private static char[] encodedChars;
    private static long decodeKey;

    // Base subtracted from every char by decodeShiftedString
    private static final int SHIFT_BASE = 111;

    // Source chars for decodeBitString
    private static final char[] BIT_DECODE_TABLE = {'\u0091', '\u0128'};

    static {
        try {
            // The longest reach of any decodeString call, offset 1387 plus length 17, ends exactly
            // at 1404. Any failure escapes the initializer, so the class cannot initialise, and
            // the JVM reports ExceptionInInitializerError unless the failure is already an Error.
            char[] chars = new char[1404];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(chars, 0, 1404);
            encodedChars = chars;
            decodeKey = -1539971768908848497L;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Holds the receiver registered by the latest onAdDisplayed. onAdClosed unregisters whatever
     * this field holds, and the receiver can also unregister itself.
     */
    private AdActionReceiver receiver;

    /**
     * Holds the impression extras for the current display. onAdDisplayed nulls it,
     * saveImpressionData fills it once, and click, close and video-completed events merge it in.
     */
    private JSONObject extraData;
    /**
     * Holds a copy of the display event without its timestamp. It is the base for receiver-driven
     * clicks, listener clicks and video events.
     */
    private JSONObject eventData;
    private Advertising.AdType adType;
    private String adSource;
    /**
     * Both are reset on every display. clicked stops a second click event for the same display,
     * whichever path sends the first.
     */
    private boolean clicked;
    private String clickUrl;

    FacebookActivityIntegration(DralatecConnector agent) {
        super(agent);
    }

    @Override
    public void setupListeners() {
        // destroy builds the same description with buildAdInfo, so the object removed has the same
        // contents as the one added here.
        setupActivityListener(buildAdInfo(AudienceNetworkActivity.class.getName()));
    }

    @Override
    public void register() {
        // All four registrations append the same two packed pieces to different event prefixes.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\uc9d2', 0, 1).intern()
                + decodeString('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJson, Object... params) {
                // params[1] is taken as the Activity being shown; onAdClosed reads it the same
                // way.
                onAdDisplayed(eventJson, getParam(1, params));
            }
        });

        registerForEvent(
                EVENT_INTG_AD_DISPLAYED_EXTRA + decodeString('\uc9d2', 0, 1).intern()
                        + decodeString('\0', 1, 16).intern(),
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject eventJson, Object... params) {
                        saveImpressionData(eventJson);
                    }
                });

        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString('\uc9d2', 0, 1).intern()
                + decodeString('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJson, Object... params) {
                onAdClicked(eventJson);
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + decodeString('\uc9d2', 0, 1).intern()
                + decodeString('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJson, Object... params) {
                Activity activity = getParam(1, params);
                onAdClosed(eventJson, activity);
            }
        });
    }

    @Override
    public void destroy() {
        removeActivityListener(buildAdInfo(AudienceNetworkActivity.class.getName()));
    }

    /**
     * Puts four keys: the activity class name, a packed constant, getWebViewJs()'s script and a
     * true flag. On JSONException the error is logged and the partly filled object is still
     * returned.
     */
    private JSONObject buildAdInfo(String activityName) {
        JSONObject adInfo = new JSONObject();

        try {
            adInfo.put(decodeString('\0', 17, 14).intern(), activityName);
            adInfo.put(decodeString('\u78e0', 31, 14).intern(), decodeString('\0', 1, 16).intern());
            adInfo.put(decodeString('\0', 45, 10).intern(), getWebViewJs());
            adInfo.put(decodeString('\0', 55, 16).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u55c9', 71, 35).intern(),
                    decodeString('\u628d', 106, 29).intern() + e + decodeString('\0', 135, 3).intern()
                            + e.getLocalizedMessage());
        }
        return adInfo;
    }

    private boolean isVideoAd(Activity activity) {
        String tag = getIntentTag(activity);
        return tag != null && (tag.equals(decodeString('\u4b95', 138, 5).intern())
                || tag.equals(decodeString('\0', 143, 17).intern()));
    }

    private boolean isInterstitialAd(Activity activity) {
        String tag = getIntentTag(activity);

        if (tag == null) {
            return false;
        }

        return tag.equals(decodeString('\u35e3', 174, 7).intern())
                || tag.equals(decodeString('\u755c', 181, 21).intern());
    }

    private boolean isBrowserAd(Activity activity) {
        String tag = getIntentTag(activity);

        if (tag == null) {
            return false;
        }

        return tag.equals(decodeString('\0', 202, 6).intern()) ||
                tag.equals(decodeString('\0', 208, 25).intern()) ||
                tag.equals(decodeString('\u1fe9', 233, 25).intern()) ||
                tag.equals(decodeString('\0', 258, 28).intern()) ||
                tag.equals(decodeString('\uf512', 286, 29).intern());
    }

    /**
     * Every isXAd check calls this again. When the extras are missing, one onAdDisplayed can
     * therefore report the same error several times.
     */
    private String getIntentTag(Activity activity) {
        String tag;

        // Missing extras, a missing key or toString on a null value all land in the catch. The
        // error is reported and null returned, so callers only need a null check.
        try {
            tag = activity.getIntent().getExtras().get(
                    decodeString('\u47b1', 322, 8).intern()).toString();
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u55c9', 71, 35).intern(),
                    decodeString('\0', 330, 27).intern(),
                    decodeString('\0', 357, 8).intern(), e);
            return null;
        }

        return tag;
    }

    /**
     * Chooses the search by tag. Browser tags search the activity's fields or the intent's list.
     * One specific tag searches a parcelable extra with depth 2. Every other tag parses an ad
     * string from the extras, or from any non-null String field.
     */
    private JSONObject findAdData(Activity activity) {
        Bundle extrasBundle = activity.getIntent().getExtras();

        if (isBrowserAd(activity)) {
            String handler = getIntentTag(activity);

            if(handler != null) {
                if(handler.equals(decodeString('\0', 202, 6).intern())) {
                    return findAdDataInField(activity, 4);
                }

                if(handler.equals(decodeString('\0', 208, 25).intern())
                        || handler.equals(decodeString('\uf512', 286, 29).intern())) {
                    return findAdDataInField(activity, 4);
                }
            }

            // Browser tags without a field search of their own fall back to the list held in the
            // extras.
            return findAdDataInList(activity);
        } else if(decodeString('\ua2e9', 160, 14).intern().equals(getIntentTag(activity))) {
            Object advertisementDataParcelable =
                    extrasBundle.get(decodeString('\0', 365, 25).intern());
            return findAdDataInField(advertisementDataParcelable, 2);
        } else {
            String adString = null;
            if (extrasBundle != null) {
                // Two keys are tried in turn. A String is used as is, a byte[] is gunzipped, and
                // any other type leaves adString null.
                Object tmp = extrasBundle.get(decodeString('\0', 390, 34).intern());
                if (tmp == null) {
                    tmp = extrasBundle.get(decodeString('\u9f2a', 424, 6).intern());

                }

                if (tmp instanceof String) {
                    adString = (String)tmp;
                }
                else if (tmp instanceof byte[]) {
                    adString = gunzipToString((byte[]) tmp);
                }
            }

            // Fallback: the agent's search for the first non-null String field on the activity,
            // with getSearchFields() and 5 as the depth argument.
            if (adString == null) {
                ObjectField field = getAgent().getObjectField(activity,
                        new ObjectFieldChecker() {
                            @Override
                            public boolean check(ObjectField objectField) {
                                return objectField.getField().getType().equals(String.class)
                                        && objectField.getValue() != null;
                            }
                        }, new FieldGetter() {
                            @Override
                            public Field[] get(Object object) {
                                return getAgent().getFields(object, true);
                            }
                        },
                        getSearchFields(), 5);

                if (field != null) {
                    adString = (String) field.getValue();
                }
            }

            if (adString != null) {
                // The string is split on a packed separator, and each piece is cut at a second
                // separator before two patterns are tried. The first piece that matches either
                // pattern ends the loop.
                String adStrings[] = adString.split(decodeString('\ua6a2', 430, 7).intern());
                String strUrl = null;
                String strUrlFinal = null;
                for(String astr : adStrings) {
                    String[] param = astr.split(decodeString('\udc6f', 437, 4).intern());
                    astr = param[0];
                    Matcher m;

                    m = Pattern.compile(decodeString('\u0cd1', 441, 19).intern()).matcher(astr);
                    if (m.matches()) {
                        String clickableURL = m.group(1);
                        // Splitting removed the separator, so it is put back in front of the
                        // captured group to rebuild the URL. This first pattern leaves the final
                        // URL null.
                        strUrl = decodeString('\ua6a2', 430, 7).intern() + clickableURL;
                        strUrlFinal = null;
                        break;
                    }
                    // This form of the URL may be a redirect, so it is decoded as well
                    m = Pattern.compile(decodeString('\0', 460, 23).intern()).matcher(astr);
                    if (m.matches()) {
                        String found = m.group(1);
                        strUrl = decodeString('\ua6a2', 430, 7).intern() + found;
                        strUrlFinal = decodeRedirectUrl(strUrl);
                        break;
                    }
                }
                if(strUrl != null) {
                    return buildUrlPayload(strUrl, strUrlFinal, decodeString('\0', 483, 4).intern());
                }
            }
        }

        return null;
    }

    /**
     * org.json's put with a null value removes the key, so a null finalUrl leaves only the
     * destination and source in the payload.
     */
    private JSONObject buildUrlPayload(String destUrl, String finalUrl, String src) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(EVENT_KEY_DESTINATION_URL, destUrl);
            obj.put(EVENT_KEY_FINAL_URL, finalUrl);
            obj.put(EVENT_KEY_IMP_EXTRA_SOURCE, src);
        } catch (JSONException e) {}
        return obj;
    }

    private String decodeRedirectUrl(String urlString) {
        String actualUrl = null;

        try {
            // Only URLs starting with a packed prefix are unwrapped; any other URL yields null.
            if (urlString.startsWith(decodeString('\0', 487, 12).intern())) {
                // The 5 added is the marker's length, so the substring starts just past it. If the
                // marker is absent, indexOf gives -1 and the substring starts at index 4.
                actualUrl = urlString.substring(urlString.indexOf(decodeString('\0', 499, 5).intern()) + 5);
                actualUrl = URLDecoder.decode(actualUrl, decodeString('\0', 504, 5).intern());
            }
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u55c9', 71, 35).intern(),
                    decodeString('\ud71d', 509, 22).intern(),
                    decodeString('\0', 357, 8).intern(), e);
        }

        return actualUrl;
    }

    /**
     * Looks into targetObj for a non-null String field that starts with a fixed prefix. It returns
     * that value as the destination and its unwrapped redirect as the final URL.
     */
    private JSONObject findAdDataInField(Object targetObj, int maxDepth) {
        if(targetObj == null) return null;
        ObjectField urlField = getAgent().getObjectField(targetObj,
                new ObjectFieldChecker() {
                    @Override
                    public boolean check(ObjectField field) {
                        return field.getField().getType().equals(String.class)
                                && field.getValue() != null &&
                                ((String) field.getValue())
                                        .startsWith(decodeShiftedString("", 189, 7, 1, true).intern());
                    }
                }, new FieldGetter() {
                    @Override
                    public Field[] get(Object object) {
                        return getAgent().getFields(object, true);
                    }
                }, getSearchFields(),
                maxDepth);

        if (urlField != null) {
            String urlFieldStr = (String) urlField.getValue();
            String finalUrl = decodeRedirectUrl(urlFieldStr);
            return buildUrlPayload(urlFieldStr, finalUrl, decodeString('\0', 531, 6).intern());
        }
        return null;
    }

    private JSONObject findAdDataInList(Activity activity) {
        // Reads a list-holding extra and takes the value of its first List-typed field. For each
        // item it tries the item itself, then each of the item's fields; the first that yields a
        // string wins.
        Object listObj = activity.getIntent().getExtras().get(decodeString('\ubdb3', 537, 14).intern());
        if (listObj != null) {
            try {
                // A null extras bundle, a failed cast or a failed reflective read all land in the
                // catch below. The error is reported and null returned.
                final List<?> listItems = (List<?>) getAgent().getFirstFieldOfType(listObj.getClass(), List.class).get(listObj);
                if (listItems == null) return null;

                // Built once outside the loop. Object with exact-type matching off accepts fields
                // of any type.
                FieldDefinition fieldDef = getAgent().createFieldDefBuilder()
                        .setTypeToFind(Object.class)
                        .searchForExactType(false)
                        .build();

                for (Object item : listItems) {
                    JSONObject json = extractAdString(item);
                    if(json != null) return json;
                    List<Field> fields = getAgent().getFields(item.getClass(), fieldDef);
                    for(Field field : fields) {
                        json = extractAdString(field.get(item));
                        if(json != null) return json;
                    }
                }
            } catch (Exception ex) {
                getAgent().sendErrorForIntegration(decodeString('\u55c9', 71, 35).intern(),
                        decodeString('\u57ae', 551, 49).intern() + ex.getLocalizedMessage(),
                        decodeString('\0', 357, 8).intern(), ex);
            }
        }
        return null;
    }

    private JSONObject extractAdString(Object adItem) {
        if(adItem == null) return null;
        // Uses the found string as the destination and one of its query parameters, read through
        // getQueryParameter, as the final URL. Returns null when no string is found.
        String adString = getAgent().getFirstString(adItem, decodeString('\0', 600, 9).intern());
        if(adString != null) {
            String encodedUrl = getAgent().getQueryParameter(adString, decodeString('\0', 609, 4).intern());
            return buildUrlPayload(adString, encodedUrl, decodeString('\0', 613, 6).intern());
        }
        return null;
    }

    private static String gunzipToString(byte[] data) {
        // Both streams close on every path, a corrupt payload's too.
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
             InputStream input = new GZIPInputStream(byteStream)) {
            // Any failure, including data that is not gzip, returns null, and findAdData then
            // moves on to the field search.
            return readStream(input);
        }
        catch (Exception e) {
            return null;
        }
    }

    private static String readStream(InputStream input) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[4096];
        // Without a charset InputStreamReader uses the platform default, which is UTF-8 on
        // Android.
        Reader reader = new InputStreamReader(input);
        int n;
        // Reads 4096-char chunks until read returns -1, writing only the n chars read each time,
        // so a short last read writes no stale chars.
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }

        String out = writer.toString();
        writer.close();
        reader.close();
        return out;
    }

    private void saveImpressionData(JSONObject eventJson) {
        // Keeps only the first payload of a display that has a final URL, destination URL or
        // advertiser id. A non-null extraData blocks every later payload until onAdDisplayed
        // clears it.
        if (extraData == null &&
                (eventJson.has(EVENT_KEY_FINAL_URL) || eventJson.has(EVENT_KEY_DESTINATION_URL)
                        || eventJson.has(EVENT_KEY_ADVERTISER_ID))) {
            extraData = getAgent().copyJSONObject(eventJson);
            // The stored copy loses its timestamp, so no timestamp is carried into the events it
            // is merged into.
            extraData.remove(EVENT_KEY_TIMESTAMP);

            // Sends the original eventJson, timestamp included, not the stored copy.
            sendEvent(EVENT_IMP_EXTRA, buildEventJson(eventJson, adType, adSource));
        }
    }

    private String getAdIdFromExtras(Activity activity) {
        try {
            // Tries three keys in order and returns the first one present, even when its value is
            // null. Missing intent extras land in the catch, are reported, and give null.
            String[] options = new String[]{decodeString('\0', 619, 8).intern(),
                    decodeString('\0', 627, 22).intern(), decodeString('\ub3da', 649, 30).intern()};

            for (String key : options) {
                if (activity.getIntent().getExtras().containsKey(key)) {
                    return activity.getIntent().getExtras().getString(key);
                }
            }
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u55c9', 71, 35).intern(),
                    decodeString('\0', 679, 44).intern() + e.getLocalizedMessage(),
                    decodeString('\0', 357, 8).intern(), e);
        }

        return null;
    }

    private boolean wrapInterstitialListener(Activity activity) {
        try {
            // Looks from the activity for a non-null InterstitialAd field, with 9 as the depth
            // argument. It returns true once the swap is posted, before the swap has run.
            ObjectField adField = getAgent().getObjectField(activity,
                    new ObjectFieldChecker() {
                        @Override
                        public boolean check(ObjectField field) {
                            return field.getField().getType()
                                    .equals(InterstitialAd.class) && field.getValue() != null;
                        }
                    },
                    new FieldGetter() {
                        @Override
                        public Field[] get(Object object) {
                            return getAgent().getFields(object, true);
                        }
                    },
                    getSearchFields(), 9);

            if (adField != null) {
                final InterstitialAd interstitialAd = (InterstitialAd) adField.getValue();

                // The field is found now, but its value is read later in the runnable, so the
                // listener wrapped is the one in place when the runnable runs.
                final Field firstFieldOfType = getAgent().getFirstFieldOfType(adField.getValue(),
                        InterstitialAdListener.class);

                // The swap runs on the main thread. The instanceof check stops a later display
                // from wrapping a wrapper.
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() throws Exception {
                        InterstitialAdListener existingListener =
                                (InterstitialAdListener) firstFieldOfType.get(interstitialAd);

                        if (!(existingListener instanceof InterstitialListenerWrapper)) {
                            interstitialAd.setAdListener(
                                    new InterstitialListenerWrapper(existingListener));
                        }
                    }
                });
                return true;
            }
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u55c9', 71, 35).intern(),
                    decodeString('\0', 1295, 27).intern(),
                    decodeString('\0', 357, 8).intern(), e);
            return false;
        }
        return false;
    }

    private String findBroadcastValue(Activity activity, String aid) {
        try {
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null) {
                // A non-empty string extra under this key answers at once, without scanning
                // receivers.
                String broadcastKey = bundle.getString(decodeString('\0', 1322, 11).intern());
                if (!TextUtils.isEmpty(broadcastKey)) {
                    return broadcastKey;
                }
            }

            // Otherwise every receiver held in the manager's HashMap fields is collected and
            // scanned.
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(activity);

            List<BroadcastReceiver> broadcastReceivers = new ArrayList<>();

            // Collect every receiver registered with the local broadcast manager
            for (Field field : findHashMapFields()) {
                // The manager's maps are not public, so access is opened before reading each one.
                field.setAccessible(true);
                HashMap<BroadcastReceiver, ?> map = (HashMap<BroadcastReceiver, ?>) field.get(mgr);
                broadcastReceivers.addAll(map.keySet());
            }

            for (BroadcastReceiver receiver : broadcastReceivers) {
                if (!receiver.getClass().getName().startsWith(decodeString('\0', 1333, 10).intern())) {
                    // Skips receivers whose class name starts with a packed prefix. A null aid
                    // never matches, so only the extra can then give a value.
                    if (aid != null &&
                            aid.equals(getAgent().getFirstString(receiver, decodeString('\0', 1343, 20).intern()))) {
                        return findAdValue(receiver);
                    }
                }
            }

        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u55c9', 71, 35).intern(),
                    decodeString('\u9644', 1363, 24).intern(),
                    decodeString('\0', 357, 8).intern(), e);
        }

        return null;
    }

    private static List<Field> findHashMapFields() {
        List<Field> out = new ArrayList<>();
        // Picks maps by their generic type text rather than by field name: a field counts only if
        // it is a HashMap whose signature contains a packed substring.
        for (Field field : LocalBroadcastManager.class.getDeclaredFields()) {
            if (field.getType().equals(HashMap.class) &&
                    field.getGenericType().toString().contains(decodeString('\0', 1387, 17).intern())) {
                out.add(field);
            }
        }
        return out;
    }

    private void onAdDisplayed(JSONObject eventJson, Activity activity) {
        // An activity of none of the known kinds stops here. It sends only a browser-displayed
        // event, and only when its tag equals one more packed value; state from the previous
        // display is left untouched.
        if (!isInterstitialAd(activity) && !isBrowserAd(activity) && !isVideoAd(activity)
                && !decodeString('\ua2e9', 160, 14).intern().equals(getIntentTag(activity))) {
            if (decodeString('\0', 315, 7).intern().equals(getIntentTag(activity))) {
                sendEvent(EVENT_BROWSER_DISPLAYED, buildEventJson(eventJson, adType, adSource));
            }
            return;
        }

        // For browser ads, wrapping the InterstitialAd listener is tried first. When that fails,
        // and for every other kind, a receiver listens for this ad's broadcast actions.
        if (!isBrowserAd(activity) || !wrapInterstitialListener(activity)) {
            String adId = getAdIdFromExtras(activity);

            IntentFilter filter = new IntentFilter();
            // Each action is a packed prefix plus the ad id, and AdActionReceiver splits them
            // apart again. A null adId is appended as the text "null".
            filter.addAction(decodeString('\0', 723, 48).intern() + adId);
            filter.addAction(decodeString('\0', 771, 40).intern() + adId);
            filter.addAction(decodeString('\0', 811, 40).intern() + adId);
            filter.addAction(decodeString('\u57fc', 851, 38).intern() + adId);
            filter.addAction(decodeString('\u8e40', 889, 36).intern() + adId);
            filter.addAction(decodeString('\0', 925, 46).intern() + adId);
            filter.addAction(decodeString('\0', 971, 41).intern() + adId);
            filter.addAction(decodeString('\0', 1012, 39).intern() + adId);
            filter.addAction(decodeString('\u676e', 1051, 38).intern() + adId);
            filter.addAction(decodeString('\0', 1089, 42).intern() + adId);
            filter.addAction(decodeString('\0', 1131, 57).intern() + adId);
            filter.addAction(decodeString('\uff53', 1188, 54).intern() + adId);
            filter.addAction(decodeString('\u6f0c', 1242, 53).intern() + adId);

            receiver = new AdActionReceiver(adId);
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        }

        eventData = getAgent().copyJSONObject(eventJson);
        eventData.remove(EVENT_KEY_TIMESTAMP);

        clickUrl = null;
        clicked = false;

        // Interstitial and browser tags both give INTERSTITIAL and a video tag gives VIDEO.
        // Anything else that passed the first check, such as the parcelable tag, gives
        // REWARDED_VIDEO.
        if (isInterstitialAd(activity) || isBrowserAd(activity)) {
            adType = Advertising.AdType.INTERSTITIAL;
        }
        else if (isVideoAd(activity)) {
            adType = Advertising.AdType.VIDEO;
        }
        else {
            adType = Advertising.AdType.REWARDED_VIDEO;
        }

        // adSource has to be set before the displayed event below, which carries it.
        adSource = findBroadcastValue(activity, getAdIdFromExtras(activity));

        // Cleared before findAdData, so that saveImpressionData accepts this display's payload
        // rather than keeping the last one.
        extraData = null;
        sendEvent(EVENT_AD_DISPLAYED, buildEventJson(eventJson, adType, adSource));

        JSONObject adData = findAdData(activity);

        if (adData != null) {
            try {
                // Copies the display's ad hash into the payload. A missing hash gives null, which
                // removes the key.
                adData.put(EVENT_KEY_AD_HASH, eventJson.optString(EVENT_KEY_AD_HASH, null));
            } catch (JSONException e) {
            }
            saveImpressionData(adData);
        }
    }

    private void onAdClicked(JSONObject eventJson) {
        // optString returns "" for a missing key. Only a non-empty URL replaces clickUrl, so an
        // earlier URL survives a click without one.
        final String destUrl = eventJson.optString(EVENT_KEY_CLICK_URL);

        if (!TextUtils.isEmpty(destUrl)) {
            clickUrl = destUrl;
        }

        // Only URLs that isFacebookAdUrl accepts send an event here, with the impression extras
        // merged in. Setting clicked then stops the receiver from sending its own click event.
        if (isFacebookAdUrl(destUrl)) {
            if (extraData != null) {
                //Before we send the event, merge it with the impression data
                getAgent().copyJSONEntries(eventJson, extraData);
            }

            sendEvent(EVENT_AD_CLICKED, buildEventJson(eventJson, adType, adSource));

            clicked = true;
        }
    }

    private void onAdClosed(JSONObject eventJson, Activity activity) {
        String eventName = EVENT_AD_CLOSED;

        // Uses the same filter as onAdDisplayed, so a close of an unknown kind sends at most a
        // browser-closed event.
        if (!isInterstitialAd(activity) && !isBrowserAd(activity) && !isVideoAd(activity)
                && !decodeString('\ua2e9', 160, 14).intern().equals(getIntentTag(activity))) {
            if (decodeString('\0', 315, 7).intern().equals(getIntentTag(activity))) {
                sendEvent(EVENT_BROWSER_CLOSED, buildEventJson(eventJson, adType, adSource));
            }
            return;
        }

        if (extraData != null) {
            //Before we send the event, merge it with the impression data
            getAgent().copyJSONEntries(eventJson, extraData);
        }

        sendEvent(eventName, buildEventJson(eventJson, adType, adSource));

        // Unregisters whatever receiver the field holds at this moment.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    private void sendAdClickedEvent(JSONObject adData, Advertising.AdType adType, String adSource,
                                    String linkUrl, String source) {
        // Works on a copy, so eventData stays clean for later video events. A null linkUrl removes
        // the click-URL key instead of storing null.
        JSONObject eventData = getAgent().copyJSONObject(adData);
        try {
            eventData.put(EVENT_KEY_CLICK_SOURCE, source);
            eventData.put(EVENT_KEY_CLICK_URL, linkUrl);
        }
        catch (JSONException e) {
        }

        if (extraData != null) {
            getAgent().copyJSONEntries(eventData, extraData);
        }

        sendEvent(EVENT_AD_CLICKED, buildEventJson(eventData, adType, adSource));
    }

    private void onVideoStarted() {
        // Each video event starts from a copy of the display's eventData. Only completion merges
        // in the impression extras.
        JSONObject eventData = getAgent().copyJSONObject(this.eventData);
        sendEvent(EVENT_VIDEO_STARTED, buildEventJson(eventData, adType, adSource));
    }

    private void onVideoCompleted() {
        JSONObject eventData = getAgent().copyJSONObject(this.eventData);
        if(extraData != null) {
            getAgent().copyJSONEntries(eventData, extraData);
        }
        sendEvent(EVENT_VIDEO_COMPLETED, buildEventJson(eventData, adType, adSource));
    }

    private void onVideoSkipped() {
        JSONObject eventData = getAgent().copyJSONObject(this.eventData);
        sendEvent(EVENT_VIDEO_SKIPPED, buildEventJson(eventData, adType, adSource));
    }

    // Unpacks a string from the packed table
    private static String decodeString(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // XOR mixes three values: the table char, the low 16 bits of i * decodeKey (the long
            // result is cast to char), and the per-call key. At i = 0 the product is 0, so the
            // first char is the table char XOR key. offset + length must stay within 1404.
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    // Shifts, rotates and optionally reverses the chars of an obfuscated string
    private static String decodeShiftedString(String encoded, int shift, int length, int rotation,
                                              boolean reverse) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] shifted = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char becomes source + shift − 111; for example, source 'A' (65) with shift 189
            // gives 143. A null or too-short source throws here.
            shifted[i] = (char) (source[i] + shift);
            shifted[i] -= SHIFT_BASE;
        }
        // Rotates left by rotation: "abcd" with rotation 1 becomes "bcda", and reversing that
        // gives "adcb". rotation must not exceed length.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(shifted, 0, copy, 0, length);
            int rest = length - rotation;
            System.arraycopy(copy, 0, shifted, rest, rotation);
            System.arraycopy(copy, rotation, shifted, 0, rest);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = shifted[length - i - 1];
            }
        } else {
            result = shifted;
        }
        return new String(result);
    }

    // Rebuilds an obfuscated string from the bit table, a bit mask and the given parameters
    private static String decodeBitString(boolean reverse, int[] params, String bits)
            throws UnsupportedEncodingException {
        byte[] bitBytes = bits != null ? bits.getBytes("") : null;
        // params is read as start, length, subtract and rotation, in that order. start + length
        // must fit BIT_DECODE_TABLE.
        int start = params[0];
        int length = params[1];
        int subtract = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(BIT_DECODE_TABLE, start, chars, 0, length);
        char[] decoded;
        if (bitBytes != null) {
            decoded = new char[length];
            char previous = '\0';
            // Each output char is twice the table char, plus its bit, minus the previous output
            // char. Table chars 3 and 5 with bits 1 and 0 give 6+1−0 = 7, then 10−7 = 3.
            for (int i = 0; i < length; i++) {
                if (bitBytes[i] == 1) {
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
        } else {
            decoded = chars;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            int rest = length - rotation;
            System.arraycopy(copy, 0, decoded, rest, rotation);
            System.arraycopy(copy, rotation, decoded, 0, rest);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }
        // The subtraction comes last, after rotation and reversal, and is applied to every char.
        if (subtract > 0) {
            for (int i = 0; i < length; i++) {
                result[i] -= params[2];
            }
        }
        return new String(result);
    }

    // Decrypts an obfuscated string two chars at a time; the first decrypted char holds the length
    private static String decodePairString(String encoded) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] decoded = new char[source.length];
        char[] pair = new char[2];
        // Input is taken two chars at a time, so its length must be even, or source[next] is out
        // of range on the last pair.
        for (int i = 0; i < source.length; i += 2) {
            pair[0] = source[i];
            int next = i + 1;
            pair[1] = source[next];
            CharTea.decryptBlock(pair, '\ue872', '\u6be7', '\u65ea', '\u5549');
            decoded[i] = pair[0];
            decoded[next] = pair[1];
        }
        // Decoded chars [3, x, y, z, …] give "xyz"; the length char itself is never part of the
        // result.
        char length = decoded[0];
        return new String(decoded, 1, length);
    }

    /**
     * The cast to the type parameter is erased, so any Throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type only lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Handles one display's broadcast actions; expectedAdId is the id whose actions it accepts.
     */
    final class AdActionReceiver extends BroadcastReceiver {

        private String expectedAdId;

        public AdActionReceiver(String expectedAdId) {
            this.expectedAdId = expectedAdId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    String action = intent.getAction();
                    // An action splits into an event name and an ad id. Only actions carrying this
                    // receiver's id are handled.
                    String[] actionParts = action.split(decodePairString("").intern());
                    String event = actionParts[0];

                    String adId = actionParts[1];

                    if (adId.equals(expectedAdId)) {
                        if (event != null) {
                            // Two event names count as clicks. If no click was sent yet, a
                            // clickUrl that isAdLink accepts is cleared instead of reported, and
                            // clicked stays false. Otherwise a click event is sent and clicked is
                            // set.
                            if (!decodePairString("").intern().equals(event)
                                    && !decodePairString("").intern().equals(event)) {
                                // Two other names unregister this receiver, and three more forward
                                // to the video handlers. Any other name is ignored.
                                if (decodePairString("").intern().equals(event)
                                        || decodePairString("").intern().equals(event)) {
                                    LocalBroadcastManager.getInstance(context)
                                            .unregisterReceiver(AdActionReceiver.this);
                                } else if (decodePairString("").intern().equals(event)) {
                                    onVideoStarted();
                                } else if (decodePairString("").intern().equals(event)) {
                                    onVideoCompleted();
                                } else if (decodePairString("").intern().equals(event)) {
                                    onVideoSkipped();
                                }
                            } else if(!clicked) {
                                if(isAdLink(clickUrl)) {
                                    clickUrl = null;
                                } else {
                                    sendAdClickedEvent(eventData, adType, adSource, clickUrl,
                                            decodePairString("").intern());
                                    clicked = true;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards every callback to the listener it replaced, allowing that listener to be null. It
     * adds a click event and puts the original listener back on dismiss.
     */
    final class InterstitialListenerWrapper implements InterstitialAdListener {

        private InterstitialAdListener delegate;

        InterstitialListenerWrapper(InterstitialAdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (delegate != null) {
                delegate.onError(ad, adError);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() throws UnsupportedEncodingException {
                    // The click URL is the destination URL from the impression extras, or null
                    // when none was captured.
                    String clickUrl = null;
                    if (extraData != null) {
                        clickUrl = extraData.optString(EVENT_KEY_DESTINATION_URL, null);
                    }
                    sendAdClickedEvent(eventData, adType, adSource, clickUrl,
                            decodeBitString(false, new int[]{}, "").intern());
                }
            });
            // The delegate is called at once, while the click event goes through
            // onCallbackReceived.
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (delegate != null) {
                delegate.onInterstitialDisplayed(ad);
            }
        }

        @Override
        public void onInterstitialDismissed(final Ad ad) {
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    // Putting the delegate back means the next display's instanceof check wraps
                    // afresh. It sets null when the ad had no listener.
                    if (ad instanceof InterstitialAd) {
                        // Put the original listener back on the ad
                        ((InterstitialAd) ad).setAdListener(delegate);
                    }
                }
            });

            if (delegate != null) {
                delegate.onInterstitialDismissed(ad);
            }
        }
    }
}
