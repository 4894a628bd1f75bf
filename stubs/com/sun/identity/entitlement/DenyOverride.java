/*
 * Stand-in for the access-management server's API (not the server itself): the entitlement combiner that denies
 * an action when any decision denies it. Applications name it; nothing here evaluates policies.
 */
package com.sun.identity.entitlement;

public class DenyOverride {
}
