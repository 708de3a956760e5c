// Stand-in for the gateway host: a record being encoded during a migration.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class RecordEncodingContext {
    private final MigrationContext migrationContext;
    private final PersistentRecord record;

    public RecordEncodingContext(MigrationContext migrationContext, PersistentRecord record) {
        this.migrationContext = migrationContext;
        this.record = record;
    }

    public MigrationContext getMigrationContext() { return migrationContext; }

    public PersistentRecord getPersistentRecord() { return record; }
}
