package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A column of an ORDER BY clause: the column key and the direction. On the wire it is the column
 * key followed by the ordinal of the sort order.
 */
public class OrderedColumnKey extends ColumnKey {

    private SortOrder sortOrder = SortOrder.getDefault();

    /** For the wire. */
    public OrderedColumnKey() {
    }

    public OrderedColumnKey(String qualifier, SortOrder sortOrder) {
        this(new ColumnKey(qualifier), sortOrder);
    }

    public OrderedColumnKey(String family, String qualifier, SortOrder sortOrder) {
        this(new ColumnKey(family, qualifier), sortOrder);
    }

    public OrderedColumnKey(ColumnKey columnKey, SortOrder sortOrder) {
        super(columnKey);
        this.sortOrder = sortOrder == null ? SortOrder.getDefault() : sortOrder;
    }

    /** The column key alone, without the direction. */
    public ColumnKey getColumnKey() {
        return new ColumnKey(family, qualifier);
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, sortOrder.ordinal());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        sortOrder = SortOrder.values()[WritableUtils.readVInt(in)];
    }

    /**
     * Two ordered keys must also agree on the direction; against a plain ColumnKey only the name
     * counts, as in ColumnKey.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        return !(obj instanceof OrderedColumnKey) || ((OrderedColumnKey) obj).sortOrder == sortOrder;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + sortOrder;
    }
}
