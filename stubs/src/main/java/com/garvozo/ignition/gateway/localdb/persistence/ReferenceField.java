// Stand-in for the gateway host: a foreign key: the local id column that points at a row of another table.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;

public class ReferenceField<R extends PersistentRecord> extends SFieldMeta {
    private final RecordMeta<R> target;
    private final LongField localField;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> target, String name, LongField localField) {
        super(meta, name);
        this.target = target;
        this.localField = localField;
    }

    public RecordMeta<R> getTarget() { return target; }

    public LongField getLocalField() { return localField; }
}
