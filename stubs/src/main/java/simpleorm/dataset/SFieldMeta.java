// Stand-in for the gateway host: a column of a record table.
package simpleorm.dataset;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;

public abstract class SFieldMeta {
    private final String name;
    private final FormMeta formMeta = new FormMeta();
    protected Object defaultValue;

    protected SFieldMeta(SRecordMeta<?> meta, String name) {
        this.name = name;
        meta.getFields().add(this);
    }

    public String getFieldName() { return name; }

    public Object getDefault() { return defaultValue; }

    public FormMeta getFormMeta() { return formMeta; }

    /** Turns a value read from the stand-in's JSON data into this column's type. */
    public Object fromJson(JsonElement value) { return value.getAsString(); }
}
