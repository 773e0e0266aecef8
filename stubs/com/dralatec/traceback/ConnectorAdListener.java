// Stand-in for the traceback agent's ConnectorAdListener: the base of a connector's integrations.
package com.dralatec.traceback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class ConnectorAdListener {
    public static final String EVENT_AD_DISPLAYED = "ad_displayed";
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_BROWSER_DISPLAYED = "browser_displayed";
    public static final String EVENT_BROWSER_CLOSED = "browser_closed";
    public static final String EVENT_IMP_EXTRA = "imp_extra";
    public static final String EVENT_VIDEO_STARTED = "video_started";
    public static final String EVENT_VIDEO_COMPLETED = "video_completed";
    public static final String EVENT_VIDEO_SKIPPED = "video_skipped";
    public static final String EVENT_INTG_AD_DISPLAYED = "intg_ad_displayed";
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "intg_ad_displayed_extra";
    public static final String EVENT_INTG_AD_CLICKED = "intg_ad_clicked";
    public static final String EVENT_INTG_AD_CLOSED = "intg_ad_closed";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    public static final String EVENT_KEY_CLICK_SOURCE = "click_source";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_IMP_EXTRA_SOURCE = "imp_extra_source";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";

    private final DralatecConnector connector;
    final Map<String, LocalEvent> events = new HashMap<>();

    protected ConnectorAdListener(DralatecConnector connector) {
        this.connector = connector;
    }

    public abstract void register();

    public abstract void destroy();

    public abstract void setupListeners();

    public void registerForEvent(String event, LocalEvent handler) {
        events.put(event, handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(int index, Object... params) {
        return params != null && index < params.length ? (T) params[index] : null;
    }

    public void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postOnMainThread(runnable);
        }
    }

    // The stand-in has no back end: an event is only logged.
    public void sendEvent(String event, JSONObject json) {
        LogUtils.LogDebug(event, String.valueOf(json));
    }

    public IAgent getAgent() {
        return connector.getAgent();
    }

    public DralatecConnector getConnector() {
        return connector;
    }

    public Context getContext() {
        return connector.getContext();
    }

    public String getWebViewJs() {
        return connector.webViewJs;
    }

    // The stand-in watches no views or activities, so these only accept the request.
    public void setupViewListeners(JSONObject params) {
    }

    public void removeViewListeners(JSONObject params) {
    }

    public void setupActivityListener(JSONObject params) {
    }

    public void removeActivityListener(JSONObject params) {
    }

    public void onCallbackReceived(CallbackSafeRunnable callback) {
        callback.run();
    }

    // The stand-in runs every callback as it comes, whatever the flag.
    public void onCallbackReceived(CallbackSafeRunnable callback, boolean flag) {
        callback.run();
    }

    // Class-name prefixes whose objects a field search does not descend into.
    public List<String> getFieldSearchExclusions() {
        return Arrays.asList("java.", "android.");
    }

    // The first String field whose name mentions a placement.
    public String extractPlacementId(Object ad) {
        for (Field field : getAgent().getFields(ad, true)) {
            if (field.getType() == String.class && field.getName().toLowerCase().contains("placement")) {
                try {
                    return (String) field.get(ad);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
