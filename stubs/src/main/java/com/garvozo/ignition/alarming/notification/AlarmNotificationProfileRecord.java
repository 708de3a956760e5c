// Stand-in for the gateway host: the record of an alarm notification profile: its name and profile type.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class AlarmNotificationProfileRecord extends PersistentRecord {
    public static final RecordMeta<AlarmNotificationProfileRecord> META = new RecordMeta<>(AlarmNotificationProfileRecord.class, "AlarmNotificationProfiles");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField Type = new StringField(META, "Type");

    @Override
    public RecordMeta<?> getMeta() { return META; }

    public String getName() { return getString(Name); }

    public String getType() { return getString(Type); }
}
