// Stand-in for the traceback agent's SafeRunnable: what the work throws is reported, not passed
// on, so that it cannot stop the host app.
package com.dralatec.traceback;

public abstract class SafeRunnable implements Runnable {
    public abstract void safeRun() throws Exception;

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            LogUtils.LogError(getClass().getName(), String.valueOf(t));
        }
    }
}
