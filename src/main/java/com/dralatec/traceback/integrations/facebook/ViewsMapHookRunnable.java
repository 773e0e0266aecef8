/*
 * Runs on the main thread from the NativeAdListenerInjector constructor and swaps the library's
 * static WeakHashMap for a TrackingViewsMap built from this runnable and the original map. Any
 * exception along the way goes to the agent's integration error report.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * Replaces the static WeakHashMap found by {@link NativeAdListenerInjector#findWeakMapField()}
 * with a {@link TrackingViewsMap} that is given the original map.
 */
final class ViewsMapHookRunnable extends SafeRunnable {

    private static short[] shortData;
    private static byte[] data = {};
    private static int charBase = -203377177;
    private static int lengthBase = 124;
    private static int indexBase = -1061524069;

    /**
     * TrackingViewsMap reaches the injector through this field, as NativeAdLookupRunnable does
     * with hookRunnable.owner.
     */
    final NativeAdListenerInjector owner;

    ViewsMapHookRunnable(NativeAdListenerInjector owner) {
        this.owner = owner;
    }

    @Override
    public final void safeRun() {
        try {
            Field weakMapField = owner.findWeakMapField();

            if (weakMapField != null) {
                weakMapField.setAccessible(true);

                // Because the field is static, null is passed as the instance to both get and set,
                // and the original map is passed into the replacement.
                WeakHashMap allViewsInner = (WeakHashMap) weakMapField.get(null);
                weakMapField.set(null, new TrackingViewsMap(this, allViewsInner));
            }
        } catch (Exception e) {
            owner.getAgent()
                    .sendErrorForIntegration(decode((byte) 0, 1061524069, 203377260, (short) 111, -92).intern(),
                    decode((byte) 0, 1061524100, 203377246, (short) -46, -97).intern(),
                    decode((byte) 0, 1061524126, 203377247, (short) -123, -116).intern(), e);
        }
    }

    // Decodes an obfuscated string literal from data (or shortData when data is missing).
    private static String decode(byte mask, int index, int seed, short delta, int lengthOffset) {
        StringBuilder builder = new StringBuilder();
        int length = lengthOffset + lengthBase;
        // A length of -1 after adding lengthBase means the real length is read from the table. For
        // example, a lengthOffset of -125 gives -1, and position then skips one extra slot.
        boolean lengthStored = length == -1;
        if (lengthStored) {
            if (data == null) {
                length = (short) (shortData[indexBase + index] + lengthBase);
            } else {
                length = (byte) (data[indexBase + index] + lengthBase);
            }
        }
        if (length > 0) {
            // The table is walked backwards from the end of the span. The first character is seed
            // plus charBase, and each later one adds the table entry plus delta, xored with mask.
            int position = index + length - 2 + indexBase + (lengthStored ? 1 : 0);
            char c = (char) (seed + charBase);
            builder.append(c);
            for (int i = 1; i < length; i++) {
                if (data == null) {
                    c += (short) (shortData[position] + delta) ^ mask;
                } else {
                    c += (byte) (data[position] + delta) ^ mask;
                }
                position--;
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
