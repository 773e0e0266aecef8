// Stand-in for the traceback agent's CallbackSafeRunnable: a SafeRunnable run for an ad callback.
package com.dralatec.traceback;

public abstract class CallbackSafeRunnable extends SafeRunnable {
}
