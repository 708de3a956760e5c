// Stand-in for the gateway host: a session on the internal database.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class PersistenceSession implements AutoCloseable {
    private final PersistenceInterface db;

    PersistenceSession(PersistenceInterface db) { this.db = db; }

    public <T extends SRecordInstance> List<T> query(SQuery<T> query) { return db.query(query); }

    @Override
    public void close() { }
}
