// Stand-in for the gateway host: a text column.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordMeta;

public class StringField extends SFieldMeta {
    public StringField(SRecordMeta<?> meta, String name) { super(meta, name); }
}
