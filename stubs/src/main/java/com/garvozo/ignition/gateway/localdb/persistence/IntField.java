// Stand-in for the gateway host: an integer column.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.gson.JsonElement;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordMeta;

public class IntField extends SFieldMeta {
    public IntField(SRecordMeta<?> meta, String name) { super(meta, name); }

    public IntField setDefault(int value) {
        defaultValue = value;
        return this;
    }

    @Override
    public Object fromJson(JsonElement value) { return value.getAsInt(); }
}
