// Stand-in for the gateway host: a column holding an enum constant by name.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.gson.JsonElement;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordMeta;

public class EnumField<E extends Enum<E>> extends SFieldMeta {
    private final Class<E> type;

    public EnumField(SRecordMeta<?> meta, String name, Class<E> type) {
        super(meta, name);
        this.type = type;
    }

    public EnumField<E> setDefault(E value) {
        defaultValue = value;
        return this;
    }

    @Override
    public Object fromJson(JsonElement value) { return Enum.valueOf(type, value.getAsString()); }
}
