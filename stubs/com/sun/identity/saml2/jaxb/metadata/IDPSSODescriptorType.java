/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the standard metadata of an entity's identity-provider role.
 */
package com.sun.identity.saml2.jaxb.metadata;

public class IDPSSODescriptorType extends RoleDescriptorType {
}
