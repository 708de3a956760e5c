// Stand-in for the gateway host: a long integer column.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.gson.JsonElement;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordMeta;

public class LongField extends SFieldMeta {
    public LongField(SRecordMeta<?> meta, String name) { super(meta, name); }

    @Override
    public Object fromJson(JsonElement value) { return value.getAsLong(); }
}
