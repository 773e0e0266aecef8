package com.melravo.sdk.common;

/**
 * Marker for types whose public methods Proguard must keep.
 */
public interface Proguard$KeepMethods {
}
