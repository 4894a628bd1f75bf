/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the authentication node whose schema is the service of the same simple name.
 */
package org.braledex.openam.auth.nodes;

public class OneTimePasswordSmsSenderNode {
}
