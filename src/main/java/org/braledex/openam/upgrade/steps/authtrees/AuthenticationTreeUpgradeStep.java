/*
 * Moves each realm's authentication trees out of an intermediate "treesContainer"
 * sub-configuration into direct "tree" sub-configurations whose node graph is stored as one JSON
 * string, then removes that container from the service's organization schema. initialize decides
 * by installed version whether the step runs, and perform migrates the instances before the schema
 * is removed. The realms and tree names found during migration are kept in realmInstances so
 * getDetailedReport can list them afterwards; before perform runs, that listing is empty.
 */
package org.braledex.openam.upgrade.steps.authtrees;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.sm.datalayer.api.ConnectionFactory;
import org.braledex.openam.sm.datalayer.api.ConnectionType;
import org.braledex.openam.sm.datalayer.api.DataLayer;
import org.braledex.openam.upgrade.UpgradeException;
import org.braledex.openam.upgrade.UpgradeProgress;
import org.braledex.openam.upgrade.UpgradeServices;
import org.braledex.openam.upgrade.UpgradeStepInfo;
import org.braledex.openam.upgrade.UpgradeUtils;
import org.braledex.openam.upgrade.VersionUtils;
import org.braledex.openam.upgrade.steps.AbstractUpgradeStep;
import org.braledex.openam.utils.JsonStrings;

/**
 * Upgrades the Authentication Tree model to 6.5.
 * <br>The old model was as follows:
 * <pre>
 * organizationDN
 * &lt;b&gt;"treesContainer"&lt;/b&gt; <---- this is the hierarchy we are removing
 * treename
 * entryNodeId
 * nodes
 * nodeId
 * nodeType
 * displayName
 * connections
 * outcome
 * destinationNodeId
 * </pre>
 * The new model is as follows, as for the old treesContainer child directly under organizationDN:
 * <pre>
 * treename
 * entryNodeId
 * nodes
 * nodeId
 * nodeType
 * displayName
 * connections
 * outcome
 * destinationNodeId
 * </pre>
 *
 */
@UpgradeStepInfo(dependsOn = "org.braledex.openam.upgrade.steps.UpgradeServiceSchemaStep")
public class AuthenticationTreeUpgradeStep extends AbstractUpgradeStep {

    private static final String SERVICE_NAME = "authenticationTreesService";
    private static final String TREES_CONTAINER = "treesContainer";
    private static final String SEPARATOR = ": ";
    /**
     * Placeholder in the report template that getDetailedReport replaces with its per-realm
     * listing of migrated trees.
     */
    private static final String AUTH_TREE_DATA = "%AUTH_TREE_DATA%";

    /**
     * Realm name to the tree instance names found under its treesContainer; only realms whose
     * container existed get an entry.
     */
    private final Map<String, Set<String>> realmInstances = new HashMap<>();
    private CoreWrapper coreWrapper;
    private boolean isApplicable;

    /**
     * Constructor called by Guice.
     *
     * @param adminTokenAction Must not be null.
     * @param connectionFactory Must not be null.
     * @param coreWrapper Must not be null.
     */
    @Inject
    public AuthenticationTreeUpgradeStep(PrivilegedAction<SSOToken> adminTokenAction,
                                         @DataLayer(ConnectionType.DATA_LAYER) ConnectionFactory connectionFactory,
                                         CoreWrapper coreWrapper) {
        super(adminTokenAction, connectionFactory);
        this.coreWrapper = coreWrapper;
    }

    @Override
    public boolean isApplicable() {
        return isApplicable;
    }

    @Override
    public void initialize() throws UpgradeException {
        // The step applies only when the current version is below 6.5, so already upgraded
        // installs skip it.
        isApplicable = VersionUtils.isCurrentVersionLessThan(VersionUtils.VersionNumber.AM_6_5, false);
    }

    @Override
    public void perform() throws UpgradeException {
        UpgradeProgress.reportStart("upgrade.authtrees.start");
        // Migration runs before the sub-schema is removed because updateInstances still reads the
        // old treesContainer sub-configurations.
        try {
            updateInstances();
            removeTreesContainerFromServiceSchema();
        } catch (SSOException | SMSException | IOException e) {
            UpgradeProgress.reportEnd("upgrade.failed");
            throw new UpgradeException("Failed to upgrade authenticate tree schema", e);
        }
        UpgradeProgress.reportEnd("upgrade.success");
    }

    private void updateInstances() throws SSOException, SMSException, UpgradeException, IOException {
        final ServiceConfigManager scm =
                coreWrapper.getServiceConfigManager(SERVICE_NAME, getAdminToken());

        for (String realm : getRealmNames()) {
            final ServiceConfig serviceConfig = scm.getOrganizationConfig(realm, null);
            // Realms with no organization config for this service are skipped silently.
            if (null != serviceConfig && serviceConfig.exists()) {
                final ServiceConfig treesContainer = serviceConfig.getSubConfig(TREES_CONTAINER);
                if (treesContainer != null && treesContainer.exists()) {
                    Set<String> instances = treesContainer.getSubConfigNames();
                    // Recorded before any tree is copied, so the realm still appears in the report
                    // if a later copy throws.
                    realmInstances.put(realm, instances);
                    for (String instanceName : instances) {
                        final ServiceConfig instanceConfig = treesContainer.getSubConfig(instanceName);
                        final Map<String, Set<String>> instanceAttributes = toAttributes(instanceConfig);
                        final Map<String, Set<String>> attributes = Maps.newHashMap();
                        // The whole value set is copied as it stands, which is null when the old
                        // instance had no entryNodeId.
                        attributes.put("entryNodeId", instanceAttributes.get("entryNodeId"));
                        // The node tree becomes a single-element set holding one JSON string, e.g.
                        // {"n1":{"nodeType":"X","displayName":"D","connections":{"true":"n2"}}}.
                        attributes.put("nodes", Sets.newHashSet(JsonStrings.toString(toNodes(instanceConfig))));
                        // The copy keeps the instance name but sits directly under the
                        // organization config, using the "tree" sub-schema with priority 0.
                        serviceConfig.addSubConfig(instanceName, "tree", 0, attributes);
                    }
                    // The container is removed only after every instance in this realm was copied;
                    // an exception mid-loop leaves it in place.
                    serviceConfig.removeSubConfig(TREES_CONTAINER);
                }
            }
        }

    }

    /**
     * Builds a JSON object keyed by node id, one entry per child sub-configuration of the tree
     * instance.
     */
    private JsonValue toNodes(final ServiceConfig instanceConfig) throws SMSException, SSOException {
        JsonValue nodes = json(object());
        Set<String> nodeIds = instanceConfig.getSubConfigNames();
        for (String nodeId : nodeIds) {
            final ServiceConfig nodeConfig = instanceConfig.getSubConfig(nodeId);
            nodes.put(nodeId, toNodeData(nodeConfig));
        }
        return nodes;
    }

    private JsonValue toNodeData(final ServiceConfig nodeConfig) throws SMSException, SSOException {
        JsonValue nodeData = json(object());
        final Map<String, Set<String>> nodeAttributes = toAttributes(nodeConfig);
        nodeData.put("nodeType", first(nodeAttributes.get("nodeType")));
        nodeData.put("displayName", first(nodeAttributes.get("displayName")));
        nodeData.put("connections", toConnections(nodeConfig));
        return nodeData;
    }

    /**
     * Returns whichever element the set's iterator yields first, or an empty string for a null or
     * empty set, so missing attributes become "" in the JSON rather than null.
     */
    private String first(final Set<String> values) {
        return values != null && values.size() > 0 ? values.iterator().next() : "";
    }

    /**
     * Maps each outcome sub-configuration's name to its destinationNodeId, e.g. outcome "true"
     * with destination n2 gives {"true":"n2"}.
     */
    private JsonValue toConnections(final ServiceConfig nodeConfig) throws SMSException, SSOException {
        JsonValue outcomes = json(object());
        Set<String> outcomeNames = nodeConfig.getSubConfigNames();
        for (String outcome : outcomeNames) {
            final ServiceConfig outcomeConfig = nodeConfig.getSubConfig(outcome);
            final Map<String, Set<String>> outcomeAttributes = toAttributes(outcomeConfig);
            outcomes.put(outcome, first(outcomeAttributes.get("destinationNodeId")));
        }
        return outcomes;
    }

    private Map<String, Set<String>> toAttributes(final ServiceConfig serviceConfig) {
        return serviceConfig.getAttributes();
    }

    /**
     * Deletes the treesContainer sub-schema from the organization schema, so new configs can no
     * longer use the old layout.
     */
    private void removeTreesContainerFromServiceSchema() throws SMSException, SSOException, UpgradeException {
        ServiceSchemaManager ssm = new ServiceSchemaManager(SERVICE_NAME, getAdminToken());
        ServiceSchema organizationSchema = ssm.getOrganizationSchema();
        UpgradeUtils.removeSubSchema(SERVICE_NAME, TREES_CONTAINER, organizationSchema);
    }

    @Override
    public String getShortReport(String delimiter) {
        // The short report is the localized step title followed by the delimiter.
        return BUNDLE.getString("upgrade.authtrees") + delimiter;
    }

    @Override
    public String getDetailedReport(String delimiter) {
        Map<String, String> tags = new HashMap<>();
        tags.put("%LF%", delimiter);
        StringBuilder sb = new StringBuilder();

        // Emits one realm line, then one tab-indented line per tree, each ended by the delimiter.
        for (Map.Entry<String, Set<String>> entry : realmInstances.entrySet()) {
            sb.append(BUNDLE.getString("upgrade.realm")).append(SEPARATOR).append(entry.getKey()).append(delimiter);

            for (String treeName : entry.getValue()) {
                sb.append("\t").append(BUNDLE.getString("upgrade.authtrees")).append(SEPARATOR);
                // Keeps only the text after the last '/', e.g. "a/b/tree1" gives "tree1"; with no
                // slash lastIndexOf returns -1, so the index is 0 and the whole name is kept.
                sb.append(treeName.substring(treeName.lastIndexOf('/') + 1)).append(delimiter);
            }
        }

        tags.put(AUTH_TREE_DATA, sb.toString());
        // Substitutes the line-feed and tree-data tags into the "upgrade.authtrees.report"
        // template.
        return UpgradeServices.tagSwapReport(tags, "upgrade.authtrees.report");
    }
}
