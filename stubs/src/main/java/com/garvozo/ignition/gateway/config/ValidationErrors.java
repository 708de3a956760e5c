// Stand-in for the gateway host: the messages of a failed validation, overall and by field.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ValidationErrors {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, List<String>> fieldMessages = new LinkedHashMap<>();

    public static Builder newBuilder() { return new Builder(); }

    public Map<String, List<String>> getFieldMessages() { return fieldMessages; }

    /** {"messages": [...], "fieldMessages": {field: [...]}} */
    public JsonElement toJson() { return new Gson().toJsonTree(this); }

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
