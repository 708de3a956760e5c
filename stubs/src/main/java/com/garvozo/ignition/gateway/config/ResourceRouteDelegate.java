// Stand-in for the gateway host: which resource routes the gateway makes for a resource type, and extra fields of their answers.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.JsonElement;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class ResourceRouteDelegate<T> {
    public enum ApiCapability {
        List_Resources, Get_Resource, Create_Resource, Update_Resource, Delete_Resource, Copy_Resource, Move_Resource, Rename_Resource
    }

    private final Set<ApiCapability> capabilities = EnumSet.allOf(ApiCapability.class);
    private final Map<String, Function<T, JsonElement>> fields = new LinkedHashMap<>();

    public Set<ApiCapability> getCapabilities() { return capabilities; }

    public Map<String, Function<T, JsonElement>> getFields() { return fields; }

    public static class Builder<T> {
        private final ResourceRouteDelegate<T> delegate = new ResourceRouteDelegate<>();

        /**
         * In this stub this method and the next two ignore their arguments and just return the
         * builder, whereas the gateway's builder keeps these values for the OpenAPI description of
         * the routes it generates.
         */
        public Builder<T> openApiGroupName(String name) { return this; }

        public Builder<T> openApiTagName(String name) { return this; }

        public Builder<T> configSchema(Class<?> type) { return this; }

        public Builder<T> buildCapabilitySet(Consumer<Set<ApiCapability>> edit) {
            edit.accept(delegate.capabilities);
            return this;
        }

        public Builder<T> addField(String name, Function<T, JsonElement> field) {
            delegate.fields.put(name, field);
            return this;
        }

        public ResourceRouteDelegate<T> build() { return delegate; }
    }
}
