/*
 * Resolves and loads a waterfall of ad sources for one placement. load drops any previous
 * waterfall, builds targeting params and, unless a load is already claimed or the network is down,
 * runs ProviderLoadTask on a single-thread executor. The task fetches mediation instructions and
 * builds a WaterfallAdProvider in the background, gated by a backoff that all instances share. On
 * the main thread it then wires a listener that clears the loading flag and keeps the provider
 * once it loads, or it reports INTERNAL_ERROR when no provider came back. showAd delegates only
 * when a waterfall is held and no load is running.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$KeepMethods;
import com.melravo.sdk.common.RetryBackoff;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

class MediatedAdProvider implements AdNetworkAdapter, Proguard$KeepMethods {

    /**
     * Static, so backoff state is shared by every placement and ad type.
     */
    private static RetryBackoff backOff = new RetryBackoff(5, 1800);
    private final AdType adType;
    private String placementName;
    /**
     * One thread per instance, so this instance's tasks run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private AtomicBoolean loading = new AtomicBoolean();
    /**
     * Set only when a waterfall reports onLoaded, and cleared by load.
     */
    private WaterfallAdProvider waterfallProvider;

    private Activity activity;
    /**
     * In the task this loader is used only to clear the cache after a syntax error; fetching uses
     * a loader created inside the task.
     */
    private MediationInstructionsLoader instructionsLoader;
    private AdListener listener;
    private String requestId;
    private String loadedProviderName;

    MediatedAdProvider(Activity activity, String placementName, AdType adType) {
        this.activity = activity;
        this.placementName = placementName;
        this.adType = adType;
        this.instructionsLoader = new MediationInstructionsLoader(activity);
    }

    class ProviderLoadTask extends AsyncTask<Object, Void, WaterfallAdProvider> {

        @Override
        protected WaterfallAdProvider doInBackground(Object... ob) {
            MediationParams.TargetingParams targetingParams = (MediationParams.TargetingParams) ob[0];
            final AdType type = (AdType) ob[1];
            String requestId = (String) ob[2];
            try {
                // While backing off no request is made, and the null result becomes INTERNAL_ERROR
                // in onPostExecute.
                if (!backOff.isAllowed()) {
                    return null;
                }

                MediationInstructions instructions = new MediationInstructionsLoader(activity).fetchInstructions();
                AppMediationSettings appMediationSettings = instructions.getMediationSettings();
                return new WaterfallProviderBuilder(activity, instructions).createProvider(activity, placementName, targetingParams, type, appMediationSettings, requestId);
            } catch (Throwable e) {
                Logger.error(placementName + " error downloading or parsing mediation instructions: ", e);
                // Only instruction parse failures touch the backoff: a bad file resets it, while a
                // syntax error clears cached instructions, reports the error and backs off. Other
                // failures leave the backoff as it is.
                if (e instanceof InstructionsParseException) {
                    boolean serverError = ((InstructionsParseException) e).isBadFile();
                    if (serverError) {
                        Logger.error("bad file received, not enabling backoff.");
                        backOff.reset();
                    }else {
                        Logger.error("mediation-instructions received, but contain syntax error");
                        instructionsLoader.clearCache();
                        ErrorReporter.getInstance().putExtra("instructions", null);
                        ErrorReporter.getInstance().report(e);
                        backOff.backOff();
                    }
                }
                return null;
            }

        }

        @Override
        protected void onPostExecute(final WaterfallAdProvider provider) {
            if (provider != null) {
                AdListener providerListener = new DelegatingAdListener(listener, "MediatedProvider", placementName) {
                    @Override
                    public void onFailedToLoad(AdError adError) {
                        loading.set(false);
                        super.onFailedToLoad(adError);
                    }

                    @Override
                    public void onLoaded(String providerName) {
                        loading.set(false);
                        // A waterfall that fails to load is never stored, so showAd keeps refusing
                        // after a failure.
                        waterfallProvider = provider;
                        loadedProviderName = providerName;
                        super.onLoaded(providerName);
                    }
                };

                // Reset as soon as a provider is built, before any of its sources load.
                backOff.reset();
                provider.setListener(providerListener);
                provider.load(activity);
            } else {
                loading.set(false);
                Logger.error(placementName + " download and parsing instructions failed, notifying listener");
                // loading is released before the listener hears of the failure, so a retry made
                // from that callback is accepted.
                onFailedToResolveProvider();

            }
        }
    }

    private void loadInBackground(MediationParams.TargetingParams targetingParams, final AdType adType) {
        // getAndSet claims the flag atomically; a second call while a load holds the claim returns
        // without any listener callback.
        if (loading.getAndSet(true)) {
            Logger.info("called but already loading, ignoring. placementName: " + placementName);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            // The claim is given back and the listener told, so a later load can start.
            loading.set(false);
            if (listener != null) {
                listener.onFailedToLoad(AdError.NETWORK_ERROR);
            }
            return;
        }

        // requestId is read now, so a later setRequestId doesn't affect this task.
        new ProviderLoadTask().executeOnExecutor(executor, targetingParams, adType, requestId);
    }

    private void logNotShowDebugMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Not showing ad: ");
        if (waterfallProvider == null) {
            sb.append("provider is null.");
        } else {
            sb.append("provider is loading? " + loading.get());
        }
        Logger.error(sb.toString());
    }

    private void onFailedToResolveProvider() {
        if (listener != null) {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        }

    }

    public void destroy() {
        WaterfallAdProvider provider = waterfallProvider;
        if (provider != null) {
            provider.destroy();
        }
    }

    AdNetworkAdapter getAdProvider() {
        return waterfallProvider;
    }

    public AdType getAdType() {
        return adType;
    }

    String getLoadedProviderName() {
        return loadedProviderName;
    }

    @Override
    public void load(Context context) {
        // The old waterfall is destroyed first, so showAd returns false until the new one loads.
        if (waterfallProvider != null) {
            waterfallProvider.destroy();
            waterfallProvider = null;
        }

        MediationParams.TargetingParams targetingParams = MediationParams.createDefaultParams(context);
        loadInBackground(targetingParams, adType);
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public boolean showAd(Context context) {
        // Both checks matter: during a reload the old waterfall is already gone, and a failed load
        // leaves it null.
        if (loading.get() || waterfallProvider == null) {
            logNotShowDebugMessage();
            return false;
        }

        return waterfallProvider.showAd(context);
    }
}
