// Stand-in for the gateway host: turns records of the old internal database into resource changes.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;

import java.util.List;

import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public interface IdbMigrationStrategy {
    String getStrategyName();

    List<SRecordMeta<? extends SRecordInstance>> getRecordMetas();

    MigrationResult migrate(MigrationContext context);

    /** The tables of the records this strategy migrates. */
    default List<String> getTableNames() { return getRecordMetas().stream().map(SRecordMeta::getTableName).toList(); }

    record MigrationResult(List<ChangeOperation> operations, List<String> tableNames) { }
}
