// Stand-in for the gateway host: a boolean column.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.gson.JsonElement;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordMeta;

public class BooleanField extends SFieldMeta {
    public BooleanField(SRecordMeta<?> meta, String name) { super(meta, name); }

    public BooleanField setDefault(boolean value) {
        defaultValue = value;
        return this;
    }

    @Override
    public Object fromJson(JsonElement value) { return value.getAsBoolean(); }
}
