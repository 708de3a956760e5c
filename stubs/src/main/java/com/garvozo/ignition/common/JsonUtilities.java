// Stand-in for the gateway host: JSON helpers.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.TreeMap;

public class JsonUtilities {
    /** A deep copy whose objects list their keys in sorted order. */
    public static JsonElement createDeterministicCopy(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            new TreeMap<>(element.getAsJsonObject().asMap()).forEach((k, v) -> copy.add(k, createDeterministicCopy(v)));
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(e -> copy.add(createDeterministicCopy(e)));
            return copy;
        }
        return element.deepCopy();
    }
}
