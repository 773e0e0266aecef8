/*
 * Wraps one AdNetworkAdapter so that several holders, each keyed by a holder id, share a single
 * loaded ad. The adapter's callbacks move a state machine from NOT_LOADED through LOADING,
 * LOAD_FAILED, LOADED and SHOWING. Each event goes only to holders whose interest set contains it,
 * and those holders then switch to the interest set for the next phase. load answers a holder at
 * once from the current state when it can, while show requires LOADED and gives display events
 * only to the showing holder. When the last holder is removed, the provider drops itself from
 * SharedAdProviderCache.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.TimeUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class shares an instance of an ad provider between multiple clients.
 * If several placements fit a single ad, this class can send the same
 * ad instance to multiple clients.
 */
class SharedAdProvider {

    /**
     * These sets are shared by all holders through setInterests, so they must never be modified.
     */
    private static EnumSet<NotificationType> loadInterest = EnumSet.of(NotificationType.LOADED, NotificationType.FAILED_TO_LOAD);
    private static EnumSet<NotificationType> availableInterest = EnumSet.of(NotificationType.NO_LONGER_AVAILABLE);
    /**
     * NONE is never passed to notifyHolders, so an idle holder receives no events.
     */
    private static EnumSet<NotificationType> idleInterest = EnumSet.of(NotificationType.NONE);
    /**
     * NO_LONGER_AVAILABLE is included so the showing holder also learns when the shown ad is gone.
     */
    private static EnumSet<NotificationType> showInterest = EnumSet.of(
            NotificationType.ON_OPENED,
            NotificationType.ON_IMPRESSION,
            NotificationType.ON_CLOSED,
            NotificationType.ON_INTERSTITIAL_CLICKED,
            NotificationType.ON_REWARDED_VIDEO_COMPLETE,
            NotificationType.NO_LONGER_AVAILABLE);

    private AdNetworkAdapter adProvider;
    private final AppMediationSettings settings;
    private AdUnitInfo adUnitInfo;
    private String loadedAdId;
    private State state = State.NOT_LOADED;
    /**
     * Set on each failure and compared with the retry delay in load.
     */
    private long loadFailedTime = 0;
    private AdError lastError = AdError.UNKNOWN;
    private Map<String, Holder> holders = new HashMap<>();
    private Reward reward;

    SharedAdProvider(final AppMediationSettings settings, final AdUnitInfo unitInfo, final AdNetworkAdapter adProvider) {
        this.settings = settings;
        this.adUnitInfo = unitInfo;
        this.adProvider = adProvider;

        adProvider.setListener(new AdListener() {

            @Override
            public void onClosed() {
                notifyHolders(NotificationType.ON_CLOSED);
            }

            @Override
            public void onFailedToLoad(AdError error) {
                // Holders waiting on the load get the error and then go idle until they call load
                // again.
                state = State.LOAD_FAILED;
                lastError = error;
                loadFailedTime = System.currentTimeMillis();

                List<Holder> notifiedHolders = notifyHolders(NotificationType.FAILED_TO_LOAD);
                updateHolderInterests(notifiedHolders, idleInterest);
            }

            @Override
            public void onImpression() {
                notifyHolders(NotificationType.ON_IMPRESSION);
            }

            @Override
            public void onInterstitialClicked() {
                notifyHolders(NotificationType.ON_INTERSTITIAL_CLICKED);
            }

            @Override
            public void onLoaded(String adId) {
                SharedAdProvider.this.loadedAdId = adId;
                state = State.LOADED;
                List<Holder> notifiedHolders = notifyHolders(NotificationType.LOADED);
                // Holders that were waiting now watch only for the ad becoming unavailable, not
                // for display events.
                updateHolderInterests(notifiedHolders, availableInterest);
            }

            @Override
            public void onNoLongerAvailable() {
                // Clears the loaded state so the next load call fetches a new ad.
                state = State.NOT_LOADED;
                List<Holder> notifiedHolders = notifyHolders(NotificationType.NO_LONGER_AVAILABLE);
                updateHolderInterests(notifiedHolders, idleInterest);
            }

            @Override
            public void onOpened() {
                notifyHolders(NotificationType.ON_OPENED);
            }

            @Override
            public void onRewardedVideoCompleted(Reward reward) {
                // Stored before notifying, because notifyHolders passes this field to each
                // listener.
                SharedAdProvider.this.reward = reward;
                notifyHolders(NotificationType.ON_REWARDED_VIDEO_COMPLETE);
            }

        });
    }

    @UiThread
    boolean show(Context context, String holderId) {
        // Every state except LOADED refuses, including SHOWING, so an ad already on screen is not
        // shown again.
        if (state != State.LOADED) {
            return false;
        }

        Holder holder = holders.get(holderId);
        if (holder == null) {
            ErrorReporter.getInstance().reportException(new IllegalStateException("could not find holder for holderId: " + holderId));
            return false;
        }
        // Only this holder gets display events, while the other holders keep availableInterest.
        holder.setInterests(showInterest);
        this.state = State.SHOWING;
        return adProvider.showAd(context);
    }

    void addHolder(String holderId, AdListener listener) {
        Holder holder = new Holder(holderId, listener);
        holders.put(holderId, holder);
    }

    void removeHolder(String holderId) {
        Holder removedHolder = holders.remove(holderId);
        if (removedHolder != null) {
            // The provider leaves the cache only when a holder was actually removed and it was the
            // last one.
            if (holders.size() == 0) {
                SharedAdProviderCache.removeProvider(this);
            }
        }
    }

    String getAdapterName() {
        return adProvider.getClass().getSimpleName();
    }

    AdUnitInfo getAdUnitInfo() {
        return adUnitInfo;
    }

    @UiThread
    void load(Context context, String holderId) {
        Holder holder = holders.get(holderId);
        if (holder == null) {
            ErrorReporter.getInstance().reportException(new IllegalStateException("could not find holder for holderId: " + holderId));
            return;
        }
        // Interest is set first so that this holder is among those notified when a load in
        // progress finishes.
        holder.setInterests(loadInterest);

        if (state == State.LOADING) {
            // Another holder's load is already running, so this holder waits for that result.
            return;
        }
        if (state == State.SHOWING) {
            // An ad on screen cannot be handed to another holder, so the request fails at once.
            holder.getListener().onFailedToLoad(AdError.INTERNAL_ERROR);
            holder.setInterests(idleInterest);

            return;
        }
        if (state == State.LOADED) {
            holder.getListener().onLoaded(loadedAdId);
            holder.setInterests(availableInterest);
            return;
        }
        int retryDelaySeconds = AdRetryDelayCalculator.getRetryDelaySeconds(lastError, settings);
        // Example: with a retry delay of 30 seconds and a failure 10 seconds ago, 10000 < 30000,
        // so the last error is replayed without calling the adapter. After 30 seconds a real load
        // starts.
        if (this.state == State.LOAD_FAILED &&  TimeUtil.elapsedSince(loadFailedTime) < (retryDelaySeconds * 1000)) {
            holder.getListener().onFailedToLoad(lastError);
            holder.setInterests(idleInterest);
        }
        else
        {
            state = State.LOADING;
            adProvider.load(context);
        }
    }

    private List<Holder> notifyHolders(NotificationType type) {
        List<Holder> notifiedHolders = new ArrayList<>();
        // Copied because listener callbacks may add or remove holders during the loop.
        List<Holder> loopHolders = new ArrayList<>(holders.values()); // Copy to avoid concurrentModificationException
        for (Holder holder : loopHolders) {
            if (holder.isInterestedIn(type)) {
                notifiedHolders.add(holder);
                AdListener listener = holder.getListener();
                switch (type) {
                    case LOADED:
                        listener.onLoaded(loadedAdId);
                        break;
                    case FAILED_TO_LOAD:
                        listener.onFailedToLoad(lastError);
                        break;
                    case NO_LONGER_AVAILABLE:
                        listener.onNoLongerAvailable();
                        break;
                    case ON_CLOSED:
                        listener.onClosed();
                        break;
                    case ON_OPENED:
                        listener.onOpened();
                        break;
                    case ON_IMPRESSION:
                        listener.onImpression();
                        break;
                    case ON_INTERSTITIAL_CLICKED:
                        listener.onInterstitialClicked();
                        break;
                    case ON_REWARDED_VIDEO_COMPLETE:
                        listener.onRewardedVideoCompleted(reward);
                        break;
                    default:
                        break;
                }
            }
        }

        // Returned so callers can move exactly the notified holders to their next interest set.
        return notifiedHolders;
    }

    private void updateHolderInterests(List<Holder> holders, EnumSet<NotificationType> interests) {
        for (Holder holder: holders) {
            holder.setInterests(interests);
        }
    }

    /**
     * One client of the shared ad. Equality uses only holderId, matching the keys of the holders
     * map.
     */
    static class Holder {
        /**
         * New holders start with no interests and get events only after calling load or show.
         */
        private EnumSet<NotificationType> interests = EnumSet.of(NotificationType.NONE);

        private String holderId;
        private AdListener listener;

        Holder(String holderId, AdListener listener) {
            this.holderId = holderId;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Holder holder = (Holder) o;
            return holderId.equals(holder.holderId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(holderId);
        }

        void setInterests(EnumSet<NotificationType> value) {
            interests = value;
        }

        boolean isInterestedIn(NotificationType type) {
            return interests.contains(type);
        }

        public AdListener getListener() {
            return listener;
        }
    }

    enum NotificationType {
        NONE,
        LOADED,
        FAILED_TO_LOAD,
        NO_LONGER_AVAILABLE,
        ON_OPENED,
        ON_IMPRESSION,
        ON_CLOSED,
        ON_INTERSTITIAL_CLICKED,
        ON_REWARDED_VIDEO_COMPLETE;

    }

    private enum State {
        NOT_LOADED,
        LOADING,
        LOAD_FAILED,
        LOADED,
        SHOWING,
    }

}
