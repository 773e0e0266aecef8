// Stand-in for the Audience Network SDK's Ad: what every kind of ad has in common.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
