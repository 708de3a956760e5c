// Stand-in for the gateway host: record helpers.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Optional;

public class RecordUtils {
    /** The text column called "Name", if the table has one. */
    public static Optional<StringField> findNameField(RecordMeta<?> meta) {
        return meta.getFields().stream()
            .filter(f -> f instanceof StringField && f.getFieldName().equals("Name"))
            .map(StringField.class::cast)
            .findFirst();
    }
}
