/*
 * A WeakHashMap stands in for the SDK's static views map and copies its existing entries. Every
 * put then schedules a main-thread task that resolves the native ad for the newly tracked key.
 * Keys are held weakly both here and in the posted task.
 */
package com.dralatec.traceback.integrations.facebook;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Takes the place of the SDK's static views map, keeping its entries, so that the native ad
 * behind each newly tracked key gets its listener wrapped.
 */
final class TrackingViewsMap extends WeakHashMap<Object, Object> {

    final ViewsMapHookRunnable hookRunnable;

    TrackingViewsMap(ViewsMapHookRunnable runnable, Map<?, ?> original) {
        // Must be set before putAll, because WeakHashMap.putAll goes through put, so copied
        // entries post lookups too.
        hookRunnable = runnable;
        if (original != null) {
            putAll(original);
        }
    }

    @Override
    public Object put(Object key, Object value) {
        // A repeated key still posts a fresh lookup, and the previous value is returned as Map.put
        // requires.
        Object previous = super.put(key, value);
        // Posted, as the SDK is still setting the ad up when it puts the key
        hookRunnable.owner.postOnMainThread(new NativeAdLookupRunnable(this, new WeakReference<>(key)));
        return previous;
    }
}
