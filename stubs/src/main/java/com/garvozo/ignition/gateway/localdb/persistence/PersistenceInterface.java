// Stand-in for the gateway host: the internal database, rows kept in memory as JSON objects by table name.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class PersistenceInterface {
    private final JsonObject tables;

    public PersistenceInterface(JsonObject tables) { this.tables = tables; }

    public PersistenceSession getSession(PersistenceInterface dataSet) { return new PersistenceSession(dataSet); }

    public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        List<T> result = new ArrayList<>();
        JsonArray rows = tables.has(query.getMeta().getTableName())
            ? tables.getAsJsonArray(query.getMeta().getTableName()) : new JsonArray();
        for (JsonElement row : rows) {
            T rec = query.getMeta().newInstance();
            for (SFieldMeta field : query.getMeta().getFields()) {
                JsonElement value = row.getAsJsonObject().get(field.getFieldName());
                if (value != null && !value.isJsonNull()) rec.setObject(field, field.fromJson(value));
            }
            if (rec instanceof PersistentRecord p) p.setDataSet(this);
            result.add(rec);
        }
        return result;
    }
}
