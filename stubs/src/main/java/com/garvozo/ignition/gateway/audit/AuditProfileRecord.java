// Stand-in for the gateway host: the record of an audit profile.
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class AuditProfileRecord extends PersistentRecord {
    public static final RecordMeta<AuditProfileRecord> META = new RecordMeta<>(AuditProfileRecord.class, "AuditProfiles");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");

    @Override
    public RecordMeta<?> getMeta() { return META; }

    public String getName() { return getString(Name); }
}
