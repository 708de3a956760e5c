// Stand-in for the gateway host: a profile type a module offers, with the settings record its profiles use.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class ExtensionPoint<S extends PersistentRecord> {
    private final String typeId;
    private final RecordMeta<S> settingsMeta;

    protected ExtensionPoint(String typeId, RecordMeta<S> settingsMeta) {
        this.typeId = typeId;
        this.settingsMeta = settingsMeta;
    }

    public String getTypeId() { return typeId; }

    public RecordMeta<S> getSettingsMeta() { return settingsMeta; }

    public abstract AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profile, S settings);
}
