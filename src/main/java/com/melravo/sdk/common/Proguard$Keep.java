package com.melravo.sdk.common;

/**
 * Marker for types whose names Proguard must keep.
 */
public interface Proguard$Keep {
}
