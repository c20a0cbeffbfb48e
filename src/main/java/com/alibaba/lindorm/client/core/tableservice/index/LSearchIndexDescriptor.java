/*
 * Describes one search index, meaning its namespace, name, data table, state and indexed columns,
 * and converts it between a binary stream and the public search index descriptor type.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LSearchIndexDescriptor extends LIndexBaseDescriptor {
    private List<ColumnKey> indexedColumns = new ArrayList<ColumnKey>();

    public LSearchIndexDescriptor() {

    }

    /**
     * Builds the wire form from a public descriptor plus a namespace that the public type is not
     * asked for. The column list is taken as the descriptor's getter returns it.
     */
    public LSearchIndexDescriptor(String namespace, LindormSearchIndexDescriptor desc) {
        this.namespace = namespace;
        this.indexName = desc.getIndexName();
        this.dataTableName = desc.getDataTableName();
        this.indexedColumns = desc.getIndexedColumns();
        this.indexState = desc.getIndexState();
    }

    public List<ColumnKey> getIndexedColumns() {
        return indexedColumns;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The write order must match readFrom: inherited part, the three names, the state as its
        // constant name, then the column count and columns. indexState must be non-null here
        // because name() is called on it.
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, indexName);
        WritableUtils.writeString(out, dataTableName);
        WritableUtils.writeString(out, indexState.name());

        WritableUtils.writeVInt(out, indexedColumns.size());
        for (ColumnKey indexedColumn : indexedColumns) {
            indexedColumn.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        namespace = WritableUtils.readString(in);
        indexName = WritableUtils.readString(in);
        dataTableName = WritableUtils.readString(in);
        // The state travels as its constant name, so valueOf throws IllegalArgumentException when
        // the name read is not an IndexState constant.
        indexState = IndexState.valueOf(WritableUtils.readString(in));

        int numIndexedColumns = WritableUtils.readVInt(in);
        // Each read replaces the column list with a new one sized to the count, so columns from an
        // earlier read do not remain.
        indexedColumns = new ArrayList<ColumnKey>(numIndexedColumns);
        for (int i = 0; i < numIndexedColumns; i++) {
            ColumnKey indexedColumn = new ColumnKey();
            indexedColumn.readFrom(in);
            indexedColumns.add(indexedColumn);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints e.g. Search Index [idx] on ns.t, followed by a tab-indented line such as Indexed
        // columns: [a, b].
        builder.append("Search Index [").append(indexName).append("] on ").append(namespace).append(".")
                .append(dataTableName).append("\n");
        builder.append("\tIndexed columns: [");
        for (int i = 0; i < indexedColumns.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }

            ColumnKey indexedColumn = indexedColumns.get(i);
            builder.append(indexedColumn);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * The namespace is not passed on. The column list is copied into a new ArrayList, while the
     * ColumnKey elements themselves are shared.
     */
    public LindormSearchIndexDescriptor toLindormSearchIndexDescriptor() {
        LindormSearchIndexDescriptor lsid = new LindormSearchIndexDescriptor(getIndexName(), getDataTableName());
        lsid.setIndexState(getIndexState());
        lsid.setIndexedColumns(new ArrayList<ColumnKey>(getIndexedColumns()));
        return lsid;
    }
}
