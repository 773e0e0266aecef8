package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class FacebookNativeAdHook extends FacebookNativeAdTracker {
    static int phase = 1;
    static int rotation;
    private static char[] charTable = {};
    private static char gridWidth = '\u0006';

    FacebookNativeAdHook(DralatecConnector agent) {
        super(agent);
        runOnMainThread(new WeakMapSwapper(this));
    }

    final Field findWeakMapField() {
        int next = phase + 63;
        rotation = next % 128;
        try {
            // get base field
            Field baseField = getAgent().getFirstFieldOfType(NativeAdBase.class, Object.class, false);
            if (baseField != null) {
                int step = rotation + 89;
                phase = step % 128;
                // get map field
                Field weakMapField;
                if (step % 2 == 0) {
                    weakMapField = getAgent().getFirstFieldOfType(baseField.getType(), WeakHashMap.class, 6, 0);
                } else {
                    weakMapField = getAgent().getFirstFieldOfType(baseField.getType(), WeakHashMap.class, 8, 0);
                }
                if (weakMapField != null) {
                    return weakMapField;
                }
            }

            // fallback
            NativeAd nativeAd = new NativeAd(getContext(), (String)null);
            ObjectField weakMapCandidate = getAgent().getObjectField(nativeAd, new ObjectFieldChecker() {
                @Override
                public final boolean check(ObjectField objectField) {
                    return objectField.getField().getType() != null && objectField.getValue() != null
                            && objectField.getValue() instanceof WeakHashMap;
                }
            }, new FieldGetter() {
                @Override
                public final Field[] get(Object object) {
                    return getAgent().getFields(object, true);
                }
            }, getIdentifiers(), 2);

            if (weakMapCandidate == null) return null;
            int after = rotation + 21;
            phase = after % 128;
            if (after % 2 != 0) {
                return weakMapCandidate.getField();
            }
            Field field = weakMapCandidate.getField();
            ((Object[])null).getClass();
            return field;
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString("", 29, (byte) 75).intern(), decryptString("", 25, (byte) 35).intern(),
                    decryptString("", 8, (byte) 27).intern(), e);
        }
        return null;
    }

    final boolean wrapListener(NativeAdBase nativeAdBase) {
        try {
            ObjectField objectField = getAgent().getObjectField(nativeAdBase, new ObjectFieldChecker() {
                @Override
                public final boolean check(ObjectField objectField) {
                    return objectField.getField().getType().equals(NativeAdListener.class);
                }
            }, new FieldGetter() {
                @Override
                public final Field[] get(Object object) {
                    return getAgent().getFields(object, true);
                }
            }, getIdentifiers(), 4);

            if (objectField != null) {
                objectField.getField().setAccessible(true);
                NativeAdListener listener = (NativeAdListener) objectField.getValue();
                if (!(listener instanceof ListenerWrapper)) {
                    ListenerWrapper listenerWrapper = new ListenerWrapper(listener);
                    objectField.setValue(listenerWrapper);
                    int next = phase + 67;
                    rotation = next % 128;
                    return true;
                }
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString("", 29, (byte) 75).intern(), decryptString("", 43, (byte) 109).intern(),
                    decryptString("", 8, (byte) 27).intern(), e);
        }
        int after = phase + 83;
        rotation = after % 128;
        return false;
    }

    // Decodes the given characters pairwise through charTable
    private static String decryptString(String source, int length, byte shift) {
        char[] input = source != null ? source.toCharArray() : null;
        char[] table = charTable;
        char width = gridWidth;
        char[] output = new char[length];
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = input[i];
                int next = i + 1;
                char second = input[next];
                if (first == second) {
                    int step = phase + 5;
                    rotation = step % 128;
                    if (step % 2 != 0) {
                        output[i] = (char) (first * shift);
                        output[i] = (char) (second >> shift);
                    } else {
                        output[i] = (char) (first - shift);
                        output[next] = (char) (second - shift);
                    }
                } else {
                    int column1 = IntMath.remainder(first, width);
                    int row1 = IntMath.divide(first, width);
                    int column2 = IntMath.remainder(second, width);
                    int row2 = IntMath.divide(second, width);
                    if (row1 == row2) {
                        int step = rotation + 123;
                        phase = step % 128;
                        int shiftedColumn1 = IntMath.wrapIndex(column1, width);
                        int shiftedColumn2 = IntMath.wrapIndex(column2, width);
                        output[i] = table[IntMath.multiplyAdd(shiftedColumn1, row1, width)];
                        output[next] = table[IntMath.multiplyAdd(shiftedColumn2, row2, width)];
                    } else if (column1 == column2) {
                        int shiftedRow1 = IntMath.wrapIndex(row1, width);
                        int shiftedRow2 = IntMath.wrapIndex(row2, width);
                        output[i] = table[IntMath.multiplyAdd(column1, shiftedRow1, width)];
                        output[next] = table[IntMath.multiplyAdd(column2, shiftedRow2, width)];
                    } else {
                        output[i] = table[IntMath.multiplyAdd(column1, row2, width)];
                        output[next] = table[IntMath.multiplyAdd(column2, row1, width)];
                    }
                }
            }
        }
        String result = new String(output);
        int after = phase + 25;
        rotation = after % 128;
        return result;
    }

    @Override
    public final void register() {
        int next = rotation + 39;
        phase = next % 128;
        if (next % 2 == 0) {
            ((Object[])null).getClass();
        }
    }

    @Override
    public final void destroy() {
        int next = rotation + 87;
        phase = next % 128;
        if (next % 2 != 0) {
            return;
        }
        ((Object[])null).getClass();
    }

    @Override
    public final void setupListeners() {
        int next = phase + 37;
        rotation = next % 128;
    }

    final class ListenerWrapper extends FacebookNativeAdTracker.AdListenerWrapper implements NativeAdListener {
        public ListenerWrapper(AdListener reference)
        {
            super(reference);
        }

        @Override
        public final void onMediaDownloaded(Ad ad) {
            if (listener != null) {
                ((NativeAdListener) listener).onMediaDownloaded(ad);
            }
        }

        @Override
        public final boolean isValidAd(Ad ad) {
            return ad instanceof NativeAdBase;
        }
    }
}
