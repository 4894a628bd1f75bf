/*
 * Stand-in for the access-management server's API (not the server itself): the SSL connection manager that the
 * server ships. Server properties name it by its class name; nothing here opens connections.
 */
package com.sun.identity.protocol;

public class AmSslConnectionManager {
}
