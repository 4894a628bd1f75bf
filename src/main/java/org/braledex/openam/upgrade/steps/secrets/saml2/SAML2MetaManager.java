package org.braledex.openam.upgrade.steps.secrets.saml2;

import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigElement;
import com.sun.identity.saml2.jaxb.metadata.EntityDescriptorElement;
import com.sun.identity.saml2.meta.SAML2MetaException;

import java.util.List;

/**
 * Provides an interface for reading and updating entity configurations in AM.
 */
public interface SAML2MetaManager {

    /**
     * Returns all the entity ids for the hosted identity or service providers in the given realm.
     *
     * @param realm The realm to get the entity ids.
     * @return A List of entity ids.
     * @throws SAML2MetaException When it fails to retrieve any entity ids for the realm.
     */
    List<String> getAllHostedEntities(String realm) throws SAML2MetaException;

    /**
     * Returns the entity descriptor for the given entity id in the given realm.
     *
     * @param realm The realm to get the entity descriptor from.
     * @param entityId The entity id of the descriptor to get.
     * @return The entity descriptor.
     * @throws SAML2MetaException When it fails to retrieve the entity descriptor for the realm.
     */
    EntityDescriptorElement getEntityDescriptor(String realm, String entityId) throws SAML2MetaException;

    /**
     * Returns the entity config for the given entity id in the given realm.
     *
     * @param realm The realm to get the entity config from.
     * @param entityId The entity id of the config to get.
     * @return The entity config element.
     * @throws SAML2MetaException When it fails to retrieve the entity config for the realm.
     */
    EntityConfigElement getEntityConfig(String realm, String entityId) throws SAML2MetaException;

    /**
     * Updates an existing descriptor or creates a new one if it doesn't exist for a given entity ID.
     *
     * @param realm The realm to set the descriptor.
     * @param descriptor The entity descriptor element.
     * @throws SAML2MetaException When it fails whilst saving the data.
     */
    void setEntityDescriptor(String realm, EntityDescriptorElement descriptor) throws SAML2MetaException;

    /**
     * Updates an existing config or creates a new one if it doesn't exist for a given entity ID.
     *
     * @param realm The realm to set the config.
     * @param config The entity config element.
     * @throws SAML2MetaException When it fails whilst saving the data.
     */
    void setEntityConfig(String realm, EntityConfigElement config) throws SAML2MetaException;
}
