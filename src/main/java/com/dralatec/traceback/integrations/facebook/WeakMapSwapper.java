/*
 * Main-thread task, queued by the FacebookNativeAdHook constructor, that replaces the static
 * WeakHashMap field the hook finds with a WeakMapWrapper built around the map it held. A
 * reflection failure is sent to the agent as an integration error, and the swap is skipped.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class WeakMapSwapper extends SafeRunnable {
    private static int rotation;
    private static char[] charTable = {};
    private static long multiplier = 316342446392799900L;
    private static int phase = 1;
    /**
     * ResolveTask reaches this through the wrapper to get the agent and to wrap listeners.
     */
    final FacebookNativeAdHook hook;

    WeakMapSwapper(FacebookNativeAdHook hook) {
        this.hook = hook;
    }

    @Override
    public final void safeRun() {
        int next = rotation + 91;
        phase = next % 128;
        try {
            int step = FacebookNativeAdHook.phase + 111;
            FacebookNativeAdHook.rotation = step % 128;
            Field weakMapField = hook.findWeakMapField();
            if (step % 2 != 0) {
                ((Object[])null).getClass();
            }
            if (weakMapField != null) {
                weakMapField.setAccessible(true);
                // The null receiver in get and set works only for a static field; the current map
                // is handed to the wrapper.
                WeakHashMap currentMap = (WeakHashMap) weakMapField.get(null);
                weakMapField.set(null, new WeakMapWrapper(this, currentMap));
            }
        } catch (Exception e) {
            hook.getAgent().sendErrorForIntegration(decryptString('\u2c29', 0, 29).intern(), decryptString('\u8789', 29, 27).intern(),
                    decryptString('\0', 56, 8).intern(), e);
            return;
        }
        int after = rotation + 51;
        phase = after % 128;
    }

    /**
     * Builds a string of length characters, each taken from charTable at xorIndex plus its
     * position, then XORed with the position times multiplier and with xorKey, keeping the low 16
     * bits.
     */
    private static String decryptString(char xorKey, int xorIndex, int length) {
        char[] src = new char[length];
        int next = rotation + 121;
        phase = next % 128;
        int i = 0;
        while (i < length) {
            int step = phase + 15;
            rotation = step % 128;
            src[i] = (char) (charTable[xorIndex + i] ^ i * multiplier ^ xorKey);
            i++;
        }
        return new String(src);
    }
}
