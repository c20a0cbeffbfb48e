/*
 * Describes a secondary index on a data table and reuses DescriptorAttributes for table- and
 * family-level attribute storage. Callers fill it through setters: indexed and covered columns are
 * appended or replaced as lists, an optional filter condition is set with where, and flags control
 * how primary-key nulls, primary-key write times and family names are stored. Storage settings
 * such as TTL, version counts, mutability, hash engine and family attributes are rejected by
 * throwing UnsupportedOperationException. getSchema renders the index definition, and toString
 * appends the inherited attribute collections.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LindormSecondaryIndexDescriptor extends DescriptorAttributes {

    /**
     * Shared single-instance keys named ALL and DYNAMIC that can be added through
     * addCoveredColumn.
     */
    public static final ColumnKey COVERED_ALL_COLUMNS_IN_SCHEMA = new ColumnKey("ALL");

    public static final ColumnKey COVERED_DYNAMIC_COLUMNS       = new ColumnKey("DYNAMIC");

    private String                indexName;

    private String                dataTableName;

    private TableType             type;

    private List<IndexedColumnSchema>    indexedColumns  ;

    private List<ColumnKey>   coveredColumns ;

    private IndexState            indexState;

    /**
     * Defaults to false; getSchema prints it under the label includeFamilyInQualifier.
     */
    private boolean               storeFamilyNameInQualifier = false;

    /**
     * Stays 0 until setMetaVersion is called, and getSchema prints it even then.
     */
    private int                   metaVersion;

    private Condition             indexCondition;

    /**
     * Defaults to true, unlike the other boolean flags of this class, which all start false.
     */
    private boolean               storePkNulls = true;

    /**
     * Starts false; setLocalIndex only turns it on, and no method of this class turns it back off.
     */
    private boolean               localIndex;

    private boolean               storePkTS;   // store the write time of data pk

    private boolean               skipCheckMeaninglessIndex = false;

    /**
     * Leaves indexName and dataTableName null until their setters run, so getSchema would print
     * them as null.
     */
    public LindormSecondaryIndexDescriptor(){
        this.indexedColumns = CollectionUtils.newArrayList();
        this.coveredColumns = CollectionUtils.newArrayList();
    }

    /**
     * Constructs the <code>indexName</code> LindormSecondaryIndexDescriptor instance given an index name.
     */
    public LindormSecondaryIndexDescriptor(String indexName, String dataTableName){
        this.indexName = indexName;
        this.dataTableName = dataTableName;
        this.indexedColumns = CollectionUtils.newArrayList();
        this.coveredColumns = CollectionUtils.newArrayList();
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public void setTableType(TableType type) {
        this.type = type;
    }

    public TableType getTableType() {
        return type;
    }

    public boolean isLocalIndex() {
        return localIndex;
    }

    public void setLocalIndex() {
        this.localIndex = true;
    }

    /**
     * Recreates the list when setIndexedColumns left it null, so appending still works after that.
     */
    public void addIndexedColumns(IndexedColumnSchema column) {
        if (this.indexedColumns == null) {
            this.indexedColumns = CollectionUtils.newArrayList();
        }
        this.indexedColumns.add(column);
    }

    /**
     * Keeps the caller's list itself, so later addIndexedColumns calls append to that same list.
     */
    public void setIndexedColumns(List<IndexedColumnSchema> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public List<IndexedColumnSchema> getIndexedColumns() {
        return indexedColumns;
    }

    public void addCoveredColumn(ColumnKey columnKey) {
        if (this.coveredColumns == null) {
            this.coveredColumns = CollectionUtils.newArrayList();
        }
        this.coveredColumns.add(columnKey);
    }

    public void setCoveredColumns(List<ColumnKey> coveredColumns) {
        this.coveredColumns = coveredColumns;
    }

    public List<ColumnKey> getCoveredColumns() {
        return coveredColumns;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public IndexState getIndexState() {
        return indexState;
    }

    public int getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(int metaVersion) {
        this.metaVersion = metaVersion;
    }

    /**
     * Each of these overrides throws UnsupportedOperationException instead of recording a value,
     * so code holding a DescriptorAttributes reference must not apply these storage settings to an
     * index descriptor.
     */
    @Override
    public void setMutability(Mutability mutability) {
        throw new UnsupportedOperationException("Index descriptor does not support mutability");
    }

    @Override
    public void setUsingHashEngine(boolean enableHash) {
        throw new UnsupportedOperationException("Index descriptor does not support hash engine");
    }

    @Override
    public DescriptorAttributes setTimeToLive(int ttl, TimeUnit unit) {
        throw new UnsupportedOperationException("Index descriptor does not support time to live");
    }

    @Override
    public DescriptorAttributes setMaxVersions(int maxVersions) {
        throw new UnsupportedOperationException("Index descriptor does not support max version");
    }

    @Override
    public DescriptorAttributes setMinVersions(int minVersions) {
        throw new UnsupportedOperationException("Index descriptor does not support min version");
    }

    @Override
    public DescriptorAttributes setTimeToPurgeDeletes(long timeToPurgeDelete, TimeUnit unit) {
        throw new UnsupportedOperationException("Index descriptor does not support time to purge deletes");
    }

    /**
     * Throws UnsupportedOperationException for every family name, attribute name and value.
     */
    @Override
    public void setFamilyAttributes(byte[] familyName, String name, String value) throws IllegalRequestException {
        throw new UnsupportedOperationException("Index descriptor does not support set family level attributes");
    }


    /**
     * Equal only to this same object; hashCode is not overridden.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    /**
     * Replaces any earlier condition; passing null removes it, and getSchema then leaves out the
     * where part.
     */
    public void where(Condition indexCondition) {
        this.indexCondition = indexCondition;
    }

    public Condition getIndexCondition() {
        return indexCondition;
    }

    public boolean isStorePkNulls() {
        return storePkNulls;
    }

    public void setStorePkNulls(boolean storePkNulls) {
        this.storePkNulls = storePkNulls;
    }

    public boolean isStorePkTS() {
        return storePkTS;
    }

    public void setStorePkTS(boolean storePkTS) {
        this.storePkTS = storePkTS;
    }

    public boolean isStoreFamilyNameInQualifier() {
        return storeFamilyNameInQualifier;
    }

    public void setStoreFamilyNameInQualifier(boolean storeFamilyNameInQualifier) {
        this.storeFamilyNameInQualifier = storeFamilyNameInQualifier;
    }

    /**
     * Reads position 0 directly, so an empty list throws IndexOutOfBoundsException and a null list
     * throws NullPointerException.
     */
    public IndexedColumnSchema getFirstIndexedColumn() {
        return indexedColumns.get(0);
    }

    public boolean isSkipCheckMeaninglessIndex() {
        return skipCheckMeaninglessIndex;
    }

    public void setSkipCheckMeaninglessIndex(boolean skipCheck) {
        this.skipCheckMeaninglessIndex = skipCheck;
    }

    /**
     * Returns the same field as isSkipCheckMeaninglessIndex.
     */
    public boolean getSkipCheckMeaninglessIndex() {
        return skipCheckMeaninglessIndex;
    }

    /**
     * Builds a one-line definition: for index i on table t with indexed columns rendering as a and
     * b and covered column c, it starts Secondary Index [i] on [t] (a,b) includes (c), then adds
     * the optional condition and state and the fixed list of version and flags.
     */
    public String getSchema() {
        StringBuilder builder = new StringBuilder();
        builder.append("Secondary Index [");
        builder.append(indexName);
        builder.append("] on [");
        builder.append(dataTableName);
        builder.append("] (");

        // A null or empty indexed list still yields an empty pair of parentheses, whereas the
        // covered part below is left out entirely.
        if (indexedColumns != null && indexedColumns.size() > 0) {
            for (IndexedColumnSchema ic : indexedColumns) {
                builder.append(ic.toString());
                builder.append(",");
            }
            // Drops the comma after the last column; the size check guarantees at least one comma
            // was appended, so the opening parenthesis is never cut.
            builder.setLength(builder.length() - 1);
        }
        builder.append(")");

        if (coveredColumns != null && coveredColumns.size() > 0) {
            builder.append(" includes (");
            for (ColumnKey key : coveredColumns) {
                builder.append(key);
                builder.append(",");
            }
            builder.setLength(builder.length() - 1);
            builder.append(")");
        }

        if (indexCondition != null) {
            builder.append(" where (");
            builder.append(indexCondition);
            builder.append(")");
        }

        if (null != indexState) {
            builder.append(" index state (").append(indexState).append(")");
        }

        builder.append(", MetaVerion: ").append(metaVersion);

        builder.append(", storePkNulls (")
               .append(storePkNulls)
               .append(")");
        builder.append(", storePkTS (")
               .append(storePkTS)
               .append(")");
        builder.append(", skipCheckMeaninglessIndex (")
               .append(skipCheckMeaninglessIndex)
               .append(")");
        builder.append(", includeFamilyInQualifier (")
               .append(storeFamilyNameInQualifier)
               .append(")");

        // name() is used, so the enum constant's declared name is printed.
        if (type != null) {
            builder.append(", table type: ").append(type.name());
        }
        return builder.toString();
    }

    /**
     * Extends getSchema with the inherited table and family attribute collections rendered by
     * their own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getSchema());
        builder.append(", TABLE_ATTR: ")
               .append(tableAttributes.toString());
        builder.append(", FAMILY_ATTR: ").append(familyAttributes.toString());

        return builder.toString();
    }
}
