/*
 * Holds a mutable list of ad placements that starts empty.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

import java.util.ArrayList;
import java.util.List;

class PlacementList implements Proguard$Keep {

    List<AdsManager.Placement> placements = new ArrayList<>();

}
