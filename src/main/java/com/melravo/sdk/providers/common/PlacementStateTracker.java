/*
 * Keeps the last state of each placement and lets threads block until a placement reaches one of a
 * chosen set of states. setState stores the state and then notifies that placement's listeners
 * synchronously, on the calling thread. waitForState registers a one-off listener, checks the
 * stored state and otherwise waits on a latch. Both maps are concurrent, so setters and waiters
 * may run on different threads.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class PlacementStateTracker {

    /**
     * A placement that was never set has no entry, so its state is null and matches none of the
     * states a waiter asks for.
     */
    public enum State {
        LOADING, READY, NO_FILL
    }

    private Map<String, State> states = new ConcurrentHashMap<>();

    private Map<String, Set<StateListener>> listeners = new ConcurrentHashMap<>();

    private void removeListener(String placement, StateListener listener) {
        Set<StateListener> listeners = this.listeners.get(placement);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the first matching state, or null on timeout or interrupt. For example, waiting for
     * READY or NO_FILL with 5000 ms on a placement that is LOADING blocks until setState moves it
     * to one of those two, or returns null after five seconds.
     */
    public State waitForState(String placement, final long timeoutMills, final State ... statesArray) {
        final List<State> statesList = Arrays.asList(statesArray);
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<State> result = new AtomicReference<>();
        final StateListener listener = new StateListener() {
            @Override
            public void onStateChanged(String placementId, State state) {
                // Only states in the requested set release the latch; a change to LOADING is
                // ignored and the wait goes on.
                if (statesList.contains(state)) {
                    result.set(state);
                    latch.countDown();
                }
            }
        };

        // The listener is added before the current state is read, so a state set on another
        // thread in between still reaches it.
        addListener(placement, listener);
        try {
            final State currentState = states.get(placement);
            // A state that already matches returns at once, without waiting.
            if (statesList.contains(currentState)) {
                return currentState;
            }
            latch.await(timeoutMills, TimeUnit.MILLISECONDS);
            return result.get();
        } catch (InterruptedException e) {
            Logger.error("interrupted:", e);
            return null;
        } finally {
            // The listener is removed on every way out, so finished waiters do not build up in the
            // set.
            removeListener(placement, listener);
        }
    }

    public void setState(String placementId, State state) {
        // The state is stored before listeners run, so a waiter that registers during the loop
        // still finds it in the map.
        states.put(placementId, state);
        Set<StateListener> listeners = this.listeners.get(placementId);
        if (listeners != null) {
            for (StateListener listener : listeners) {
                listener.onStateChanged(placementId, state);
            }
        }
    }

    public void failAllPlacements() {
        // Only placements that already have a recorded state are changed; each becomes NO_FILL,
        // which releases its waiters for NO_FILL.
        Set<String> placements = states.keySet();
        for (String placement : placements) {
            setState(placement, State.NO_FILL);
        }
    }

    /**
     * The listener set is created on first use for each placement. It is a concurrent set, as
     * waiters on several threads add and remove while setState goes through it.
     */
    private void addListener(String placementId, StateListener listener) {
        listeners.computeIfAbsent(placementId, id -> ConcurrentHashMap.newKeySet()).add(listener);
    }

    public interface StateListener {
        void onStateChanged(String placementId, State state);
    }
}
