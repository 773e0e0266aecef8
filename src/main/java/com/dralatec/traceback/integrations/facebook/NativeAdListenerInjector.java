package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * Tracks Facebook NativeAds by injecting a wrapper for {@code AdListener} into the native ads
 * that are found through a static {@code WeakHashMap} of the Facebook library.
 */
final class NativeAdListenerInjector extends FacebookNativeAdTracker {

    private static char[] encodedChars = {};

    private static Field listenerField;

    NativeAdListenerInjector(FacebookConnector connector) {
        super(connector);

        runOnMainThread(new ViewsMapHookRunnable(this));
    }

    /**
     * Find the static WeakHashMap field, either on NativeAd itself or on the type of a field of NativeAd.
     * Uses the agent's field finder
     */
    final Field findWeakMapField() {
        Field field = null;

        try {
            // The WeakHashMap we're looking for is static
            field = getAgent().getFirstFieldOfType(NativeAd.class, WeakHashMap.class, 8, 0);
            if (field == null) {
                // Otherwise look inside the type of a field held by NativeAd
                Field out = getAgent().getFirstFieldOfType(NativeAd.class, Object.class, false);
                if (out != null) {
                    field = getAgent().getFirstFieldOfType(out.getType(), WeakHashMap.class, 8, 0);
                }
            }

            return field;

        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode(new int[]{}, "", false).intern(),
                    decode(new int[]{}, "", false).intern(), decode(new int[]{}, "", false).intern(), e);
        }

        return null;
    }

    /**
     * Finds the field of a NativeAd that holds its {@link AdListener} and caches it.
     * @param nativeAd A Facebook NativeAd instance
     * @return A instance of {@link java.lang.reflect.Field}
     */
    final Field findListenerField(NativeAd nativeAd) {

        if (listenerField == null) {
            if ((listenerField = getAgent().getFirstFieldOfType(nativeAd, AdListener.class)) != null) {
                listenerField.setAccessible(true);
            }
        }

        return listenerField;
    }

    /**
     * Wrap the {@link AdListener} via the {@link java.lang.reflect.Field}.
     * @param nativeAd A {@link NativeAd} holding the AdListener
     * @param field A {@link Field} that reflects the AdListener
     * @return false if the listener could not be wrapped
     */
    final boolean wrapListener(NativeAd nativeAd, Field field) {
        try {
            AdListener original = (AdListener)field.get(nativeAd);
            if (!(original instanceof WrappedListener)) {
                field.set(nativeAd, new WrappedListener(original));
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode(new int[]{}, "", false).intern(),
                    decode(new int[]{}, "", true).intern(), decode(new int[]{}, "", false).intern(), e);
            return false;
        }
        return true;
    }

    /**
     * Finds AdListener using ObjectFieldTraverses
     *
     * @param nativeAd A {@link NativeAd}
     * @return The listener was found and wrapped or not
     */
    private boolean wrapViaObjectField(NativeAd nativeAd) {

        try {
            ObjectField objectField = getAgent().getObjectField(nativeAd,
                    new ObjectFieldChecker() {
                        @Override
                        public final boolean check(ObjectField objectField) {
                            return objectField.getField().getType().equals(AdListener.class);
                        }
                    }, new FieldGetter() {
                        @Override
                        public final Field[] get(Object object) {
                            return getAgent().getFields(object, true);
                        }
                    }, getIdentifiers(),3);
            if (objectField != null) {
                objectField.getField().setAccessible(true);
                AdListener original = (AdListener)objectField.getValue();
                if (!(original instanceof WrappedListener)) {
                    objectField.setValue(new WrappedListener(original));
                    return true;
                }
            }

        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode(new int[]{}, "", false).intern(),
                    decode(new int[]{}, "", false).intern(), decode(new int[]{}, "", false).intern(), e);
        }

        return false;
    }

    /**
     * Returns the key itself if it is a NativeAd, otherwise the NativeAd held by one of its fields.
     */
    static NativeAd findNativeAd(NativeAdListenerInjector injector, Object key) {
        if (key instanceof NativeAd) {
            return (NativeAd) key;
        }
        ObjectField objectField = injector.getAgent().getObjectField(key, new NativeAdChecker(injector),
                new NativeAdGetter(injector), getIdentifiers(), 2);
        if (objectField != null) {
            return (NativeAd) objectField.getValue();
        }
        return null;
    }

    /**
     * Wraps the listener of the ad and, if that worked, posts a second pass on the main thread.
     */
    static void injectListener(NativeAdListenerInjector injector, NativeAd nativeAd) {
        boolean added = false;

        Field listener = injector.findListenerField(nativeAd);
        if (listener == null) {
            added = injector.wrapViaObjectField(nativeAd);
        } else {
            if (injector.wrapListener(nativeAd, listener)) {
                added = true;
            }
        }

        if (added) {
            injector.postOnMainThread(new ReportFetchRunnable(injector, nativeAd));
        }
    }

    static boolean rewrapListener(NativeAdListenerInjector injector, NativeAd nativeAd) {
        Field listener = injector.findListenerField(nativeAd);
        if (listener != null) {
            return injector.wrapListener(nativeAd, listener);
        }
        return injector.wrapViaObjectField(nativeAd);
    }

    // Decodes an obfuscated string literal from encodedChars.
    private static String decode(int[] spec, String mask, boolean reverse) {
        try {
            byte[] maskBytes = null;
            if (mask != null) {
                maskBytes = mask.getBytes("");
            }
            int offset = spec[0];
            int length = spec[1];
            int shift = spec[2];
            int rotation = spec[3];
            char[] chars = new char[length];
            System.arraycopy(encodedChars, offset, chars, 0, length);
            if (maskBytes != null) {
                char[] unmasked = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (maskBytes[i] == 1) {
                        unmasked[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        unmasked[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = unmasked[i];
                }
                chars = unmasked;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int rest = length - rotation;
                System.arraycopy(copy, 0, chars, rest, rotation);
                System.arraycopy(copy, rotation, chars, 0, rest);
            }
            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= spec[2];
                }
            }
            return new String(chars);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final void register() {
    }

    @Override
    public final void setupListeners() {
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class WrappedListener extends AdListenerWrapper {

        WrappedListener(AdListener another) {
            super(another);
        }

        @Override
        public final boolean isValidAd(Ad ad) {
            return ad instanceof NativeAd;
        }
    }
}
