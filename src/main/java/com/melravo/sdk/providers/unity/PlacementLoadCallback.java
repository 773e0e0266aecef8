/*
 * Receives the result of UnityMonetizationHelper.loadPlacement: onLoaded when the placement became
 * ready, OnLoadFailed otherwise.
 */
package com.melravo.sdk.providers.unity;

import com.melravo.sdk.common.Proguard$Keep;

interface PlacementLoadCallback extends Proguard$Keep{

    void onLoaded();
    void OnLoadFailed();

}
