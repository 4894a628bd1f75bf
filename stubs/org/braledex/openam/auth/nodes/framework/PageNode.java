/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the page node whose schema is the service of the same simple name.
 */
package org.braledex.openam.auth.nodes.framework;

public class PageNode {
}
