/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the kinds of data-layer connection.
 */
package org.braledex.openam.sm.datalayer.api;

public enum ConnectionType {
    DATA_LAYER
}
