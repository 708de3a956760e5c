// Stand-in for the gateway host: encodes a record as JSON: each field under its custom dotted name (nested as objects) or its
// own name with a lower-case first letter; identity, foreign-key, ignored and secret fields left out.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import simpleorm.dataset.SFieldMeta;

public class DefaultRecordEncodingDelegate {
    private final Map<SFieldMeta, String> customNames;
    private final Set<SFieldMeta> ignoredFields;
    private final Set<SFieldMeta> secretFields;
    private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;

    public DefaultRecordEncodingDelegate(Map<SFieldMeta, String> customNames, Set<SFieldMeta> ignoredFields, Set<SFieldMeta> secretFields,
                                         Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
                                         Function<PersistentRecord, String> nameFunction) {
        this.customNames = customNames;
        this.ignoredFields = ignoredFields;
        this.secretFields = secretFields;
        this.fieldEncoders = fieldEncoders;
    }

    public static Builder newBuilder() { return new Builder(); }

    protected Gson getSecretGson() { return new Gson(); }

    public JsonElement encodeRecord(RecordEncodingContext context) {
        PersistentRecord rec = context.getPersistentRecord();
        JsonObject json = new JsonObject();
        var keys = rec.getMeta().getFields().stream()
            .filter(ReferenceField.class::isInstance).map(f -> ((ReferenceField<?>) f).getLocalField()).toList();
        for (SFieldMeta field : rec.getMeta().getFields()) {
            if (field instanceof IdentityField || field instanceof ReferenceField || keys.contains(field)
                || ignoredFields.contains(field) || secretFields.contains(field)) continue;
            if (fieldEncoders.containsKey(field)) {
                fieldEncoders.get(field).accept(rec, json);
                continue;
            }
            String name = customNames.getOrDefault(field, Character.toLowerCase(field.getFieldName().charAt(0)) + field.getFieldName().substring(1));
            JsonObject target = json;
            String[] parts = name.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                if (!target.has(parts[i])) target.add(parts[i], new JsonObject());
                target = target.getAsJsonObject(parts[i]);
            }
            Object value = rec.getObject(field);
            target.add(parts[parts.length - 1], value == null ? JsonNull.INSTANCE
                : value instanceof Number n ? new JsonPrimitive(n)
                : value instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(value.toString()));
        }
        return json;
    }

    public static class Builder {
        private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders = new HashMap<>();

        public Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
            fieldEncoders.put(field, encoder);
            return this;
        }

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate(Map.of(), Set.of(), Set.of(), fieldEncoders, rec -> null);
        }
    }
}
