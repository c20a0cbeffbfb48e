/*
 * Describes a search index on a data table: its name, the table it covers, the columns it indexes
 * and its state. A new descriptor starts in IndexState.BUILDING with an empty list; columns are
 * appended one at a time through addIndexedColumn or the whole list is swapped by
 * setIndexedColumns, and toString renders the result for display.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.dml.ColumnKey;

import java.util.ArrayList;
import java.util.List;

public class LindormSearchIndexDescriptor {

    private String             indexName;

    private String             dataTableName;

    private List<ColumnKey>    indexedColumns;

    private IndexState         indexState;

    /**
     * Constructs the <code>indexName</code> SearchIndexDescriptor instance given an index name.
     */
    public LindormSearchIndexDescriptor(String indexName, String dataTable){
        // The list must be mutable because addIndexedColumn appends to it.
        this.indexedColumns = new ArrayList<>();
        this.indexName = indexName;
        this.dataTableName = dataTable;

        this.indexState = IndexState.BUILDING;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    /**
     * Stores the given list itself, so later addIndexedColumn calls append to it; a null list
     * makes addIndexedColumn and toString throw NullPointerException.
     */
    public void setIndexedColumns(List<ColumnKey> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public List<ColumnKey> getIndexedColumns() {
        return indexedColumns;
    }

    public void setIndexState(IndexState state) {
        this.indexState = state;
    }

    public IndexState getIndexState() {
        return indexState;
    }

    /**
     * Returns this so several columns can be added in one chained expression.
     */
    public LindormSearchIndexDescriptor addIndexedColumn(ColumnKey indexedColumn) {
        indexedColumns.add(indexedColumn);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With index i on table t and columns a and b, the output is Search Index [i] on t, a
        // newline and tab, Indexed columns: [a, b], and then the state if one is set.
        builder.append("Search Index [").append(indexName).append("] on ").append(dataTableName).append("\n");
        builder.append("\tIndexed columns: [");
        for (int i = 0; i < indexedColumns.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            ColumnKey indexedColumn = indexedColumns.get(i);
            builder.append(indexedColumn);
        }
        builder.append("], ");
        if (null != indexState) {
            builder.append(" index state (").append(indexState).append(")");
        }
        return builder.toString();
    }
}
