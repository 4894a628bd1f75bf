/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the SAML2 entities of the store, kept in config.json under "saml2Entities": per realm each entity by id, with
 * "hosted" (true for the entities this server provides), its standard metadata "descriptor" (per role,
 * IDPSSODescriptor, SPSSODescriptor or AuthnAuthorityDescriptor, its "keyDescriptors": "use", if any, and
 * "encryptionMethods") and its configuration "config" (per role element, IDPSSOConfig, SPSSOConfig or
 * AuthnAuthorityConfig, its attributes: name -> values).
 */
package com.sun.identity.saml2.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOToken;
import com.sun.identity.saml2.jaxb.entityconfig.AttributeType;
import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigElement;
import com.sun.identity.saml2.jaxb.entityconfig.EntityConfigType;
import com.sun.identity.saml2.jaxb.metadata.AuthnAuthorityDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.EntityDescriptorElement;
import com.sun.identity.saml2.jaxb.metadata.EntityDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.IDPSSODescriptorType;
import com.sun.identity.saml2.jaxb.metadata.KeyDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.KeyTypes;
import com.sun.identity.saml2.jaxb.metadata.RoleDescriptorType;
import com.sun.identity.saml2.jaxb.metadata.SPSSODescriptorType;
import com.sun.identity.saml2.jaxb.xmlenc.EncryptionMethodType;
import org.braledex.openam.homedirectory.ConfigStore;

public class SAML2MetaManager {

    private static final String IDP_DESCRIPTOR = "IDPSSODescriptor";
    private static final String SP_DESCRIPTOR = "SPSSODescriptor";
    private static final String AUTHN_AUTHORITY_DESCRIPTOR = "AuthnAuthorityDescriptor";
    private static final String IDP_CONFIG = "IDPSSOConfig";
    private static final String SP_CONFIG = "SPSSOConfig";
    private static final String AUTHN_AUTHORITY_CONFIG = "AuthnAuthorityConfig";

    /**
     * The token is ignored in this stub, unlike the server's manager, which opens its
     * configuration as that caller.
     */
    public SAML2MetaManager(SSOToken token) throws SAML2MetaException {
    }

    public List<String> getAllHostedEntities(String realm) throws SAML2MetaException {
        List<String> hosted = new ArrayList<>();
        ConfigStore.read().path("saml2Entities").path(realm).fields().forEachRemaining(entity -> {
            if (entity.getValue().path("hosted").asBoolean()) {
                hosted.add(entity.getKey());
            }
        });
        return hosted;
    }

    /**
     * In this stub, an entity that is not stored throws SAML2MetaException, unlike the server's
     * getEntityDescriptor, which returns null.
     */
    public EntityDescriptorElement getEntityDescriptor(String realm, String entityId) throws SAML2MetaException {
        EntityDescriptorType descriptor = new EntityDescriptorType(entityId);
        for (var role : entity(ConfigStore.read(), realm, entityId).path("descriptor").properties()) {
            RoleDescriptorType roleDescriptor = switch (role.getKey()) {
                case IDP_DESCRIPTOR -> new IDPSSODescriptorType();
                case SP_DESCRIPTOR -> new SPSSODescriptorType();
                case AUTHN_AUTHORITY_DESCRIPTOR -> new AuthnAuthorityDescriptorType();
                default -> throw new SAML2MetaException("Unknown role descriptor " + role.getKey());
            };
            for (JsonNode key : role.getValue().path("keyDescriptors")) {
                KeyDescriptorType keyDescriptor = new KeyDescriptorType(key.hasNonNull("use")
                        ? KeyTypes.valueOf(key.path("use").asText().toUpperCase(Locale.ROOT)) : null);
                key.path("encryptionMethods").forEach(method ->
                        keyDescriptor.getEncryptionMethod().add(new EncryptionMethodType(method.asText())));
                roleDescriptor.getKeyDescriptor()
                        .add(new JAXBElement<>(new QName("KeyDescriptor"), KeyDescriptorType.class, keyDescriptor));
            }
            descriptor.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().add(roleDescriptor);
        }
        return new EntityDescriptorElement(descriptor);
    }

    /**
     * A missing entity throws here too, where the server's getEntityConfig returns null.
     */
    public EntityConfigElement getEntityConfig(String realm, String entityId) throws SAML2MetaException {
        EntityConfigType config = new EntityConfigType(entityId);
        for (var role : entity(ConfigStore.read(), realm, entityId).path("config").properties()) {
            if (!List.of(IDP_CONFIG, SP_CONFIG, AUTHN_AUTHORITY_CONFIG).contains(role.getKey())) {
                throw new SAML2MetaException("Unknown role configuration " + role.getKey());
            }
            BaseConfigType roleConfig = new BaseConfigType();
            role.getValue().properties().forEach(attribute -> {
                AttributeType attributeType = new AttributeType();
                attributeType.setName(attribute.getKey());
                attribute.getValue().forEach(value -> attributeType.getValue().add(value.asText()));
                roleConfig.getAttribute().add(attributeType);
            });
            config.getIDPSSOConfigOrSPSSOConfigOrAuthnAuthorityConfig()
                    .add(new JAXBElement<>(new QName(role.getKey()), BaseConfigType.class, roleConfig));
        }
        return new EntityConfigElement(config);
    }

    public void setEntityDescriptor(String realm, EntityDescriptorElement descriptor) throws SAML2MetaException {
        ObjectNode root = ConfigStore.read();
        EntityDescriptorType value = descriptor.getValue();
        ObjectNode roles = findOrCreateEntity(root, realm, value.getEntityID()).putObject("descriptor");
        for (Object role : value.getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor()) {
            ArrayNode keys = roles.putObject(role instanceof IDPSSODescriptorType ? IDP_DESCRIPTOR
                    : role instanceof SPSSODescriptorType ? SP_DESCRIPTOR : AUTHN_AUTHORITY_DESCRIPTOR)
                    .putArray("keyDescriptors");
            for (JAXBElement<KeyDescriptorType> key : ((RoleDescriptorType) role).getKeyDescriptor()) {
                ObjectNode keyNode = keys.addObject();
                if (key.getValue().getUse() != null) {
                    keyNode.put("use", key.getValue().getUse().name().toLowerCase(Locale.ROOT));
                }
                ArrayNode methods = keyNode.putArray("encryptionMethods");
                key.getValue().getEncryptionMethod().forEach(method -> methods.add(method.getAlgorithm()));
            }
        }
        ConfigStore.write(root);
    }

    public void setEntityConfig(String realm, EntityConfigElement config) throws SAML2MetaException {
        ObjectNode root = ConfigStore.read();
        EntityConfigType value = config.getValue();
        ObjectNode roles = findOrCreateEntity(root, realm, value.getEntityID()).putObject("config");
        for (JAXBElement<BaseConfigType> role : value.getIDPSSOConfigOrSPSSOConfigOrAuthnAuthorityConfig()) {
            ObjectNode attributes = roles.putObject(role.getName().getLocalPart());
            for (AttributeType attribute : role.getValue().getAttribute()) {
                ArrayNode values = attributes.putArray(attribute.getName());
                attribute.getValue().forEach(values::add);
            }
        }
        ConfigStore.write(root);
    }

    private static JsonNode entity(ObjectNode root, String realm, String entityId) throws SAML2MetaException {
        JsonNode entity = root.path("saml2Entities").path(realm).get(entityId);
        if (entity == null) {
            throw new SAML2MetaException("No SAML2 entity " + entityId + " in realm " + realm);
        }
        return entity;
    }

    private static ObjectNode findOrCreateEntity(ObjectNode root, String realm, String entityId) {
        return ConfigStore.findOrCreate(root, List.of("saml2Entities", realm, entityId));
    }
}
