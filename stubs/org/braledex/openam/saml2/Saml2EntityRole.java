/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the roles of a SAML2 entity, found from a role's standard descriptor or from the name of its configuration
 * element.
 */
package org.braledex.openam.saml2;

import java.util.Arrays;

import javax.xml.bind.JAXBElement;

import com.sun.identity.saml2.jaxb.metadata.AuthnAuthorityDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.IDPSSODescriptorType;
import com.sun.identity.saml2.jaxb.metadata.RoleDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.SPSSODescriptorType;

/**
 * Finds a role by the first constant whose descriptor type the object is an instance of, or by the
 * configuration element's local name; anything unmatched throws IllegalArgumentException.
 */
public enum Saml2EntityRole {
    IDP(IDPSSODescriptorType.class, "IDPSSOConfig"),
    SP(SPSSODescriptorType.class, "SPSSOConfig"),
    AUTHN_AUTHORITY(AuthnAuthorityDescriptorType.class, "AuthnAuthorityConfig");

    private final Class<? extends RoleDescriptorType> standardType;
    private final String extendedName;

    Saml2EntityRole(Class<? extends RoleDescriptorType> standardType, String extendedName) {
        this.standardType = standardType;
        this.extendedName = extendedName;
    }

    public static Saml2EntityRole fromStandardRole(Object descriptor) {
        return Arrays.stream(values()).filter(role -> role.standardType.isInstance(descriptor)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown role descriptor " + descriptor));
    }

    public static Saml2EntityRole fromExtendedRole(JAXBElement<?> config) {
        String name = config.getName().getLocalPart();
        return Arrays.stream(values()).filter(role -> role.extendedName.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown role configuration " + name));
    }
}
