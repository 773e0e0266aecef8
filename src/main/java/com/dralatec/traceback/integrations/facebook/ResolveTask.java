package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;

final class ResolveTask extends SafeRunnable {
    private WeakMapWrapper outer;
    private WeakReference reference;

    ResolveTask(WeakMapWrapper outer, WeakReference reference) {
        this.outer = outer;
        this.reference = reference;
    }

    @Override
    public final void safeRun() {
        NativeAdBase nativeAdBase = null;
        if (reference != null) {
            Object studiedObject = reference.get();
            if (studiedObject != null) {
                FacebookNativeAdHook hook = outer.swapper.hook;
                ObjectField objectField = hook.getAgent().getObjectField(studiedObject, new BaseChecker(hook),
                        new BaseFieldGetter(hook), hook.getIdentifiers(), 3);
                if (objectField != null) {
                    int xR = FacebookNativeAdHook.phase + 9;
                    FacebookNativeAdHook.rotation = xR % 128;
                    NativeAdBase nativeAdBase2 = (NativeAdBase) objectField.getValue();
                    int xR2 = FacebookNativeAdHook.rotation + 87;
                    FacebookNativeAdHook.phase = xR2 % 128;
                    if (xR2 % 2 == 0) {
                        int quotient = 85 / 0;
                    }
                    nativeAdBase = nativeAdBase2;
                }
                if (nativeAdBase != null) {
                    int xR3 = FacebookNativeAdHook.phase + 75;
                    FacebookNativeAdHook.rotation = xR3 % 128;
                    boolean b = xR3 % 2 != 0;
                    if (b) {
                        boolean wrapListener = hook.wrapListener(nativeAdBase);
                        ((FacebookNativeAdHook) null).hashCode();
                        if (!wrapListener) {
                            return;
                        }
                    } else if (!hook.wrapListener(nativeAdBase)) {
                        return;
                    }
                    hook.postOnMainThread(new ListenerWrapTask(hook, nativeAdBase));
                    int xR4 = FacebookNativeAdHook.rotation + 113;
                    FacebookNativeAdHook.phase = xR4 % 128;
                }
            }
        }
    }
}
