/*
 * Holds a key from a TrackingViewsMap only weakly, so a key collected before this task runs is
 * skipped. Otherwise it reaches the injector through the map's hookRunnable, resolves the NativeAd
 * for the key and hands it on for listener wrapping.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;

/**
 * Resolves the NativeAd behind a key of the tracked views map and injects its listener wrapper.
 */
final class NativeAdLookupRunnable extends SafeRunnable {

    private TrackingViewsMap outer;
    private WeakReference reference;

    NativeAdLookupRunnable(TrackingViewsMap map, WeakReference weakReference) {
        outer = map;
        reference = weakReference;
    }

    @Override
    public final void safeRun() {
        if (reference != null) {
            Object lastKey = reference.get();
            // A key cleared between posting and running ends the task without any lookup.
            if (lastKey != null) {

                NativeAd nativeAd = NativeAdListenerInjector.findNativeAd(outer.hookRunnable.owner, lastKey);

                if (nativeAd != null) {
                    NativeAdListenerInjector.injectListener(outer.hookRunnable.owner, nativeAd);
                }
            }
        }
    }

}
