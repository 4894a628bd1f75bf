/*
 * Stand-in for the access-management server's API (not the server itself): 
 * the secret-store configurations, kept in config.json under "secretStores": "global" -> id and
 * "realms" -> realm -> id, each holding its "type" (the configuration interface), its settings and its
 * "mappings". Instances read back are views that read the store afresh at each call.
 */
package org.braledex.openam.sm;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.homedirectory.ConfigStore;
import org.braledex.openam.secrets.config.KeyStoreSecretStore;
import org.braledex.openam.secrets.config.PurposeMapping;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;

public class AnnotatedServiceRegistry {

    private static final String TYPE = "type";
    private static final String MAPPINGS = "mappings";

    public <T> Optional<T> getGlobalInstance(Class<T> type, String id) throws SMSException, SSOException {
        return instance(type, path(null, id));
    }

    public <T> Set<T> getGlobalInstances(Class<T> type) throws SMSException, SSOException {
        Set<T> instances = new LinkedHashSet<>();
        for (String id : ConfigStore.names(ConfigStore.find(ConfigStore.read(), path(null)))) {
            instance(type, path(null, id)).ifPresent(instances::add);
        }
        return instances;
    }

    public <T> Optional<T> getRealmInstance(Class<T> type, Realm realm, String id) throws SMSException, SSOException {
        return instance(type, path(realm.toString(), id));
    }

    public void createGlobalInstance(String id, Object instance) throws SMSException, SSOException {
        create(path(null), id, instance);
    }

    public void createRealmInstance(Realm realm, String id, Object instance) throws SMSException, SSOException {
        create(path(realm.toString()), id, instance);
    }

    private static List<String> path(String realm, String... id) {
        List<String> path = new ArrayList<>(realm == null ? List.of("secretStores", "global")
                : List.of("secretStores", "realms", realm));
        path.addAll(List.of(id));
        return path;
    }

    private static <T> Optional<T> instance(Class<T> type, List<String> path) {
        ObjectNode node = ConfigStore.find(ConfigStore.read(), path);
        return node == null || !type.getSimpleName().equals(node.path(TYPE).asText()) ? Optional.empty()
                : Optional.of(view(type, path));
    }

    private static void create(List<String> parent, String id, Object instance) throws SMSException {
        ObjectNode root = ConfigStore.read();
        ObjectNode stores = ConfigStore.findOrCreate(root, parent);
        if (stores.has(id)) {
            throw new SMSException("Secret store " + id + " already exists");
        }
        Class<?> type = instance.getClass().getInterfaces()[0];
        ObjectNode node = toNode(instance, type);
        node.put(TYPE, type.getSimpleName());
        if (KeyStoreSecretStore.class.equals(type)) {
            node.putObject(MAPPINGS);
        }
        stores.set(id, node);
        ConfigStore.write(root);
    }

    /**
     * The values the configuration interface's methods give (all but its id and mappings), as JSON.
     */
    public static ObjectNode toNode(Object config, Class<?> type) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == 0 && !List.of("id", MAPPINGS).contains(method.getName())) {
                try {
                    Object value = method.invoke(config);
                    if (value instanceof List) {
                        List<String> values = new ArrayList<>();
                        ((List<?>) value).forEach(item -> values.add(String.valueOf(item)));
                        node.set(method.getName(), ConfigStore.toArray(new LinkedHashSet<>(values)));
                    } else if (value != null) {
                        node.put(method.getName(), value.toString());
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node;
    }

    /**
     * A configuration of that interface over the object stored at the path: its id is the last key, its
     * mappings are the "mappings" below it and every other method gives the stored value.
     */
    public static <T> T view(Class<T> type, List<String> path) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "id":
                return path.get(path.size() - 1);
            case MAPPINGS:
                List<String> mappings = new ArrayList<>(path);
                mappings.add(MAPPINGS);
                return new Multiple<>(PurposeMapping.class, mappings);
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return path.hashCode();
            case "toString":
                return type.getSimpleName() + path;
            default:
                JsonNode value = ConfigStore.find(ConfigStore.read(), path).get(method.getName());
                if (value == null) {
                    return null;
                } else if (method.getReturnType() == List.class) {
                    return new ArrayList<>(ConfigStore.toSet(value));
                }
                return value.asText();
            }
        }));
    }
}
