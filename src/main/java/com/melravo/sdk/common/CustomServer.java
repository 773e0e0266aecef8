/*
 * Reads the override URL from a JVM system property on every call, so a property set or cleared at
 * runtime takes effect at once.
 */
package com.melravo.sdk.common;

/**
 * Points the SDK at another server than its fixed one: the base URL (e.g. http://127.0.0.1:8080)
 * is read from the Java system property "pam.server.url"; set, it is enabled.
 */
public class CustomServer {
    public static final String PROPERTY = "pam.server.url";

    public static boolean isEnabled() {
        return !StringUtil.isEmpty(getUrl());
    }

    public static String getUrl() {
        return System.getProperty(PROPERTY);
    }
}
