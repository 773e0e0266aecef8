/*
 * Lets cleanup code close an HTTP connection without first checking whether one was ever created.
 */
package com.melravo.sdk.common;

import java.net.HttpURLConnection;

public class ConnectionUtils {

    /**
     * Safe to call with a connection that was never opened.
     */
    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
