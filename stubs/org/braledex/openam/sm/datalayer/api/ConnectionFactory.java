/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the data-layer connection factory. The steps only hand it on, so it has no members.
 */
package org.braledex.openam.sm.datalayer.api;

public interface ConnectionFactory {
}
