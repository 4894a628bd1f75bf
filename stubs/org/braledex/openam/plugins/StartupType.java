/*
 * Stand-in for the access-management server's API (not the server itself): 
 * why a plugin starts: on the first install or on a normal start.
 */
package org.braledex.openam.plugins;

public enum StartupType {
    FIRST_TIME_INSTALL, NORMAL_STARTUP
}
