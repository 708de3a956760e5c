// Stand-in for the gateway host: the messages of a failed validation, overall and by field.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ValidationErrors {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, List<String>> fieldMessages = new LinkedHashMap<>();

    public static Builder newBuilder() { return new Builder(); }

    public List<String> getMessages() { return messages; }

    public Map<String, List<String>> getFieldMessages() { return fieldMessages; }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        JsonArray all = new JsonArray();
        messages.forEach(all::add);
        json.add("messages", all);
        JsonObject fields = new JsonObject();
        fieldMessages.forEach((field, list) -> {
            JsonArray array = new JsonArray();
            list.forEach(array::add);
            fields.add(field, array);
        });
        json.add("fieldMessages", fields);
        return json;
    }

    public static class Builder {
        private final ValidationErrors errors = new ValidationErrors();

        public Builder addMessage(String message) {
            errors.messages.add(message);
            return this;
        }

        public Builder addFieldMessage(String field, String message) {
            errors.fieldMessages.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
            return this;
        }

        public Optional<ValidationErrors> buildIfNotEmpty() {
            return errors.messages.isEmpty() && errors.fieldMessages.isEmpty() ? Optional.empty() : Optional.of(errors);
        }
    }
}
