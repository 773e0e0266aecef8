/*
 * Reports this build's number, version name and build date as fixed strings.
 */
package com.melravo.sdk;

public class BuildInfo {
    public static String getBuildNumber() {
        return "24";
    }

    public static String getVersionName() {
        return "2.4";
    }

    public static String getBuildDate() {
        return "Mon Nov 04 09:19:33 IST 2019";
    }
}
