package org.braledex.openam.upgrade.steps.secrets.saml2;

import com.sun.identity.saml2.meta.SAML2MetaException;

/**
 * Provides a factory interface for constructing our wrappers for the SAML2MetaManager.
 */
public interface SAML2MetaManagerFactory {

    /**
     * Create an instance of the SAML2MetaManager.
     *
     * @return SAML2MetaManager instance.
     * @throws SAML2MetaException When there is a problem creating the instance.
     */
    SAML2MetaManager create() throws SAML2MetaException;

}
