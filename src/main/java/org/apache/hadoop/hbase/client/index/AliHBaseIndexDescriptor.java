package org.apache.hadoop.hbase.client.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.TableName;

/**
 * Describes a secondary index of a data table: its name, the columns it is keyed on, in order,
 * and the columns it covers. Covering {@link AliHBaseColumn#COVER_ALL} covers every column of the
 * data table.
 */
public class AliHBaseIndexDescriptor {

    private final String               indexName;
    private final TableName            dataTable;
    private final List<AliHBaseColumn> indexedColumns = new ArrayList<>();
    private final Set<AliHBaseColumn>  coveredColumns = new LinkedHashSet<>();

    public AliHBaseIndexDescriptor(String indexName, TableName dataTable) {
        if (indexName == null || indexName.isEmpty()) {
            throw new IllegalArgumentException("index name must not be null or empty");
        }
        if (dataTable == null) {
            throw new IllegalArgumentException("data table must not be null");
        }
        this.indexName = indexName;
        this.dataTable = dataTable;
    }

    public String getIndexName() {
        return indexName;
    }

    public TableName getDataTable() {
        return dataTable;
    }

    /**
     * Adds a column to the index key, ascending; the key is made of the columns in the order they
     * are added.
     */
    public void addIndexedColumn(byte[] family, byte[] qualifier) {
        indexedColumns.add(AliHBaseColumn.createIndexedColumn(family, qualifier));
    }

    public void addIndexedColumn(byte[] family, byte[] qualifier, AliHBaseColumn.SortOrder sortOrder) {
        indexedColumns.add(AliHBaseColumn.createIndexedColumn(family, qualifier, sortOrder));
    }

    /**
     * Makes the index also store the given column, so queries through the index can return it.
     */
    public void addCoveredColumn(byte[] family, byte[] qualifier) {
        coveredColumns.add(AliHBaseColumn.createCoveredColumn(family, qualifier));
    }

    /**
     * Makes the index store every column of the data table.
     */
    public void setCoveredAllColumns() {
        coveredColumns.clear();
        coveredColumns.add(AliHBaseColumn.COVER_ALL);
    }

    public boolean isCoveredAllColumns() {
        return coveredColumns.contains(AliHBaseColumn.COVER_ALL);
    }

    public List<AliHBaseColumn> getIndexedColumns() {
        return Collections.unmodifiableList(indexedColumns);
    }

    public Set<AliHBaseColumn> getCoveredColumns() {
        return Collections.unmodifiableSet(coveredColumns);
    }

    @Override
    public String toString() {
        return "INDEX " + indexName + " ON " + dataTable + " " + indexedColumns + " INCLUDE "
                + coveredColumns;
    }
}
