// Stand-in for the gateway host: a configuration resource: data files and attributes at a path of a collection.
package com.garvozo.ignition.common.resourcecollection;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Resource {
    private final String collection;
    private final ResourcePath path;
    private final Map<String, byte[]> data;
    private final Map<String, Object> attributes;

    private Resource(Builder b) {
        collection = b.collection;
        path = b.path;
        data = Map.copyOf(b.data);
        attributes = Map.copyOf(b.attributes);
    }

    public static Builder newBuilder() { return new Builder(); }

    public Builder toBuilder() {
        Builder b = newBuilder().setResourceCollectionName(collection).setResourcePath(path);
        b.data.putAll(data);
        b.attributes.putAll(attributes);
        return b;
    }

    public String getResourceCollectionName() { return collection; }

    public ResourcePath getResourcePath() { return path; }

    public String getDataAsString(String key) {
        byte[] bytes = data.get(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static class Builder {
        private String collection;
        private ResourcePath path;
        private final Map<String, byte[]> data = new TreeMap<>();
        private final Map<String, Object> attributes = new TreeMap<>();

        public String getResourceCollectionName() { return collection; }

        public Builder setResourceCollectionName(String collection) {
            this.collection = collection;
            return this;
        }

        public ResourcePath getResourcePath() { return path; }

        public Builder setResourcePath(ResourcePath path) {
            this.path = path;
            return this;
        }

        public Builder setOverridable(boolean overridable) { return setAttribute("overridable", overridable); }

        public Builder setDocumentation(String documentation) { return setAttribute("documentation", documentation); }

        public Builder setAttribute(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        public Builder putData(String key, String text) {
            data.put(key, text.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public Resource build() { return new Resource(this); }
    }
}
