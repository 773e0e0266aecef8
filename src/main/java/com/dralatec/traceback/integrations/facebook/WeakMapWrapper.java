/*
 * A WeakHashMap stands in for a static SDK map and copies its existing entries. Each put then
 * posts a main-thread task that resolves the NativeAdBase behind the new key, holding that key
 * only weakly.
 */
package com.dralatec.traceback.integrations.facebook;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Takes the place of the SDK's static map found by {@link FacebookNativeAdHook}, keeping its
 * entries, so that the NativeAdBase behind each newly put key gets its listener wrapped.
 */
final class WeakMapWrapper extends WeakHashMap<Object, Object> {

    final WeakMapSwapper swapper;

    WeakMapWrapper(WeakMapSwapper swapper, Map<?, ?> original) {
        // Must be set before putAll, because WeakHashMap.putAll calls the overridden put, which
        // reads swapper.
        this.swapper = swapper;
        if (original != null) {
            putAll(original);
        }
    }

    @Override
    public Object put(Object key, Object value) {
        // A key put twice posts a second lookup, and the replaced value is still returned to the
        // caller.
        Object previous = super.put(key, value);
        // Posted, as the SDK is still setting the ad up when it puts the key
        swapper.hook.postOnMainThread(new ResolveTask(this, new WeakReference<>(key)));
        return previous;
    }
}
