/*
 * Tells Guice what to hand the upgrade steps' constructors. One static token instance is shared.
 * The bound admin token action returns it, and both service configuration managers are opened with
 * it. The two managers share a type and are told apart by the nested qualifier annotations. The
 * SAML2 factory wraps the bound action rather than the token, so each wrapper fetches the token
 * through that action.
 */
package org.braledex.openam.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.security.PrivilegedAction;
import java.util.UUID;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.inject.Qualifier;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.steps.secrets.saml2.SAML2MetaManagerFactory;
import org.braledex.openam.upgrade.steps.secrets.saml2.SAML2MetaManagerWrapper;

/**
 * The bindings the upgrade steps' constructors ask for.
 */
public class UpgradeGuiceModule extends AbstractModule {

    private static final SSOToken ADMIN_TOKEN = new SSOToken() { };

    @Override
    protected void configure() {
        PrivilegedAction<SSOToken> adminTokenAction = () -> ADMIN_TOKEN;
        // The TypeLiteral is needed because generic types are erased at runtime, and a plain class
        // binding could not match the PrivilegedAction<SSOToken> that AbstractUpgradeStep's
        // constructor asks for.
        bind(new TypeLiteral<PrivilegedAction<SSOToken>>() { }).toInstance(adminTokenAction);
        // Only injection points annotated with DataLayer match this binding.
        bind(ConnectionFactory.class).annotatedWith(DataLayer.class).toInstance(new ConnectionFactory() { });
    }

    @Provides
    @SessionServiceConfigManager
    ServiceConfigManager sessionServiceConfigManager() throws SMSException, SSOException {
        // The provider is not scoped, so a new manager is opened at each injection. An
        // SMSException or SSOException thrown here reaches the caller wrapped in Guice's
        // ProvisionException, not as an UpgradeException.
        return new ServiceConfigManager("iPlanetAMSessionService", ADMIN_TOKEN);
    }

    @Provides
    @RemoteConsentServiceConfigManager
    ServiceConfigManager remoteConsentServiceConfigManager() throws SMSException, SSOException {
        return new ServiceConfigManager("RemoteConsentService", ADMIN_TOKEN);
    }

    /**
     * Hands out the steps' view of the server's SAML2 metadata manager.
     */
    @Provides
    SAML2MetaManagerFactory saml2MetaManagerFactory(PrivilegedAction<SSOToken> adminTokenAction) {
        // Each call of the factory builds a new wrapper around the same action.
        return () -> new SAML2MetaManagerWrapper(adminTokenAction);
    }

    /**
     * Random identifiers, such as those naming the secrets of the SAML2 entities.
     */
    @Provides
    @Named("stringGenerator")
    Supplier<String> stringGenerator() {
        // Each get gives a new random UUID in its 36-character text form.
        return () -> UUID.randomUUID().toString();
    }

    /**
     * The configuration manager of the session service.
     */
    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    public @interface SessionServiceConfigManager {
    }

    /**
     * The configuration manager of the remote consent service.
     */
    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    public @interface RemoteConsentServiceConfigManager {
    }
}
