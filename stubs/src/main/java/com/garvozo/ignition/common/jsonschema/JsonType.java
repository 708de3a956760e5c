// Stand-in for the gateway host: JSON schema types.
package com.garvozo.ignition.common.jsonschema;

public enum JsonType {
    ARRAY, BOOLEAN, STRING;

    @Override
    public String toString() { return name().toLowerCase(); }
}
