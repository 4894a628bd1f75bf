/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the named sub-configurations of one kind below a configuration (here the purpose mappings of a
 * secret store), kept in config.json; adding one under an id that exists replaces it.
 */
package org.braledex.openam.sm.annotations.subconfigs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.sm.AnnotatedServiceRegistry;

public class Multiple<T> {

    private final Class<T> type;
    private final List<String> path;

    public Multiple(Class<T> type, List<String> path) {
        this.type = type;
        this.path = path;
    }

    public void add(String id, T value) throws SMSException, SSOException {
        ObjectNode root = ConfigStore.read();
        if (ConfigStore.find(root, path.subList(0, path.size() - 1)) == null) {
            throw new SMSException("No configuration at " + path);
        }
        ConfigStore.findOrCreate(root, path).set(id, AnnotatedServiceRegistry.toNode(value, type));
        ConfigStore.write(root);
    }

    public Set<String> idSet() throws SMSException, SSOException {
        return new LinkedHashSet<>(ConfigStore.names(ConfigStore.find(ConfigStore.read(), path)));
    }

    /**
     * The one stored under that id, or null.
     */
    public T get(String id) throws SMSException, SSOException {
        List<String> item = new ArrayList<>(path);
        item.add(id);
        return ConfigStore.find(ConfigStore.read(), item) == null ? null : AnnotatedServiceRegistry.view(type, item);
    }
}
