/*
 * Resolves a weakly held object to the native ad it leads to and wraps that ad's listener. A
 * reflective field search over the object, using the hook's BaseChecker and BaseFieldGetter, picks
 * a field whose value is cast to NativeAdBase. After a successful wrap, a ListenerWrapTask is
 * posted to the main thread to wrap again there.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;

final class ResolveTask extends SafeRunnable {
    private WeakMapWrapper outer;
    /**
     * Held weakly, so this task does not keep the studied object alive.
     */
    private WeakReference reference;

    ResolveTask(WeakMapWrapper outer, WeakReference reference) {
        this.outer = outer;
        this.reference = reference;
    }

    @Override
    public final void safeRun() {
        NativeAdBase nativeAdBase = null;
        if (reference != null) {
            // get() returns null once the referent has been collected, and the task then does
            // nothing.
            Object studiedObject = reference.get();
            if (studiedObject != null) {
                FacebookNativeAdHook hook = outer.swapper.hook;
                ObjectField objectField = hook.getAgent().getObjectField(studiedObject, new BaseChecker(hook),
                        new BaseFieldGetter(hook), hook.getIdentifiers(), 3);
                if (objectField != null) {
                    int next = FacebookNativeAdHook.phase + 9;
                    FacebookNativeAdHook.rotation = next % 128;
                    NativeAdBase found = (NativeAdBase) objectField.getValue();
                    int after = FacebookNativeAdHook.rotation + 87;
                    FacebookNativeAdHook.phase = after % 128;
                    if (after % 2 == 0) {
                        int trap = 85 / 0;
                    }
                    nativeAdBase = found;
                }
                if (nativeAdBase != null) {
                    int step = FacebookNativeAdHook.phase + 75;
                    FacebookNativeAdHook.rotation = step % 128;
                    if (step % 2 != 0) {
                        boolean wrapped = hook.wrapListener(nativeAdBase);
                        ((FacebookNativeAdHook) null).hashCode();
                        // wrapListener returns false when no listener field is found, when the
                        // field already holds a ListenerWrapper, or when reflection throws, so no
                        // follow-up task is posted.
                        if (!wrapped) {
                            return;
                        }
                    } else if (!hook.wrapListener(nativeAdBase)) {
                        return;
                    }
                    hook.postOnMainThread(new ListenerWrapTask(hook, nativeAdBase));
                    int after = FacebookNativeAdHook.rotation + 113;
                    FacebookNativeAdHook.phase = after % 128;
                }
            }
        }
    }
}
