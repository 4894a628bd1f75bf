/*
 * Stand-in for the access-management server's API (not the server itself): 
 * opens real HTTP connections to the URLs the caller gives, with bounded connect and read times.
 */
package com.sun.identity.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpURLConnectionManager {

    private static final int TIMEOUT_MILLIS = 5000;

    private HttpURLConnectionManager() {
    }

    public static HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
