// Stand-in for the gateway host: keeps the current resources of one type, named by path, and tells of their changes.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public abstract class NamedResourceHandler<T> {
    private final GatewayContext context;
    private final ResourceTypeMeta<T> meta;
    private final Consumer<ResourceType> listener = type -> { if (type.equals(getMeta().getResourceType())) refresh(false); };
    private Map<String, Resource> resources = Map.of();
    private volatile Map<String, DecodedResource<T>> decoded = Map.of();

    protected NamedResourceHandler(GatewayContext context, ResourceTypeMeta<T> meta) {
        this.context = context;
        this.meta = meta;
    }

    private ResourceTypeMeta<T> getMeta() { return meta; }

    public void startup() { onStartup(); }

    public void shutdown() { onShutdown(); }

    protected void onStartup() {
        context.getConfigurationManager().addListener(listener);
        refresh(true);
    }

    protected void onShutdown() { context.getConfigurationManager().removeListener(listener); }

    protected abstract boolean filter(DecodedResource<T> resource);

    protected void onInitialResources(List<DecodedResource<T>> resources) { }

    protected void onResourceAdded(DecodedResource<T> resource) { }

    protected void onResourceRemoved(DecodedResource<T> resource) { }

    protected void onResourceUpdated(ModifiedResource<T> resource) { }

    public Optional<DecodedResource<T>> findResource(String name) { return Optional.ofNullable(decoded.get(name)); }

    public List<DecodedResource<T>> getResources() { return new ArrayList<>(decoded.values()); }

    private synchronized void refresh(boolean initial) {
        Map<String, Resource> now = new LinkedHashMap<>();
        Map<String, DecodedResource<T>> nowDecoded = new LinkedHashMap<>();
        for (Resource r : context.getConfigurationManager().getResources(meta.getResourceType())) {
            DecodedResource<T> d = new DecodedResource<>(r.getResourcePath().name(), meta.getCodec().decode(r));
            if (filter(d)) {
                now.put(d.name(), r);
                nowDecoded.put(d.name(), d);
            }
        }
        Map<String, Resource> before = resources;
        Map<String, DecodedResource<T>> beforeDecoded = decoded;
        resources = now;
        decoded = nowDecoded;
        if (initial) {
            onInitialResources(new ArrayList<>(nowDecoded.values()));
            return;
        }
        beforeDecoded.forEach((name, d) -> { if (!now.containsKey(name)) onResourceRemoved(d); });
        nowDecoded.forEach((name, d) -> {
            if (!before.containsKey(name)) onResourceAdded(d);
            else if (!Objects.equals(before.get(name).getDataAsString("config.json"), now.get(name).getDataAsString("config.json")))
                onResourceUpdated(new ModifiedResource<>(beforeDecoded.get(name), d));
        });
    }
}
