// Stand-in for the gateway host: migrates each profile record of one type, with its settings record, to a profile config
// resource in "core" named after the profile: {"profileType": type, "settings": encoded settings}.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.ArrayList;
import java.util.List;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public class ExtensionPointRecordMigrationStrategy implements IdbMigrationStrategy {
    private final String typeId;
    private ResourceType resourceType;
    private RecordMeta<AlarmNotificationProfileRecord> profileMeta;
    private ReferenceField<?> foreignKey;
    private RecordMeta<? extends PersistentRecord> settingsMeta;
    private DefaultRecordEncodingDelegate encoder;

    private ExtensionPointRecordMigrationStrategy(String typeId) { this.typeId = typeId; }

    public static Builder newBuilder(String typeId) { return new Builder(typeId); }

    @Override
    public String getStrategyName() { return typeId + " profiles"; }

    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() { return List.of(profileMeta, settingsMeta); }

    @Override
    public MigrationResult migrate(MigrationContext context) {
        List<ChangeOperation> operations = new ArrayList<>();
        var session = context.getPersistenceSession();
        for (var profile : session.query(new SQuery<>(profileMeta))) {
            if (!typeId.equals(profile.getType())) continue;
            for (PersistentRecord settings : session.query(new SQuery<>(settingsMeta))) {
                if (!profile.getLong(AlarmNotificationProfileRecord.Id).equals(settings.getObject(foreignKey.getLocalField()))) continue;
                JsonObject config = new JsonObject();
                config.addProperty("profileType", typeId);
                config.add("settings", encoder.encodeRecord(new RecordEncodingContext(context, settings)));
                operations.add(ChangeOperation.newCreateOp(LastModification.update(Resource.newBuilder()
                    .setResourceCollectionName("core")
                    .setResourcePath(resourceType.childPath(profile.getName()))
                    .putData("config.json", new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(config))
                    .build(), "migration")));
            }
        }
        return new MigrationResult(operations, getTableNames());
    }

    public static class Builder {
        private final ExtensionPointRecordMigrationStrategy strategy;

        private Builder(String typeId) { strategy = new ExtensionPointRecordMigrationStrategy(typeId); }

        public Builder resourceType(ResourceType type) {
            strategy.resourceType = type;
            return this;
        }

        public Builder profileMeta(RecordMeta<AlarmNotificationProfileRecord> meta) {
            strategy.profileMeta = meta;
            return this;
        }

        public Builder settingsRecordForeignKey(ReferenceField<?> key) {
            strategy.foreignKey = key;
            return this;
        }

        public Builder settingsMeta(RecordMeta<? extends PersistentRecord> meta) {
            strategy.settingsMeta = meta;
            return this;
        }

        public Builder withSettingsEncoder(DefaultRecordEncodingDelegate encoder) {
            strategy.encoder = encoder;
            return this;
        }

        public ExtensionPointRecordMigrationStrategy build() { return strategy; }
    }
}
