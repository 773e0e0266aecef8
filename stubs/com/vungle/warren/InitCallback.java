// Stand-in for the Vungle SDK's InitCallback: how an init ends.
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable exception);
}
