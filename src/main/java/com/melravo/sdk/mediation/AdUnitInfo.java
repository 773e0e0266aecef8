/*
 * Value object naming one ad unit by network type, app id and unit id. equals and hashCode both
 * use all three fields, so two instances with equal values match as map or set keys, and toString
 * prints all three for logs.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

import java.util.Objects;

/**
 * The fields are package-visible and mutable, and changing one after the object is used as a key
 * changes its hash.
 */
class AdUnitInfo  implements Proguard$Keep {
    AdNetworkType network;
    String appId;
    String unitId;

    AdUnitInfo(AdNetworkType network, String appId, String unitId) {
        this.network = network;
        this.appId = appId;
        this.unitId = unitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdUnitInfo that = (AdUnitInfo) o;
        return network == that.network &&
                appId.equals(that.appId) &&
                unitId.equals(that.unitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(network, appId, unitId);
    }

    @Override
    public String toString() {
        return "AdUnitInfo{" +
                "network=" + network +
                ", appId='" + appId + '\'' +
                ", unitId='" + unitId + '\'' +
                '}';
    }
}
