// Stand-in for the gateway host: what the gateway knows of a resource type: its Gson, codec, validator and route delegate.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Optional;
import java.util.function.Consumer;

public class ResourceTypeMeta<T> {
    private final Class<T> type;
    private ResourceType resourceType;
    private ResourceRouteDelegate<T> routeDelegate;
    private final GsonBuilder gsonBuilder = new GsonBuilder();
    private Gson gson;
    private ResourceValidator<T> validator;
    private final Codec codec = new Codec();

    private ResourceTypeMeta(Class<T> type) { this.type = type; }

    public static <T> Builder<T> newBuilder(Class<T> type) { return new Builder<>(type); }

    public ResourceType getResourceType() { return resourceType; }

    public Gson getGson() { return gson; }

    public Codec getCodec() { return codec; }

    public Optional<ResourceValidator<T>> getValidator() { return Optional.ofNullable(validator); }

    public Optional<ResourceRouteDelegate<T>> getRouteDelegate() { return Optional.ofNullable(routeDelegate); }

    /** Reads and writes a config as the resource's config.json. */
    public class Codec {
        public void encode(T config, Resource.Builder builder) { builder.putData("config.json", gson.toJson(config)); }

        public T decode(Resource resource) { return gson.fromJson(resource.getDataAsString("config.json"), type); }
    }

    public static class Builder<T> {
        private final ResourceTypeMeta<T> meta;

        private Builder(Class<T> type) { meta = new ResourceTypeMeta<>(type); }

        public Builder<T> resourceType(ResourceType resourceType) {
            meta.resourceType = resourceType;
            return this;
        }

        /**
         * In this stub this method and the next ignore their arguments, so no category or default
         * config is kept; the gateway's builder stores the default config for new resources of the
         * type.
         */
        public Builder<T> categoryName(String name) { return this; }

        public Builder<T> defaultConfig(T config) { return this; }

        public Builder<T> buildRouteDelegate(Consumer<ResourceRouteDelegate.Builder<T>> build) {
            ResourceRouteDelegate.Builder<T> builder = new ResourceRouteDelegate.Builder<>();
            build.accept(builder);
            meta.routeDelegate = builder.build();
            return this;
        }

        public Builder<T> buildGson(Consumer<GsonBuilder> build) {
            build.accept(meta.gsonBuilder);
            return this;
        }

        public Builder<T> withValidator(ResourceValidator<T> validator) {
            meta.validator = validator;
            return this;
        }

        public ResourceTypeMeta<T> build() {
            meta.gson = meta.gsonBuilder.create();
            return meta;
        }
    }
}
