package org.braledex.openam.upgrade;

import java.security.PrivilegedAction;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.iplanet.sso.SSOToken;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.DataLayer;

/**
 * The bindings the upgrade steps' constructors ask for.
 */
public class UpgradeGuiceModule extends AbstractModule {

    private static final SSOToken ADMIN_TOKEN = new SSOToken() { };

    @Override
    protected void configure() {
        PrivilegedAction<SSOToken> adminTokenAction = () -> ADMIN_TOKEN;
        bind(new TypeLiteral<PrivilegedAction<SSOToken>>() { }).toInstance(adminTokenAction);
        bind(ConnectionFactory.class).annotatedWith(DataLayer.class).toInstance(new ConnectionFactory() { });
    }
}
