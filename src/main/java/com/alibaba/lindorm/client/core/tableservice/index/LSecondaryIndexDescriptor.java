/*
 * Describes one secondary index and converts it between a binary stream and the public secondary
 * index descriptor. The description covers its names, indexed and covered columns, family and
 * table attributes, state and a set of options. Fixed fields go on the wire in a set order. The
 * condition, the option flags, the state and the first indexed column's hashed flag are instead
 * kept as named byte-array attributes through the inherited setAttribute and getAttribute. writeTo
 * first fills those attributes through setupAttributes. readFrom, after reading every fixed field,
 * restores them through initFromAttributes and then reapplies the hashed flag to the rebuilt
 * indexed column list.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.meta.CoveredColumnType;
import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LSecondaryIndexDescriptor extends LIndexBaseDescriptor {
    /**
     * setupAttributes and initFromAttributes both look values up by these keys, so each write and
     * read pair must use the same key.
     */
    private static final String      INDEX_CONDITION_ATTR               = "PARTIAL_INDEX";
    private static final String      INDEX_STORE_PK_NULLS_ATTR          = "STORE_PK_NULLS_INDEX";
    private static final String      INDEX_STORE_PK_TS_ATTR             = "STORE_PK_TS_INDEX";
    private static final String      INDEX_STORE_FAMILY_IN_QUALIFIER    = "STORE_FAMILY_IN_QUALIFIER_INDEX";
    private static final String      FIRST_INDEXCOLUMN_PK_HASHED        = "FIRST_INDEXCOLUMN_PK_HASHED";
    private static final String      INDEX_STATE                        = "INDEX_STATE";
    private static final String      SKIP_CHECK_MEANINGLESS_INDEX       = "SKIP_CHECK_MEANINGLESS_INDEX";

    /**
     * Row condition of the index. It is stored as bytes under the PARTIAL_INDEX key and handed to
     * where() on conversion; when it is null, no attribute is stored.
     */
    protected Condition              indexCondition;
    protected boolean                storePkNulls;
    protected boolean                storePkTS;
    protected boolean                storeFamilyNameInQualifier;
    /**
     * Boolean options are stored as attributes only when true. A false value leaves no attribute,
     * and the reader then keeps the field's current value.
     */
    protected boolean                skipCheckMeaninglessIndex          = false;

    /**
     * Order matters: only the first entry's hashed flag is kept, through an attribute, and the
     * list must not be empty when writing.
     */
    protected List<IndexedColumnSchema>   indexedColumns             = new ArrayList<IndexedColumnSchema>();
    protected List<ColumnKey>        coveredColumns                      = new ArrayList<ColumnKey>();

    protected FamilyAttributes       familyAttributes = new FamilyAttributes();

    protected TableAttributes        tableAttributes = new TableAttributes();

    public LSecondaryIndexDescriptor() {
    }

    /**
     * Copies each field from the public descriptor. Lists and attribute objects are taken as its
     * getters return them, and no copy is made here.
     */
    public LSecondaryIndexDescriptor(String namespace, LindormIndexDescriptor indexDescriptor) {
        this.namespace = namespace;
        this.indexName = indexDescriptor.getIndexName();
        this.dataTableName = indexDescriptor.getDataTableName();
        this.indexedColumns = indexDescriptor.getIndexedColumns();
        this.coveredColumns = indexDescriptor.getCoveredColumns();
        this.familyAttributes = indexDescriptor.getFamilyAttributes();
        this.tableAttributes = indexDescriptor.getTableAttributes();
        this.indexCondition = indexDescriptor.getIndexCondition();
        this.storePkNulls = indexDescriptor.isStorePkNulls();
        this.indexState = indexDescriptor.getIndexState();

        this.storePkTS = indexDescriptor.isStorePkTS();
        this.storeFamilyNameInQualifier = indexDescriptor.isStoreFamilyNameInQualifier();
        this.skipCheckMeaninglessIndex = indexDescriptor.isSkipCheckMeaninglessIndex();
    }

    public List<ColumnKey> getCoveredColumns() {
        return coveredColumns;
    }

    public void setCoveredColumns(List<ColumnKey> coveredColumns) {
        this.coveredColumns = coveredColumns;
    }

    public List<IndexedColumnSchema> getIndexedColumns() {
        return indexedColumns;
    }

    public void setIndexedColumns(List<IndexedColumnSchema> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public FamilyAttributes getFamilyAttributes() {
        return familyAttributes;
    }

    public void setFamilyAttributes(FamilyAttributes familyAttributes) {
        this.familyAttributes = familyAttributes;
    }

    public TableAttributes getTableAttributes() {
        return tableAttributes;
    }

    public void setTableAttributes(TableAttributes tableAttributes) {
        this.tableAttributes = tableAttributes;
    }

    /**
     * Each setting becomes an attribute only when it is present or true, so a missing key leaves
     * the matching field unchanged on the read side.
     */
    private void setupAttributes() throws IOException {
        if (indexCondition != null) {
            setAttribute(INDEX_CONDITION_ATTR, SchemaUtils.conditionToBytes(indexCondition));
        }

        if (storePkNulls) {
            setAttribute(INDEX_STORE_PK_NULLS_ATTR, Bytes.toBytes(storePkNulls));
        }

        if (storePkTS) {
            setAttribute(INDEX_STORE_PK_TS_ATTR, Bytes.toBytes(storePkTS));
        }

        if (storeFamilyNameInQualifier) {
            setAttribute(INDEX_STORE_FAMILY_IN_QUALIFIER, Bytes.toBytes(storeFamilyNameInQualifier));
        }

        // Indexed columns must be non-empty here, because get(0) throws IndexOutOfBoundsException
        // on an empty list. Only the first column's hashed flag is stored, and only when it is
        // true.
        IndexedColumnSchema firstIndexedColumnSchema = indexedColumns.get(0);
        if (firstIndexedColumnSchema.isHashed()) {
            setAttribute(FIRST_INDEXCOLUMN_PK_HASHED, Bytes.toBytes(firstIndexedColumnSchema.isHashed()));
        }

        if (null != indexState) {
            // The state is stored as its ordinal, e.g. the third IndexState constant as 2, so
            // reordering the IndexState constants changes how stored states read back.
            setAttribute(INDEX_STATE, Bytes.toBytes(indexState.ordinal()));
        }
        if (skipCheckMeaninglessIndex) {
            setAttribute(SKIP_CHECK_MEANINGLESS_INDEX, Bytes.toBytes(skipCheckMeaninglessIndex));
        }
    }

    private void initFromAttributes() throws IOException {
        byte[] whereBytes = getAttribute(INDEX_CONDITION_ATTR);
        if (whereBytes != null) {
            indexCondition = SchemaUtils.bytesToCondition(whereBytes);
        }

        byte[] storePkNullsBytes = getAttribute(INDEX_STORE_PK_NULLS_ATTR);
        if (storePkNullsBytes != null) {
            storePkNulls = Bytes.toBoolean(storePkNullsBytes);
        }

        byte[] storePkTSBytes = getAttribute(INDEX_STORE_PK_TS_ATTR);
        if (storePkTSBytes != null) {
            storePkTS = Bytes.toBoolean(storePkTSBytes);
        }

        byte[] storeFamilyInQualifierBytes = getAttribute(INDEX_STORE_FAMILY_IN_QUALIFIER);
        if (storeFamilyInQualifierBytes != null) {
            storeFamilyNameInQualifier = Bytes.toBoolean(storeFamilyInQualifierBytes);
        }

        byte[] indexStateBytes = getAttribute(INDEX_STATE);
        if (null != indexStateBytes) {
            // Maps the stored ordinal back through values(); an ordinal outside the enum throws
            // ArrayIndexOutOfBoundsException.
            indexState = IndexState.values()[Bytes.toInt(indexStateBytes)];
        }

        byte[] skipCheckIndexBytes = getAttribute(SKIP_CHECK_MEANINGLESS_INDEX);
        if (skipCheckIndexBytes != null) {
            skipCheckMeaninglessIndex = Bytes.toBoolean(skipCheckIndexBytes);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Attributes are filled before super.writeTo so the values set here are in place when the
        // inherited part is written.
        setupAttributes();
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, indexName);
        WritableUtils.writeString(out, dataTableName);

        // The covered-column kind is derived from the list and written as an ordinal. For a kind
        // that IndexUtils treats as full cover, no column list follows.
        CoveredColumnType coveredColumnType = IndexUtils.resolveIndexCoveredColumnType(coveredColumns);
        WritableUtils.writeVInt(out, coveredColumnType.ordinal());
        // readFrom skips the column list only for DYNAMIC and ALL, so the stream stays aligned
        // only while isFullCover holds for exactly those two kinds.
        if (!IndexUtils.isFullCover(coveredColumnType)) {
            WritableUtils.writeVInt(out, coveredColumns.size());
            for (ColumnKey columnKey : coveredColumns) {
                columnKey.writeTo(out);
            }
        }

        WritableUtils.writeVInt(out, indexedColumns.size());
        // Each indexed column is written as its key followed by its sort-order ordinal; the hashed
        // flag is not part of this record.
        for (IndexedColumnSchema ic : indexedColumns) {
            ic.getColumnKey().writeTo(out);
            WritableUtils.writeVInt(out, ic.getSortOrder().ordinal());
        }
        // Family attributes, then table attributes, close the record, matching the read order.
        familyAttributes.writeTo(out);
        tableAttributes.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        namespace = WritableUtils.readString(in);
        indexName = WritableUtils.readString(in);
        dataTableName = WritableUtils.readString(in);

        // Starts from an empty list on each read, so covered columns from an earlier read on this
        // instance do not carry over.
        coveredColumns = CollectionUtils.newArrayList();
        CoveredColumnType coveredColumnType = CoveredColumnType.values()[WritableUtils.readVInt(in)];
        // For DYNAMIC and ALL no columns were written, so a single marker ColumnKey from
        // LindormIndexDescriptor is stored in their place.
        if (coveredColumnType == CoveredColumnType.DYNAMIC) {
            coveredColumns.add(LindormIndexDescriptor.COVERED_DYNAMIC_COLUMNS);
        } else if (coveredColumnType == CoveredColumnType.ALL) {
            coveredColumns.add(LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA);
        } else {
            int numOfCoveredColumns = WritableUtils.readVInt(in);
            for (int i = 0; i < numOfCoveredColumns; i++) {
                ColumnKey columnKey = new ColumnKey();
                columnKey.readFrom(in);
                coveredColumns.add(columnKey);
            }
        }

        int numOfIndexedColumns = WritableUtils.readVInt(in);
        // Rebuilt from the stream, with sort orders mapped back from their ordinals. The new
        // entries carry no hashed flag until the attribute is applied below.
        indexedColumns = CollectionUtils.newArrayListWithCapacity(numOfIndexedColumns);
        for (int i = 0; i < numOfIndexedColumns; i++) {
            ColumnKey columnKey = new ColumnKey();
            columnKey.readFrom(in);
            SortOrder sortOrder = SortOrder.values()[WritableUtils.readVInt(in)];
            indexedColumns.add(new IndexedColumnSchema(columnKey, sortOrder));
        }

        // These read into the existing attribute objects rather than into new ones.
        familyAttributes.readFrom(in);
        tableAttributes.readFrom(in);

        // Applied only after every fixed field has been read, so the attribute values are read
        // last.
        initFromAttributes();

        // Must follow the rebuild of indexedColumns above, which would otherwise drop the flag.
        // When the attribute is present, the list needs at least one entry.
        byte[] hashedPk = getAttribute(FIRST_INDEXCOLUMN_PK_HASHED);
        if (hashedPk != null) {
            indexedColumns.get(0).setHashed(Bytes.toBoolean(hashedPk));
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Starts like Index [ns.tbl.idx]. Each list drops its trailing comma through setLength,
        // e.g. a,b, becomes a,b.
        stringBuilder.append("Index [").append(namespace).append(".").append(dataTableName).append(".").append(indexName).append("]");

        if (!indexedColumns.isEmpty()) {
            stringBuilder.append(", indexed columns:");
            for (IndexedColumnSchema ics : indexedColumns) {
                stringBuilder.append(ics).append(",");
            }
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        stringBuilder.append(", storePkNulls:" + storePkNulls);
        stringBuilder.append(", storePkTS:" + storePkTS);
        stringBuilder.append(", storeFamilyInQualifier:" + storeFamilyNameInQualifier);
        stringBuilder.append(", skipCheckMeaninglessIndex:" + skipCheckMeaninglessIndex);
        if (null != indexState) {
            stringBuilder.append(", index state:" + indexState);
        }

        if (!coveredColumns.isEmpty()) {
            stringBuilder.append(", covered columns:");
            for (ColumnKey columnKey : coveredColumns) {
                stringBuilder.append(columnKey.toString()).append(",");
            }
            stringBuilder.setLength(stringBuilder.length() - 1);
        }

        stringBuilder.append(", family attribute:").append(SchemaUtils.tableMetaAttributesToString(familyAttributes));
        stringBuilder.append(", table attribute:").append(SchemaUtils.tableMetaAttributesToString(tableAttributes));
        return stringBuilder.toString();
    }

    /**
     * Lists are copied into new ArrayLists, while their elements, the condition and the family and
     * table attribute objects are passed on as held. The namespace is not carried over.
     */
    public LindormSecondaryIndexDescriptor toLindormSecondaryIndexDescriptor() {
        LindormSecondaryIndexDescriptor lsid = new LindormSecondaryIndexDescriptor(getIndexName(), getDataTableName());
        lsid.setIndexState(getIndexState());
        lsid.setIndexedColumns(new ArrayList<IndexedColumnSchema>(getIndexedColumns()));
        lsid.setCoveredColumns(new ArrayList<ColumnKey>(getCoveredColumns()));
        lsid.where(indexCondition);
        lsid.setStorePkNulls(storePkNulls);
        lsid.setStorePkTS(storePkTS);
        lsid.setStoreFamilyNameInQualifier(storeFamilyNameInQualifier);
        lsid.setSkipCheckMeaninglessIndex(skipCheckMeaninglessIndex);
        lsid.setFamilyAttributes(getFamilyAttributes());
        lsid.setTableAttributes(getTableAttributes());
        return lsid;
    }
}
