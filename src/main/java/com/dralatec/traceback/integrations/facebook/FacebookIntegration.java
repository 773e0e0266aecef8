/*
 * Reports banner ad displays and clicks for ads rendered in a WebView inside a Facebook AdView.
 * register() subscribes two local events: the display handler finds the enclosing AdView, swaps
 * its listener for a WrappedAdListener on the main thread and resets the per-view state, while the
 * click handler records the click URL and reports clicks on Facebook ad URLs. The three maps,
 * keyed by the WebView's hex hash, are shared by both handlers and the wrapper, which reports a
 * native click at most once per display. Cached ad config in jsonCache, keyed by ad hash, is
 * applied to events before they are sent.
 */
package com.dralatec.traceback.integrations.facebook;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook integration for banner ads shown in a web view inside an {@link AdView}.
 * Registers for ad displayed and clicked events and wraps the ad view's listener to report clicks.
 */
final class FacebookIntegration extends AbstractFacebookAdListener {

    /**
     * Displayed ad event data, keyed by the web view's hash.
     */
    Map<String, JSONObject> adEventsByView = new HashMap<>();

    /**
     * Last click url, keyed by the web view's hash.
     */
    Map<String, String> clickUrlsByView = new HashMap<>();

    /**
     * Hashes of web views whose click was already reported.
     * Used to limit click events to one per view.
     */
    Set<String> clickedViews = new HashSet<>();

    /**
     * @param agent             {@link DralatecConnector} object
     */
    FacebookIntegration(DralatecConnector agent) {
        super(agent);
    }

    /**
     * Registers for ad displayed and clicked events.
     */
    @Override
    public final void register() {
        // for webview ad shown
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\u5436', 1, 0).intern() + decodeString('\0', 14, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject jsonObject, Object... params) {
                // Parameter 0 must be a WebView; anything else fails this cast with a
                // ClassCastException.
                final WebView view = (WebView) getParam(0, params);
                // make a wrapped ad listener
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() throws Exception {
                        // The AdView lookup and listener swap are posted to the main thread, so
                        // they run after this handler returns, while the bookkeeping below runs at
                        // once.
                        final AdView adView = findAdView(view);
                        if (adView != null) {
                            AdListener adListener = findAdListener(adView);
                            // An AdView that already holds a wrapper is left alone, so a second
                            // display on it does not nest wrappers and report each click more than
                            // once.
                            if (!(adListener instanceof WrappedAdListener)) {
                                final WrappedAdListener wrappedAdListener = new WrappedAdListener(adListener, view);

                                adView.setAdListener(wrappedAdListener);
                            }
                        }
                    }
                });

                // save ad event json
                String viewHash = Integer.toHexString(view.hashCode());
                JSONObject jsonCopy = getAgent().copyJSONObject(jsonObject);
                // The timestamp is dropped because this stored copy later becomes the body of a
                // click event, which should not carry the display time.
                jsonCopy.remove(EVENT_KEY_TIMESTAMP);
                adEventsByView.put(viewHash, jsonCopy);
                // A new display clears the recorded URL and the clicked mark, so the next click on
                // this view can be reported again.
                clickUrlsByView.remove(viewHash);
                clickedViews.remove(viewHash);
                // The config cached for this ad hash is cleared and refilled just below only when
                // this event itself carries a final URL, destination URL or advertiser id.
                jsonCache.remove(jsonObject.optString(EVENT_KEY_AD_HASH));

                // save ad config json
                if (jsonObject.has(EVENT_KEY_FINAL_URL) || jsonObject.has(EVENT_KEY_DESTINATION_URL) || jsonObject.has(EVENT_KEY_ADVERTISER_ID)) {
                    JSONObject jsonCopy2 = getAgent().copyJSONObject(jsonObject);
                    jsonCopy2.remove(EVENT_KEY_TIMESTAMP);
                    jsonCache.put(jsonObject.optString(EVENT_KEY_AD_HASH), jsonCopy2);
                }

                // copyJSONEntries is applied with the event and the cached config for its ad hash,
                // when one exists, before the display is sent.
                if (jsonCache.get(jsonObject.optString(EVENT_KEY_AD_HASH)) != null) {
                    getAgent().copyJSONEntries(jsonObject, jsonCache.get(jsonObject.optString(EVENT_KEY_AD_HASH)));
                }

                sendEvent(EVENT_AD_DISPLAYED, buildEventJson(jsonObject, Advertising.AdType.BANNER, getPlacementIdForView(view)));
            }
        });

        // for webview ad clicked
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString('\u5436', 1, 0).intern() + decodeString('\0', 14, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject jsonObject, Object... params) {
                final WebView view = (WebView) getParam(0, params);
                String clickUrl = jsonObject.optString(EVENT_KEY_CLICK_URL);
                String viewHash = Integer.toHexString(view.hashCode());
                // An empty click URL does not overwrite the URL recorded by an earlier click on
                // the same view.
                if (!TextUtils.isEmpty(clickUrl)) {
                    clickUrlsByView.put(viewHash, clickUrl);
                }

                // Only Facebook ad URLs are reported here; other URLs are just recorded for the
                // wrapper's onAdClicked check.
                if (isFacebookAdUrl(clickUrl)) {
                    if (jsonCache.get(jsonObject.optString(EVENT_KEY_AD_HASH)) != null) {
                        getAgent().copyJSONEntries(jsonObject, jsonCache.get(jsonObject.optString(EVENT_KEY_AD_HASH)));
                    }

                    sendEvent(EVENT_AD_CLICKED, buildEventJson(jsonObject, Advertising.AdType.BANNER, getPlacementIdForView(view)));
                    // Marking the view makes the wrapper's onAdClicked skip it, so one click is
                    // not reported by both paths.
                    clickedViews.add(viewHash);
                }
            }
        });
    }

    @Override
    public final void destroy() {
        // destroy and setupListeners pass identical parameters, so removal targets the same
        // registration that setup made.
        removeViewListeners(buildViewParams());
    }

    @Override
    public final void setupListeners() {
        setupViewListeners(buildViewParams());
    }

    /**
     * Builds the view-listener parameters from the AdView class name, a fixed string, the script
     * from getWebViewJs and a true flag.
     */
    private JSONObject buildViewParams() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(decodeString('\uaf50', 15, 15).intern(), AdView.class.getName());
            jsonObject.put(decodeString('\0', 14, 30).intern(), decodeString('\0', 14, 1).intern());
            jsonObject.put(decodeString('\uf628', 10, 44).intern(), getWebViewJs());
            jsonObject.put(decodeString('\uc666', 16, 54).intern(), true);
        } catch (JSONException e) {
            // A JSON failure is only logged; whatever entries were put so far are still returned.
            LogUtils.LogError(decodeString('\ua48a', 29, 70).intern(), decodeString('\u3ca2', 29, 99).intern() + e + decodeString('\0', 3, 128).intern() + e.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * Climbs from the web view through its View ancestors and returns the first AdView met, or
     * null when the chain ends without one or the view is null.
     */
    private static AdView findAdView(WebView view) {
        View temp = view;
        while (temp != null) {
            if (temp instanceof AdView) {
                break;
            }

            // The window's root has a parent that is no View, and the walk ends there.
            ViewParent parent = temp.getParent();
            temp = parent instanceof View ? (View) parent : null;
        }

        // After the loop temp is either the AdView found or null.
        if (temp instanceof AdView) {
            return (AdView) temp;
        }

        return null;
    }

    /**
     * Tries the first field typed AdListener; if none, runs a wider getObjectField search with
     * exclusions and a limit argument of 2. Any exception is reported and null returned, so the
     * wrapper may be built with a null delegate.
     */
    final AdListener findAdListener(AdView adView) {
        try {
            Field field = getAgent().getFirstFieldOfType(adView, AdListener.class);
            if (field != null) {
                return (AdListener) field.get(adView);
            }

            ObjectField objectField = getAgent().getObjectField(adView, new ObjectFieldChecker() {
                @Override
                public boolean check(ObjectField objectField) {
                    // The type must equal AdListener exactly, so a field declared with an
                    // implementing class does not match.
                    return objectField.getField().getType().equals(AdListener.class);
                }
            }, new FieldGetter() {
                @Override
                public Field[] get(Object obj) {
                    return getAgent().getFields(obj, true);
                }
            }, getFieldSearchExclusions(), 2);

            if (objectField == null) {
                return null;
            }

            return (AdListener) objectField.getValue();
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\ua48a', 29, 70).intern(), decodeString('\0', 42, 131).intern(), decodeString('\0', 8, 173).intern(), e);

            return null;
        }
    }

    final String getPlacementIdForView(WebView view) {
        AdView adView = findAdView(view);
        if (adView == null) {
            // Used when no AdView encloses the view.
            return decodeString('\0', 5, 181).intern();
        }

        try {
            // Older SDKs lacking getPlacementId() throw NoSuchMethodError here, and the id is then
            // read by extractPlacementId instead.
            return adView.getPlacementId();
        } catch (NoSuchMethodError e) {
            // older SDKs without getPlacementId()
            return extractPlacementId(adView);
        }
    }

    /**
     * Forwards every callback to the original listener when there is one and reports a click from
     * onAdClicked. The view is held weakly so the listener stored on the AdView does not keep the
     * WebView alive; once it is collected, click reports stop.
     */
    final class WrappedAdListener implements AdListener {
        private AdListener delegate;

        WeakReference<WebView> viewRef;

        WrappedAdListener(AdListener delegate, WebView view) {
            this.delegate = delegate;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (delegate != null) {
                delegate.onError(ad, adError);
            }
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            if (delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            if (delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    WebView view = viewRef.get();
                    // The web view was collected, so there is no key to look up.
                    if (view == null) {
                        return;
                    }

                    String viewHash = Integer.toHexString(view.hashCode());

                    // A click already reported, by the click event handler or an earlier call
                    // here, is not sent again until the next display resets the mark.
                    if (clickedViews.contains(viewHash)) {
                        // ignore click twice
                        return;
                    }

                    // The recorded URL is cleared so a later click on the same view is not skipped
                    // for the same reason.
                    if (isAdLink(clickUrlsByView.get(viewHash))) {
                        // ignore ad click
                        clickUrlsByView.remove(viewHash);
                        return;
                    }

                    // The click event starts from the display data stored for this view, without
                    // its timestamp.
                    JSONObject eventJson = getAgent().copyJSONObject(adEventsByView.get(viewHash));

                    try {
                        eventJson.put(EVENT_KEY_CLICK_SOURCE, decodeIndexedString(127, null, null, "").intern());
                        // With no recorded URL the value is null, and org.json's put then removes
                        // the key instead of storing null.
                        eventJson.put(EVENT_KEY_CLICK_URL, clickUrlsByView.get(viewHash));
                    } catch (JSONException e) {
                        // do nothing
                    }

                    if (jsonCache.get(eventJson.optString(EVENT_KEY_AD_HASH)) != null) {
                        getAgent().copyJSONEntries(eventJson, jsonCache.get(eventJson.optString(EVENT_KEY_AD_HASH)));
                    }
                    sendEvent(EVENT_AD_CLICKED, buildEventJson(eventJson, Advertising.AdType.BANNER, getPlacementIdForView(view)));
                }
            }, true);

            // The original listener is called after the report is handed to onCallbackReceived, so
            // the app still receives the click.
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }
    }

    private static char[] sKeyChars = {};
    private static long sKeyMultiplier = -1990102585762335064L;

    /**
     * Each output char i is sKeyChars[offset + i] XORed with the low 16 bits of i times
     * sKeyMultiplier and with key; length chars are read starting at offset.
     */
    private static String decodeString(char key, int length, int offset) {
        char[] dst = new char[length];
        for (int i = 0; i < length; i++) {
            dst[i] = (char) (sKeyChars[offset + i] ^ (i * sKeyMultiplier) ^ key);
        }
        return new String(dst);
    }

    private static char[] sIndexTable = {'\u015f', '\u016a'};
    private static int sIndexShift = 254;
    private static boolean sFromChars = true;
    private static boolean sFromBytes = true;

    // Decodes a string by looking up each (reversed) index in the table.
    private static String decodeIndexedString(int base, int[] indices, String chars, String bytes) {
        byte[] byteIndices;
        try {
            byteIndices = bytes != null ? bytes.getBytes("ISO-8859-1") : null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        char[] charIndices = chars != null ? chars.toCharArray() : null;

        // The flags pick the source: bytes when sFromBytes is set, otherwise chars when sFromChars
        // is set, otherwise the int array. Indices are read in reverse, each entry of sIndexTable
        // found is lowered by sIndexShift, and base is subtracted from char and int indices but
        // added to byte indices.
        if (!sFromBytes) {
            if (sFromChars) {
                int length = charIndices.length;
                char[] dst = new char[length];
                for (int i = 0; i < length; i++) {
                    dst[i] = (char) (sIndexTable[charIndices[length - 1 - i] - base] - sIndexShift);
                }
                return new String(dst);
            }
            int length = indices.length;
            char[] dst = new char[length];
            for (int i = 0; i < length; i++) {
                dst[i] = (char) (sIndexTable[indices[length - 1 - i] - base] - sIndexShift);
            }
            return new String(dst);
        }
        int length = byteIndices.length;
        char[] dst = new char[length];
        for (int i = 0; i < length; i++) {
            dst[i] = (char) (sIndexTable[byteIndices[length - 1 - i] + base] - sIndexShift);
        }
        return new String(dst);
    }
}
