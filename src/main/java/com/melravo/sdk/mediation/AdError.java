/*
 * Enumerates the reasons an ad request can fail, passed to the failure callbacks of both listener
 * interfaces.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

/**
 * Ad error if occurred.
 */
public enum AdError implements Proguard$Keep {
    NO_FILL,
    TIMEOUT,
    NETWORK_ERROR,
    INVALID_REQUEST,
    INTERNAL_ERROR,
    SERVER_ERROR,
    LOAD_TOO_FREQUENTLY,
    DISABLED,
    UNKNOWN,
    NOT_CONFIGURED, }
