package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class WeakMapSwapper extends SafeRunnable {
    private static int rotation;
    private static char[] charTable = {};
    private static long multiplier = 316342446392799900L;
    private static int phase = 1;
    final FacebookNativeAdHook hook;

    WeakMapSwapper(FacebookNativeAdHook hook) {
        this.hook = hook;
    }

    @Override
    public final void safeRun() {
        int xR = rotation + 91;
        phase = xR % 128;
        try {
            int lookupR = FacebookNativeAdHook.phase + 111;
            FacebookNativeAdHook.rotation = lookupR % 128;
            Field weakMapField = hook.findWeakMapField();
            if (lookupR % 2 != 0) {
                ((Object[])null).getClass();
            }
            if (weakMapField != null) {
                weakMapField.setAccessible(true);
                WeakHashMap currentMap = (WeakHashMap) weakMapField.get(null);
                WeakMapWrapper newCastedMap = new WeakMapWrapper(this, currentMap);
                weakMapField.set(null, newCastedMap);
            }
        } catch (Exception e) {
            hook.getAgent().sendErrorForIntegration(decryptString('\u2c29', 0, 29).intern(), decryptString('\u8789', 29, 27).intern(),
                    decryptString('\0', 56, 8).intern(), e);
            return;
        }
        int xR2 = rotation + 51;
        phase = xR2 % 128;
    }

    private static String decryptString(char xorKey, int xorIndex, int length) {
        char[] src = new char[length];
        int xR = rotation + 121;
        phase = xR % 128;
        int i2 = 0;
        while ((i2 < length ? (char)1 : (char)0) == 1) {
            int xR2 = phase + 15;
            rotation = xR2 % 128;
            int key_array_index = xorIndex + i2;
            char array_mask_val = charTable[key_array_index];
            long pos_mask_val = i2 * multiplier;
            src[i2] = (char) (array_mask_val ^ pos_mask_val ^ xorKey);
            i2++;
        }
        String inc = new String(src);
        return inc;
    }
}
