// Stand-in for the gateway host: one row of a record table.
package simpleorm.dataset;

import java.util.HashMap;
import java.util.Map;

public abstract class SRecordInstance {
    private final Map<SFieldMeta, Object> values = new HashMap<>();

    public abstract SRecordMeta<?> getMeta();

    public Object getObject(SFieldMeta field) {
        return values.containsKey(field) ? values.get(field) : field.getDefault();
    }

    public void setObject(SFieldMeta field, Object value) { values.put(field, value); }
}
