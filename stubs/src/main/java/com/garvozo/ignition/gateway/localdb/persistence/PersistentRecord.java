// Stand-in for the gateway host: a row of the internal database, typed getters over its columns.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SRecordInstance;

public abstract class PersistentRecord extends SRecordInstance {
    private PersistenceInterface dataSet;

    @Override
    public abstract RecordMeta<?> getMeta();

    public PersistenceInterface getDataSet() { return dataSet; }

    void setDataSet(PersistenceInterface dataSet) { this.dataSet = dataSet; }

    public String getString(StringField field) { return (String) getObject(field); }

    public void setString(StringField field, String value) { setObject(field, value); }

    public int getInt(IntField field) { return (Integer) getObject(field); }

    public Long getLong(LongField field) { return (Long) getObject(field); }

    public boolean getBoolean(BooleanField field) { return (Boolean) getObject(field); }

    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> E getEnum(EnumField<E> field) { return (E) getObject(field); }

    public <R extends PersistentRecord> R findReference(ReferenceField<R> field) {
        Long id = getLong(field.getLocalField());
        return id == null ? null : dataSet.query(new simpleorm.dataset.SQuery<>(field.getTarget())).stream()
            .filter(r -> id.equals(r.getObject(r.getMeta().getFields().get(0))))
            .findFirst().orElse(null);
    }
}
