/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the single-sign-on token handed to the server's calls. It carries nothing here.
 */
package com.iplanet.sso;

public interface SSOToken {
}
