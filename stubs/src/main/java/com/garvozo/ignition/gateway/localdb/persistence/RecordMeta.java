// Stand-in for the gateway host: a record table; its record class's bundle is added under the class's simple name.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.BundleUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SRecordMeta;

public class RecordMeta<T extends PersistentRecord> extends SRecordMeta<T> {
    private final List<IRecordListener<T>> listeners = new CopyOnWriteArrayList<>();

    public RecordMeta(Class<T> recordClass, String tableName) {
        super(recordClass, tableName);
        BundleUtil.get().addBundle(recordClass);
    }

    public void addRecordListener(IRecordListener<T> listener) { listeners.add(listener); }

    public void removeRecordListener(IRecordListener<T> listener) { listeners.remove(listener); }
}
