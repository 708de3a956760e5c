// Stand-in for the gateway host: told of changes to the rows of a table.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

public interface IRecordListener<T> {
    void recordAdded(T record);

    void recordUpdated(T record);

    void recordDeleted(KeyValue key);
}
