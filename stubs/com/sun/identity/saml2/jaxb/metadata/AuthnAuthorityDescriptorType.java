/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the standard metadata of an entity's authentication-authority role.
 */
package com.sun.identity.saml2.jaxb.metadata;

public class AuthnAuthorityDescriptorType extends RoleDescriptorType {
}
