// Stand-in for the gateway host: the configuration: resources in the collections "system" (added by modules) and "core", which
// overrides "system" at the same path; registered resource types; listeners told of pushed changes.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConfigurationManager {
    private final Map<String, Map<ResourcePath, Resource>> collections = new ConcurrentHashMap<>();
    private final List<ResourceTypeMeta<?>> registry = new CopyOnWriteArrayList<>();
    private final List<Consumer<ResourceType>> listeners = new CopyOnWriteArrayList<>();
    private final boolean newConfiguration;

    public ConfigurationManager(boolean newConfiguration) {
        this.newConfiguration = newConfiguration;
        collections.put("system", new ConcurrentHashMap<>());
        collections.put("core", new ConcurrentHashMap<>());
    }

    public MetaRegistry getResourceTypeMetaRegistry() { return registry::add; }

    public List<ResourceTypeMeta<?>> getResourceTypeMetas() { return registry; }

    public boolean isNewConfiguration() { return newConfiguration; }

    public void addSystemResources(List<Resource> resources) {
        resources.forEach(r -> collections.get("system").put(r.getResourcePath(), r));
    }

    public Map<ResourcePath, Resource> getCollection(String name) { return collections.get(name); }

    /** The resource at that path of the "core" collection. */
    public Optional<Resource> getResource(ResourcePath path) { return Optional.ofNullable(collections.get("core").get(path)); }

    public List<Resource> getResources(ResourceType type) {
        Map<String, Resource> byName = new LinkedHashMap<>();
        for (String collection : List.of("system", "core")) {
            collections.get(collection).forEach((path, r) -> { if (path.type().equals(type)) byName.put(path.name(), r); });
        }
        return new ArrayList<>(byName.values());
    }

    public synchronized void push(List<ChangeOperation> operations) throws PushException {
        for (ChangeOperation op : operations) {
            var collection = collections.get(op.resource().getResourceCollectionName());
            if (collection == null) throw new PushException("No collection '%s'".formatted(op.resource().getResourceCollectionName()));
            boolean exists = collection.containsKey(op.resource().getResourcePath());
            if (exists == (op.kind() == ChangeOperation.Kind.CREATE))
                throw new PushException("Resource '%s' %s".formatted(op.resource().getResourcePath(), exists ? "already exists" : "does not exist"));
        }
        for (ChangeOperation op : operations) {
            var collection = collections.get(op.resource().getResourceCollectionName());
            if (op.kind() == ChangeOperation.Kind.DELETE) collection.remove(op.resource().getResourcePath());
            else collection.put(op.resource().getResourcePath(), op.resource());
        }
        operations.stream().map(op -> op.resource().getResourcePath().type()).distinct()
            .forEach(type -> listeners.forEach(l -> l.accept(type)));
    }

    public void addListener(Consumer<ResourceType> listener) { listeners.add(listener); }

    public void removeListener(Consumer<ResourceType> listener) { listeners.remove(listener); }

    public interface MetaRegistry {
        void register(ResourceTypeMeta<?> meta);
    }
}
