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
        int xR = FacebookNativeAdHook.phase + 39;
        FacebookNativeAdHook.rotation = xR % 128;
        owner.wrapListener(base);
        int xR2 = FacebookNativeAdHook.phase + 53;
        FacebookNativeAdHook.rotation = xR2 % 128;
        if (xR2 % 2 != 0) {
            int xor = 34 / 0;
        }
    }
}
