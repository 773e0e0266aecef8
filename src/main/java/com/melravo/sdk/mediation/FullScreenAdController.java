/*
 * Drives one full-screen placement: loadAd checks the network, stamps a fresh request id on itself
 * and its MediatedAdProvider, logs an event, then posts the real work to a main-looper Handler.
 * The posted step does one of three things: it replays onLoaded for an ad already held, returns
 * while a load is in flight, or wraps the caller's listener so the ready and loading flags follow
 * the provider's callbacks before they are passed on. showAd consumes a ready ad and clears the
 * flag, so another loadAd is needed. The wrapper uses the listener held when the posted step runs,
 * so setListener must come before that.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$KeepMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class FullScreenAdController implements Proguard$KeepMethods {

    private Activity activity;
    private String placementName;
    private AdListener adListener;
    private MediatedAdProvider provider;
    private AdType adType;
    private String requestId;
    private boolean ipAllowed;
    private String loadedProviderName;
    /**
     * ready runs from a wrapper onLoaded until a show attempt or onNoLongerAvailable; loading runs
     * from the posted load step until onLoaded or onFailedToLoad.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    private AtomicBoolean loading = new AtomicBoolean(false);
    private Handler handler;

    /**
     * Construction never throws: a failure is logged and reported, and fields assigned before it
     * keep their values.
     */
    FullScreenAdController(Activity activity, String placementName, AdType adType) {
        try {
            this.activity = activity;
            this.placementName = placementName;
            this.adType = adType;
            provider = new MediatedAdProvider(activity, placementName, adType);
            handler = new Handler(Looper.getMainLooper());
        } catch (Throwable e) {
            Logger.error("error: ", e);
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Builds a flat key/value list: five fixed pairs tag every event with the current request id,
     * placement, ad type and ipAllowed, then the caller's params follow in order. Example:
     * sendEvent("SC") sends ten entries, and requestId is null if no loadAd has passed the network
     * check yet.
     */
    private void sendEvent(String type, String... params) {
        List event = new ArrayList<>(5);
        event.addAll(Arrays.asList("c", EventsSender.EventContext.PLACEMENT.getShortId(), "r", requestId, "pn", placementName, "at", adType.getShortId(), "ip", ipAllowed));
        event.addAll(Arrays.asList(params));
        EventsSender.getInstance().enqueue(new EventsSender.Event(type, event.toArray(new Object[0])));
    }

    public void destroy() {
        provider.destroy();
    }

    boolean isLoading() {
        return loading.get();
    }

    public boolean isReady() {
        return ready.get();
    }

    void loadAd(final boolean ipAllowed) {

        // Without a network the listener gets NETWORK_ERROR at once and no request id or event is
        // produced. A load already in flight keeps its flag, and ends through its own listener.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            if (adListener != null) {
                adListener.onFailedToLoad(AdError.NETWORK_ERROR);
            }
            return;
        }

        // A new id is made on every call that passes the network check, even when the posted step
        // then finds an ad ready or a load running.
        requestId = AdRetryDelayCalculator.generateRequestId();
        provider.setRequestId(requestId);

        // Stored before sendEvent so the LC event carries this call's value.
        this.ipAllowed = ipAllowed;
        sendEvent("LC");

        // The checks and the start of a load run later on the main looper, not on the caller's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An ad already loaded is reported again with the name the wrapper saved, and no
                // new load starts.
                if (ready.get()) {
                    if (adListener != null) {
                        adListener.onLoaded(loadedProviderName);
                    }
                    sendEvent("OL");
                    return;
                }
                if (loading.get()) {
                    return;
                }
                // Set before the provider is called, so a second posted step returns at the check
                // above.
                loading.set(true);

                // The map's values are read now, so this wrapper's events keep this call's request
                // id and ipAllowed even if loadAd runs again.
                AdListener listener = new DelegatingAdListenerWithEventSending(adListener, "FulScreenAd", placementName, new HashMap<String, Object>() {
                    {
                        put("c", EventsSender.EventContext.PLACEMENT.getShortId());
                        put("r", requestId);
                        put("pn", placementName);
                        put("at", adType.getShortId());
                        put("ip", ipAllowed);
                    }
                }) {

                    @Override
                    public void onFailedToLoad(AdError adError) {
                        // Both flags drop, so the next loadAd starts a fresh load.
                        loading.set(false);
                        ready.set(false);
                        super.onFailedToLoad(adError);
                    }

                    @Override
                    public void onLoaded(String providerName) {
                        loading.set(false);
                        ready.set(true);
                        loadedProviderName = providerName;
                        super.onLoaded(providerName);
                    }

                    @Override
                    public void onNoLongerAvailable() {
                        // Only readiness is withdrawn; the next loadAd starts a new load unless
                        // one is running.
                        ready.set(false);
                        super.onNoLongerAvailable();
                    }
                };
                // The wrapper replaces any earlier provider listener, so provider callbacks reach
                // the caller only through it.
                provider.setListener(listener);
                provider.load(activity);
            }
        });
    }

    public void setListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @UiThread
    public boolean showAd() {
        // Sent before the ready check, so attempts with no ad are also recorded.
        sendEvent("SC");
        if (!ready.get()) {
            Logger.info("Not loaded, not showing");
            return false;
        }
        try {
            boolean result = provider.showAd(activity);
            // Cleared even when showAd returns false; if showAd throws, ready stays true.
            ready.set(false);
            return result;
        } catch (Throwable t) {
            Logger.error("error: ", t);
            ErrorReporter.getInstance().report(t);
            return false;
        }
    }
}
