// Stand-in for the gateway host: a query of all rows of one table.
package simpleorm.dataset;

public class SQuery<T extends SRecordInstance> {
    private final SRecordMeta<T> meta;

    public SQuery(SRecordMeta<T> meta) { this(meta, SSelectMode.SALL); }

    public SQuery(SRecordMeta<T> meta, SSelectMode mode) { this.meta = meta; }

    public SRecordMeta<T> getMeta() { return meta; }
}
