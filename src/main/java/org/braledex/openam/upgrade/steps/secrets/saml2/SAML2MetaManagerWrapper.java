/*
 * Adapts the platform's SAML2 metadata manager to the SAML2MetaManager interface. An admin token
 * is obtained once at construction, and every later call forwards its arguments unchanged to that
 * single underlying manager, letting any SAML2MetaException propagate to the caller.
 */
package org.braledex.openam.upgrade.steps.secrets.saml2;

import com.iplanet.sso.SSOToken;
import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigElement;
import com.sun.identity.saml2.jaxb.metadata.EntityDescriptorElement;
import com.sun.identity.saml2.meta.SAML2MetaException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import javax.inject.Inject;

/**
 * Implementation of the {@link SAML2MetaManager} that wraps the underlying metamanager implementation.
 */
public final class SAML2MetaManagerWrapper implements SAML2MetaManager {

    /**
     * Bound to the admin token obtained in the constructor; every method below goes through this
     * one instance.
     */
    private final com.sun.identity.saml2.meta.SAML2MetaManager metaManager;

    @Inject
    public SAML2MetaManagerWrapper(PrivilegedAction<SSOToken> adminTokenAction) throws SAML2MetaException {
        // The token action runs under AccessController.doPrivileged only here, so the token held
        // by the underlying manager stays fixed for this wrapper's lifetime, and a failure while
        // building the manager surfaces from the constructor.
        this.metaManager = new com.sun.identity.saml2.meta.SAML2MetaManager(AccessController.doPrivileged(adminTokenAction));
    }

    @Override
    public List<String> getAllHostedEntities(String realm) throws SAML2MetaException {
        return metaManager.getAllHostedEntities(realm);
    }

    @Override
    public EntityDescriptorElement getEntityDescriptor(String realm, String entityId) throws SAML2MetaException {
        return metaManager.getEntityDescriptor(realm, entityId);
    }

    @Override
    public EntityConfigElement getEntityConfig(String realm, String entityId) throws SAML2MetaException {
        return metaManager.getEntityConfig(realm, entityId);
    }

    @Override
    public void setEntityDescriptor(String realm, EntityDescriptorElement descriptor) throws SAML2MetaException {
        metaManager.setEntityDescriptor(realm, descriptor);
    }

    @Override
    public void setEntityConfig(String realm, EntityConfigElement config) throws SAML2MetaException {
        metaManager.setEntityConfig(realm, config);
    }
}
