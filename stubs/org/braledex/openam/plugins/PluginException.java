/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a failure of a server plugin.
 */
package org.braledex.openam.plugins;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
