/*
 * Main-thread task that runs the hook's listener wrapping for one native ad, using the hook and ad
 * given to its constructor.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.SafeRunnable;

final class ListenerWrapTask extends SafeRunnable {
    private FacebookNativeAdHook owner;
    private NativeAdBase base;

    ListenerWrapTask(FacebookNativeAdHook owner, NativeAdBase base) {
        this.owner = owner;
        this.base = base;
    }

    @Override
    public final void safeRun() {
        int next = FacebookNativeAdHook.phase + 39;
        FacebookNativeAdHook.rotation = next % 128;
        // The boolean result is ignored; a listener that is already wrapped is left as it is.
        owner.wrapListener(base);
        int after = FacebookNativeAdHook.phase + 53;
        FacebookNativeAdHook.rotation = after % 128;
        if (after % 2 != 0) {
            int trap = 34 / 0;
        }
    }
}
