// Stand-in for the gateway host: the "Id" key column of a table.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SRecordMeta;

public class IdentityField extends LongField {
    public IdentityField(SRecordMeta<?> meta) { super(meta, "Id"); }
}
