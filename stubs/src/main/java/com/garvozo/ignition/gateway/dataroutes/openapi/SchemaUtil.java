// Stand-in for the gateway host: builds JSON schemas.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;

public class SchemaUtil {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final JsonObject schema = new JsonObject();

        public Builder type(JsonType type) {
            schema.addProperty("type", type.toString());
            return this;
        }

        public Builder items(JsonType type) {
            JsonObject items = new JsonObject();
            items.addProperty("type", type.toString());
            schema.add("items", items);
            return this;
        }

        public JsonObject build() { return schema; }
    }
}
