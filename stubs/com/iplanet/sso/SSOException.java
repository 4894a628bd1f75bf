/*
 * Stand-in for the access-management server's API (not the server itself): 
 * a failure of the single-sign-on token.
 */
package com.iplanet.sso;

public class SSOException extends Exception {
}
