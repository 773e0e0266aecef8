/*
 * Turns native ad clicks and impressions into tracking events sent through the agent. On an
 * impression, buildEventData starts from createAdInfo (hex hash and class name), finds a Uri field
 * on the ad by reflection, adds its destination URL and, for one URL prefix, the decoded value of
 * a query parameter, then caches the JSON in jsonCache under the hash. A later click for the same
 * ad object rebuilds the basic info and merges in that cached entry by hash. AdListenerWrapper
 * schedules this work through onCallbackReceived and then forwards each callback to the wrapped
 * listener, if any.
 */
package com.dralatec.traceback.integrations.facebook;

import android.net.Uri;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

abstract class FacebookNativeAdTracker extends AbstractFacebookAdListener {

    // Control-flow counters: jumpSeed stays odd and jumpState even, so the trap branches never run.
    static int jumpSeed = 1;

    /**
     * Counter paired with jumpSeed; the methods update it and take its parity to choose branches.
     */
    static int jumpState;

    /**
     * Source table for decryptString; each call reads the slice from offset to offset plus length.
     */
    private static char[] cipherData = {};

    /**
     * Multiplied by the character index inside decryptString, so the same table entry decodes
     * differently at each position.
     */
    private static long cipherKey = 2792241603207416119L;

    FacebookNativeAdTracker(DralatecConnector agent) {
        super(agent);
    }

    /**
     * Always drops the cached entry for this ad's hash first, so a null result also clears any
     * earlier data for that hash. A new entry is cached only when a destination URL was found.
     */
    private JSONObject buildEventData(Ad ad) {
        JSONObject jsonAd = createAdInfo(ad);

        jsonCache.remove(jsonAd.optString(EVENT_KEY_AD_HASH));

        String destinationUrl = resolveDestinationUrl(ad);
        if (destinationUrl != null) {
            // Both branches store the destination URL; they differ only in the length of the
            // decoded prefix the URL is compared against.
            int next = jumpSeed + 47;
            jumpState = next % 128;
            int i = next % 2;
            try {
                if (i != 1) {
                    jsonAd.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                    if (destinationUrl.startsWith(decryptString(17, 0, '\0').intern())) {
                        // The final URL is the named query parameter of the destination URL,
                        // URL-decoded with a charset whose name is also decoded at run time.
                        jsonAd.put(EVENT_KEY_FINAL_URL, URLDecoder.decode(getAgent().getQueryParameter(destinationUrl, decryptString(4, 17, '\ua8ae').intern()), decryptString(5, 21, '\0').intern()));
                    }
                } else {
                    jsonAd.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                    if (destinationUrl.startsWith(decryptString(51, 0, '\0').intern())) {
                        jsonAd.put(EVENT_KEY_FINAL_URL, URLDecoder.decode(getAgent().getQueryParameter(destinationUrl, decryptString(4, 17, '\ua8ae').intern()), decryptString(5, 21, '\0').intern()));
                    }
                }
            } catch (Exception e) {
                // A JSON or decoding failure is reported, but the entry is still cached below with
                // whatever fields were set before the failure.
                getAgent().sendErrorForIntegration(decryptString(33, 26, '\0').intern(), decryptString(28, 59, '\0').intern(), decryptString(8, 87, '\0').intern(), e);
            }

            // The key is the hex hash from createAdInfo, the same key onAdClicked uses to find
            // this entry.
            jsonCache.put(jsonAd.optString(EVENT_KEY_AD_HASH), jsonAd);

            int after = jumpState + 21;
            jumpSeed = after % 128;
            if (after % 2 == 0) {
                ((Object) null).hashCode();
            }
            return jsonAd;
        }
        return null;
    }

    /**
     * Returns the string form of the first matching Uri field on the ad, or null when the ad is
     * null, nothing matches, or the search throws.
     */
    private String resolveDestinationUrl(Ad ad) {
        int next = jumpSeed + 81;
        jumpState = next % 128;
        if (ad != null) {
            try {
                // The checker accepts only fields declared as Uri whose non-null value starts with
                // a decoded prefix. The getter asks the agent for the object's fields with true
                // passed as its flag.
                ObjectField urlField = getAgent().getObjectField(ad, new ObjectFieldChecker() {
                    private static int checkSeed = 1;

                    private static int checkState;

                    private static long decodeSalt;

                    private static char decodeMask = '\u027A';

                    private static int decodeOffset;

                    @Override
                    public final boolean check(ObjectField field) {
                        int next = checkSeed + 27;
                        checkState = next % 128;
                        if (next % 2 == 0) {
                            if (!field.getField().getType().equals(Uri.class)) {
                                return false;
                            }
                        } else {
                            boolean isUri = field.getField().getType().equals(Uri.class);
                            int trap = 42 / 0;
                            if (!isUri) {
                                return false;
                            }
                        }
                        int step = checkSeed + 1;
                        checkState = step % 128;
                        final Uri url = (Uri) field.getValue();
                        if (url != null) {
                            int prefixStep = checkState + 17;
                            checkSeed = prefixStep % 128;
                            if (url.toString().startsWith(decodeText('\0', -1472785722, "", "", "").intern())) {
                                int matchStep = checkState + 69;
                                checkSeed = matchStep % 128;
                                if (matchStep % 2 != 0) {
                                    return true;
                                }
                                int trap = 58 / 0;
                                return true;
                            }
                        }
                        return false;
                    }

                    // Copies state and key, XORs the first state char with mask and adds keyShift
                    // to the third key char. For each index, Mixer.mix updates the copies and the
                    // output char is the data char XORed with workState[(index + 3) % 4] and the
                    // three static values. At index 0 that is workState[3].
                    private static String decodeText(char mask, int keyShift, String data,
                                                     String key, String state) {
                        int next = checkSeed + 13;
                        checkState = next % 128;
                        char[] stateChars = null;
                        if (state != null) {
                            int step = checkState + 33;
                            checkSeed = step % 128;
                            stateChars = state.toCharArray();
                            int step2 = checkState + 35;
                            checkSeed = step2 % 128;
                        }
                        char[] keyChars = (key != null) ? key.toCharArray() : null;
                        char[] dataChars = (null == data) ? null : data.toCharArray();
                        char[] workState = stateChars.clone();
                        char[] workKey = keyChars.clone();
                        workState[0] = (char) (mask ^ workState[0]);
                        workKey[2] += (char) keyShift;
                        int length = dataChars.length;
                        char[] decoded = new char[length];
                        for (int index = 0; index < length; index++) {
                            int step = checkState + 35;
                            checkSeed = step % 128;
                            Mixer.mix(workState, workKey, index);
                            decoded[index] = (char) (dataChars[index] ^ workState[(index + 3) % 4] ^ decodeSalt ^ decodeOffset ^ decodeMask);
                        }
                        return new String(decoded);
                    }
                }, new FieldGetter() {
                    @Override
                    public final Field[] get(Object o) {
                        return getAgent().getFields(o, true);
                    }
                }, Arrays.asList(decryptString(17, 147, '\u1dc8').intern()), 4);

                if (urlField != null) {
                    // The cast relies on the checker having accepted only non-null Uri values.
                    return ((Uri) urlField.getValue()).toString();
                }
            } catch (Exception e) {
                // Treated like no match: the error is reported and the caller sees null.
                getAgent().sendErrorForIntegration(decryptString(33, 26, '\0').intern(), decryptString(19, 95, '\ufb82').intern(), decryptString(8, 87, '\0').intern(), e);
                return null;
            }
        }
        int after = jumpSeed + 55;
        jumpState = after % 128;
        return null;
    }

    /**
     * Errors while filling the object are reported, and the JSON is still returned with any fields
     * already put.
     */
    private JSONObject createAdInfo(Ad ad) {
        JSONObject jsonAd = new JSONObject();
        try {
            // Integer.toHexString gives an unsigned form: a hash of 255 becomes "ff", and -1
            // becomes "ffffffff". Two ad objects with equal hashes share a cache key.
            jsonAd.put(EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            jsonAd.put(decryptString(4, 114, '\0').intern(), ad.getClass().getSimpleName());
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(33, 26, '\0').intern(), decryptString(29, 118, '\0').intern(), decryptString(8, 87, '\0').intern(), e);
        }

        int next = jumpSeed + 79;
        jumpState = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
        }
        return jsonAd;
    }

    /**
     * Gives the same single identifier that resolveDestinationUrl passes to the field search.
     * Arrays.asList returns a fixed-size list.
     */
    static List<String> getIdentifiers() {
        int next = jumpState + 77;
        jumpSeed = next % 128;
        List<String> result = Arrays.asList(decryptString(17, 147, '\u1dc8').intern());
        int after = jumpSeed + 101;
        jumpState = after % 128;
        return result;
    }

    /**
     * Keeps the app's listener, which may be null, and the last ad reported as an impression. The
     * weak reference does not keep that ad from being collected.
     */
    abstract class AdListenerWrapper implements AdListener {
        AdListener listener;

        WeakReference<Ad> adReference;

        AdListenerWrapper(AdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (listener != null) {
                listener.onError(ad, error);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            final AdListenerWrapper wrapper = this;

            // The tracking work goes through onCallbackReceived before the app listener runs, so
            // it is queued even if that listener throws.
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    FacebookNativeAdTracker outer = wrapper.getTracker();
                    int next = jumpState + 89;
                    jumpSeed = next % 128;
                    JSONObject jsonAdInfo = outer.createAdInfo(ad);
                    // Adds the destination and final URLs cached at impression time. Without an
                    // earlier impression for this hash, the lookup finds nothing.
                    outer.getAgent().copyJSONEntries(jsonAdInfo, outer.jsonCache.get(jsonAdInfo.optString(outer.EVENT_KEY_AD_HASH)));
                    outer.sendEvent(outer.EVENT_AD_CLICKED, outer.buildEventJson(jsonAdInfo, Advertising.AdType.NATIVE, ad.getPlacementId()));
                    int after = jumpSeed + 23;
                    jumpState = after % 128;
                    if (after % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                }
            }, true);

            // Forwarding happens whether or not tracking succeeded.
            if (listener != null) {
                listener.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            onCallbackReceived(new CallbackSafeRunnable() {
                private static int runSeed = 1;

                private static char keyPart3 = '\ub943';

                private static char keyPart1 = '\u00a3';

                private static char keyPart2 = '\u97c7';

                private static char keyPart0 = '\u223b';

                private static int runState;

                @Override
                public final void safeRun() {
                    int next = runSeed + 109;
                    runState = next % 128;
                    // Ads that fail the subclass check produce an error report and no impression
                    // event.
                    if (isValidAd(ad)) {
                        int step = runSeed + 53;
                        runState = step % 128;
                        boolean alreadyReported;
                        if (step % 2 != 0) {
                            WeakReference<Ad> reference = adReference;
                            ((Object) null).hashCode();
                            // Identity comparison: only the same ad instance counts as already
                            // reported. A different ad replaces the stored reference, so showing
                            // A, B, then A again reports A twice.
                            alreadyReported = reference != null && adReference.get() == ad;
                        } else {
                            alreadyReported = adReference != null && adReference.get() == ad;
                        }
                        if (!alreadyReported) {
                            // The reference is stored before the event is built, so a repeated
                            // callback for this instance is skipped even if sending fails.
                            adReference = new WeakReference<Ad>(ad);

                            FacebookNativeAdTracker outer = FacebookNativeAdTracker.this;
                            int reportStep = jumpState + 11;
                            jumpSeed = reportStep % 128;
                            JSONObject jsonAdInfo = outer.createAdInfo(ad);
                            // buildEventData also refreshes jsonCache, which is what a later click
                            // reads.
                            outer.getAgent().copyJSONEntries(jsonAdInfo, outer.buildEventData(ad));
                            outer.sendEvent(outer.EVENT_AD_DISPLAYED, outer.buildEventJson(jsonAdInfo, Advertising.AdType.NATIVE, ad.getPlacementId()));
                            int reportAfter = jumpSeed + 75;
                            jumpState = reportAfter % 128;
                            return;
                        }
                    } else {
                        FacebookNativeAdTracker.this.getAgent().sendErrorForIntegration(decodeSegments("").intern(), decodeSegments("").intern(), decodeSegments("").intern(), null);
                    }
                    int after = runState + 79;
                    runSeed = after % 128;
                    if (after % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }
                }

                // Decodes two chars at a time with CharTea.decryptBlock and the four static key
                // parts. The first decoded char is a length. For example, a value of 5 returns
                // decoded chars 1 to 5.
                private static String decodeSegments(String encoded) {
                    char[] chars = null;
                    int next = runState + 105;
                    runSeed = next % 128;
                    if (next % 2 == 0) {
                        int length = ((Object[]) null).length;
                        if (encoded != null) {
                            chars = encoded.toCharArray();
                        }
                    } else if (encoded != null) {
                        chars = encoded.toCharArray();
                    }
                    char[] decoded = new char[chars.length];
                    char[] block = new char[2];
                    for (int index = 0; index < chars.length; index += 2) {
                        int step = runState + 123;
                        runSeed = step % 128;
                        block[0] = chars[index];
                        block[1] = chars[index + 1];
                        CharTea.decryptBlock(block, keyPart0, keyPart1, keyPart2, keyPart3);
                        decoded[index] = block[0];
                        decoded[index + 1] = block[1];
                        int after = runState + 79;
                        runSeed = after % 128;
                    }
                    // The first decoded char holds the text length.
                    return new String(decoded, 1, decoded[0]);
                }
            });

            // The app listener receives the impression even when tracking skipped it as a repeat.
            if (listener != null) {
                listener.onLoggingImpression(ad);
            }
        }

        /**
         * Decides per ad whether the impression is tracked or reported as an error.
         */
        public abstract boolean isValidAd(Ad ad);

        /**
         * Lets the click runnable reach the enclosing tracker through the wrapper it captured.
         */
        final FacebookNativeAdTracker getTracker() {
            return FacebookNativeAdTracker.this;
        }
    }

    /**
     * Each output char is cipherData[offset + index] XOR (index times cipherKey) XOR mask,
     * narrowed to 16 bits. At index 0 the product is zero, so only the mask changes that char.
     * Callers reuse the same (length, offset) pairs for the same strings, such as the three
     * error-report arguments.
     */
    private static String decryptString(int length, int offset, char mask) {
        int next = jumpSeed + 99;
        jumpState = next % 128;
        char[] decoded = new char[length];
        int index = 0;
        int step = jumpSeed + 79;
        jumpState = step % 128;
        for (; index < length; index++) {
            decoded[index] = (char) (cipherData[offset + index] ^ index * cipherKey ^ mask);
        }
        String result = new String(decoded);
        int after = jumpSeed + 105;
        jumpState = after % 128;
        return result;
    }
}
