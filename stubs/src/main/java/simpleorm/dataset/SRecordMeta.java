// Stand-in for the gateway host: the description of a record table.
package simpleorm.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a table name and the columns that register themselves, and builds rows through a
 * no-argument constructor.
 */
public class SRecordMeta<T extends SRecordInstance> {
    private final Class<T> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new ArrayList<>();

    public SRecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }

    public List<SFieldMeta> getFields() { return fields; }

    public T newInstance() {
        try {
            return recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
