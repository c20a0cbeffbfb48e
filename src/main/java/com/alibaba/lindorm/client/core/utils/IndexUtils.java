/*
 * Turns data-table column keys into the keys and qualifiers they take in an index table, and
 * builds an index table's type and column schema from an index descriptor and the data table's
 * metadata. The mapping depends on three traits of the index meta: its covered-column type,
 * whether it is local, and whether it stores the family in the qualifier. createIndexTableSchema
 * resolves the table type and covered type first, then appends columns in one running position
 * order. The other members are key names and string builders for index table, full and build-task
 * names.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.meta.CoveredColumnType;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.Mutability;

import java.util.List;
import java.util.Set;

public class IndexUtils {
    /**
     * Configuration key names paired with default values; nothing in this class reads them.
     */
    public static final String MAX_INDEX_NUM_KEY       = "lindorm.max.index.number";
    public static final int    DEFAULT_MAX_INDEX_NUM   = 5;

    public static final String MAX_NUM_INDEXED_NON_PRIMARY_KEY_COLUMNS = "lindorm.indexed.non.primary.key.columns.max";
    public static final int    DEFAULT_MAX_NUM_INDEXED_NON_PRIMARY_KEY_COLUMNS   = 3;

    public static final String MAX_NUM_COVERED_COLUMNS = "lindorm.covered.columns.max";
    public static final int    DEFAULT_MAX_NUM_COVERED_COLUMNS   = 5;

    public static final String SINGLE_ZONE_CHECK_KEY = "lindorm.single.zone.check.index";
    /**
     * Not final, unlike the other defaults, so assigning it changes the value every later reader
     * in the JVM sees.
     */
    public static       boolean DEFAULT_SINGLE_ZONE_CHECK = true;

    public static final String INDEX_NAMES_KEY = "INDEX_NAMES";
    /**
     * Byte forms are computed once with Bytes.toBytes so callers can reuse them instead of
     * converting the string each time.
     */
    public static final byte[] INDEX_NAMES_KEY_BYTES = Bytes.toBytes(INDEX_NAMES_KEY);
    public static final String INDEX_META_KEY = "INDEX_META";

    public static final String INDEX_ID_KEY = "INDEX_ID";
    public static final byte[] INDEX_ID_KEY_BYTES = Bytes.toBytes(INDEX_ID_KEY);

    public static final String SILENCE_INDEXES_KEY = "SILENCE_INDEXES";
    public static final byte[] SILENCE_INDEXES_KEY_BYTES = Bytes.toBytes(SILENCE_INDEXES_KEY);
    // LindormIndexDescriptor
    public static final String INDEX_COVERED_COLUMN_TYPE = "INDEX_COVERED_TYPE";
    public static final String INDEX_STATE_KEY = "INDEX_STATE";
    public static final String INDEX_NAME_KEY = "INDEX_NAME";
    public static final String INDEX_CREATE_CONDITION_KEY = "INDEX_CREATE_CONDITION";
    public static final String INDEX_STORE_PK_NULLS_KEY = "INDEX_STORE_PK_NULLS";
    public static final String INDEX_STORE_FAMILY_IN_QUALIFIER = "INDEX_STORE_FAMILY_IN_QUALIFIER";
    public static final String INDEX_STORE_PK_TS_KEY = "INDEX_STORE_PK_TS";

    /**
     * Distinguish qualifier that represent dynamic index column key in data
     * table.
     */
    public static ColumnKey getDataColumnKeyForDynamicColumn(String indexQualifier) {
        // Splits at the first separator only: for "f<sep>a<sep>b" the family is "f" and the
        // qualifier "a<sep>b". Without a separator indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int splitPoint = indexQualifier.indexOf(SchemaUtils.COLUMN_NAME_SEPARATOR);
        String family = indexQualifier.substring(0, splitPoint);
        String qualifier = indexQualifier.substring(splitPoint + 1);
        return new ColumnKey(family, qualifier);
    }

    /**
     * Reads the two deciding flags from the index meta and lets doGetIndexColumnQualifier choose
     * the form.
     */
    public static byte[] getIndexColumnQualifier(ColumnKey dataColumnKey, TableMeta indexMeta) {
        return doGetIndexColumnQualifier(dataColumnKey, indexMeta.isStoreFamilyInQualifier(),
            indexMeta.getCoveredColumnType());
    }

    public static byte[] doGetIndexColumnQualifier(ColumnKey dataColumnKey, boolean storeFamilyInQualifier,
                                                   CoveredColumnType coveredType) {
        byte[] indexQualifier;
        // Either flag selects getFullName; with neither, only the qualifier bytes are used, so the
        // data family is not part of the result.
        if (storeFamilyInQualifier || coveredType == CoveredColumnType.DYNAMIC) {
            indexQualifier = dataColumnKey.getFullName();
        } else {
            indexQualifier = dataColumnKey.getQualifier();
        }
        return indexQualifier;
    }

    /**
     * True only for DYNAMIC, the same covered type that makes doGetIndexColumnQualifier use full
     * names.
     */
    public static boolean needQualifierConversion(CoveredColumnType ccType) {
        return ccType == CoveredColumnType.DYNAMIC;
    }

    /**
     * ALL and DYNAMIC count as full cover; SPECIFIC and NONE do not.
     */
    public static boolean isFullCover(CoveredColumnType ccType) {
        return ccType == CoveredColumnType.ALL || ccType == CoveredColumnType.DYNAMIC;
    }

    public static ColumnKey getNonPKIndexColumnKey(ColumnKey dataColumnKey, TableMeta indexTableMeta) {
        ColumnKey ck = dataColumnKey;
        // A family-less key first gets the default family, so a full-name qualifier built below
        // has a family to include.
        if (!ck.hasFamily()) {
            ck = new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, dataColumnKey.getQualifier());
        }
        byte[] indexQualifier = getIndexColumnQualifier(ck, indexTableMeta);
        // The index-side family comes from getIndexFamily, not from the data column, so the result
        // sits in the local-index family or the default family.
        return new ColumnKey(getIndexFamily(indexTableMeta), indexQualifier);
    }

    public static byte[] getIndexFamily(TableMeta indexMeta) {
        if (indexMeta.isLocalIndex()) {
            return SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES;
        }

        return SchemaUtils.DEFAULT_FAMILY_NAME_BYTES;
    }

    /**
     * Calculate the index column key in an index table given a column key in a
     * data table.
     *
     * @param dataColumnKey  dataColumnKey must be full-named, which means that
     *                       if its familyless, its qualifier is also non-full named.
     */
    public static ColumnKey getIndexColumnKey(ColumnKey dataColumnKey, TableMeta indexTableMeta) {
        // A column the index meta cannot resolve yields null and is treated as a non-primary-key
        // column.
        LColumn idxLColumn = indexTableMeta.resolveColumnNoThrow(dataColumnKey);
        boolean isPK = idxLColumn!=null ? idxLColumn.isPrimaryKey() : false;
        CoveredColumnType ccType = indexTableMeta.getCoveredColumnType();

        // Checked before the local-index case, so a local index that stores families in qualifiers
        // gets the full-name form. Primary-key columns get a key built from the name alone; others
        // are placed in the family from getIndexFamily.
        if (ccType == CoveredColumnType.DYNAMIC || indexTableMeta.isStoreFamilyInQualifier()) {
            return isPK ? new ColumnKey(dataColumnKey.getFullName()) : new ColumnKey(getIndexFamily(indexTableMeta),
                    dataColumnKey.getFullName());
        }
        if (indexTableMeta.isLocalIndex()) {
            return isPK ? new ColumnKey(dataColumnKey.getQualifier()) : new ColumnKey(getIndexFamily(indexTableMeta),
                    dataColumnKey.getQualifier());
        }
        // Remaining case, a non-dynamic global index: null family and bare qualifier, whether or
        // not the column is a primary key.
        return new ColumnKey(null,dataColumnKey.getQualifier());
    }

    /**
     * Try to resolve the column meta of an indexed column from data table.
     *
     * @throws ColumnNotFoundException
     */
    public static LColumn resolveIndexColumnFromDataTable(ColumnKey dataColumnKey, TableMeta dataTableMeta)
                                                                                                           throws ColumnNotFoundException {
        // A missing column becomes a ColumnNotFoundException naming the column and data table
        // instead of a null return.
        LColumn colInDataTable = dataTableMeta.resolveColumnNoThrow(dataColumnKey);
        if (colInDataTable == null) {
            throw new ColumnNotFoundException("Column " + dataColumnKey.toString() + " not found in data table "
                                              + dataTableMeta.getTableName() + ", please check your DDL and retry.");
        }
        return colInDataTable;
    }

    public static CoveredColumnType resolveIndexCoveredColumnType(List<ColumnKey> coveredColumnsSchema) {
        CoveredColumnType ccType = CoveredColumnType.NONE;
        // A null or empty list means NONE. Otherwise only the first element decides, compared by
        // identity with the descriptor's sentinel keys, so an equal but distinct key object counts
        // as SPECIFIC. Example: [COVERED_DYNAMIC_COLUMNS] gives DYNAMIC, [k1, k2] gives SPECIFIC.
        if (coveredColumnsSchema != null && coveredColumnsSchema.size() > 0) {
            if (coveredColumnsSchema.get(0) == LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA) {
                ccType = CoveredColumnType.ALL;
            } else if (coveredColumnsSchema.get(0) == LindormIndexDescriptor.COVERED_DYNAMIC_COLUMNS) {
                ccType = CoveredColumnType.DYNAMIC;
            } else {
                ccType = CoveredColumnType.SPECIFIC;
            }
        }
        return ccType;
    }

    /**
     * Validate input index schema and then construct schema for index table.
     * The index table contains, in order: the indexed columns, the data table
     * primary key columns that are not indexed, the default column and the
     * specifically covered columns.
     *
     * @throws LindormException
     */
    public static void createIndexTableSchema(LindormIndexDescriptor desc, TableMeta dataTableMeta,
                                              TableMeta indexTableMeta) throws LindormException {
        // Columns are appended to this list; the method returns nothing, so the schema reaches
        // indexTableMeta only through this list and the two setters below.
        List<LColumn> columnSchema = indexTableMeta.getAllColumns();

        List<LColumn> pksInDataTable = dataTableMeta.getPkColumns();
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        List<ColumnKey> coveredColumnsSchema = desc.getCoveredColumns();

        // Fails with IllegalRequestException on a null or empty indexed-column list, before any
        // column is appended.
        TableType indexTableType = resolveIndexTableType(desc, dataTableMeta);
        indexTableMeta.setType(indexTableType);
        
        CoveredColumnType ccType = resolveIndexCoveredColumnType(desc.getCoveredColumns());
        indexTableMeta.setCoveredColumnType(ccType);
        
        // Holds the data-table keys of the indexed columns so primary keys that are already
        // indexed are not added a second time.
        Set<ColumnKey> indexPKColumnSet = CollectionUtils.newHashSetWithExpectedSize(pksInDataTable.size());
        // Running ordinal shared by indexed columns, leftover primary keys and covered columns;
        // the default column takes none. Example: indexed [pk1, c1], data primary keys [pk1, pk2],
        // covered [c2] gives pk1=0, c1=1, pk2=2, then the default column, then c2=3.
        int position = 0;
        for (IndexedColumnSchema ic : indexedColumnsSchema) {
            // Build column schema for index table.
            LColumn meta = LColumn.createIndexColumnMeta(ic, position, dataTableMeta, indexTableMeta);
            // Follows the descriptor's store-pk-nulls setting, the same flag applied to leftover
            // primary keys below.
            meta.setStoreNull(desc.isStorePkNulls());
            columnSchema.add(meta);

            indexPKColumnSet.add(meta.getDataColumnKey());
            position++;
        }

        // Add primary key columns that are not indexed column to column schema.
        for (LColumn pk : pksInDataTable) {
            // Membership rests on ColumnKey equality between the data primary key and each indexed
            // column's data key.
            if (!indexPKColumnSet.contains(pk.getColumnKey())) {
                LColumn meta = pk.deepCopy(position);
                // Set index column family name.
                if (desc.isLocalIndex()) {
                    meta.setFamilyName(SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES);
                }
                meta.setDataColumnKey(pk.getColumnKey());
                meta.setDataColumnMeta(pk);
                meta.setStoreNull(desc.isStorePkNulls());
                columnSchema.add(meta);
                position++;
            }
        }

        // Add default column to column schema.
        columnSchema.add(SchemaUtils.getDefaultColumnMeta(indexTableMeta));

        // Add covered columns to column schema if index support covered columns and have them.
        if (ccType != CoveredColumnType.NONE) {
            // NONE adds nothing and ALL or DYNAMIC add no explicit columns here; only SPECIFIC
            // appends each listed column, in list order.
            if (ccType == CoveredColumnType.SPECIFIC) {
                for (ColumnKey ck : coveredColumnsSchema) {
                    LColumn meta = LColumn.createIndexColumnMeta(ck, dataTableMeta, indexTableMeta, position);
                    position++; // Update current start position
                    columnSchema.add(meta);
                }
            }
        }
    }

    /**
     * Gets the index table type.
     */
    public static TableType resolveIndexTableType(LindormIndexDescriptor desc, TableMeta dataTableMeta)
                                                                                                      throws LindormException {
        // MUTABLE_ALL picks the UDT variant of each kind whatever the local flag; any other
        // mutability picks local or global by desc.isLocalIndex().
        Mutability mutability = dataTableMeta.getTableAttributes().getMutability();
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        if (null != indexedColumnsSchema && !indexedColumnsSchema.isEmpty()) {
            boolean localIndex = desc.isLocalIndex();
            // Precedence: all indexed columns primary keys gives PK_REORDER; else first column
            // non-primary-key and every later one a primary key gives SINGLE_COLUMN; else
            // MULTI_COLUMN. Example: [pk1] is PK_REORDER, [c1, pk1] SINGLE_COLUMN, [pk1, c1] and
            // [c1, c2] MULTI_COLUMN.
            if(isPkReorderIndex(desc, dataTableMeta)) {
                switch (mutability) {
                    case MUTABLE_ALL:
                        return TableType.PK_REORDER_UDT_INDEX;
                    default:
                        return localIndex ? TableType.PK_REORDER_LOCAL_INDEX : TableType.PK_REORDER_INDEX;
                }
            } else if (isSingleColumnIndex(desc, dataTableMeta)) {
                switch (mutability) {
                    case MUTABLE_ALL:
                        return TableType.SINGLE_COLUMN_UDT_INDEX;
                    default:
                        return localIndex ? TableType.SINGLE_COLUMN_LOCAL_INDEX : TableType.SINGLE_COLUMN_INDEX;
                }
            } else {
                switch (mutability) {
                    case MUTABLE_ALL:
                        return TableType.MULTI_COLUMN_UDT_INDEX;
                    default:
                        return localIndex ? TableType.MULTI_COLUMN_LOCAL_INDEX : TableType.MULTI_COLUMN_INDEX;
                }
            }
        }

        throw new IllegalRequestException("There must be at least one IndexedColumnSchema, but has none.");
    }
    
    private static boolean isPkReorderIndex(LindormIndexDescriptor desc, TableMeta dataTableMeta)
                                                                                                 throws LindormException {
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        // Returns false at the first non-primary-key column; an empty list would give true, but
        // the caller rejects empty lists first.
        for (IndexedColumnSchema ics : indexedColumnsSchema) {
            if (!isPrimaryKey(ics, dataTableMeta)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean isSingleColumnIndex(LindormIndexDescriptor desc, TableMeta dataTableMeta)
                                                                                                    throws LindormException {
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        // get(0) relies on resolveIndexTableType having rejected an empty list; a primary key in
        // front rules out this kind.
        if (isPrimaryKey(indexedColumnsSchema.get(0), dataTableMeta)) {
            return false;
        }

        for (int i = 1; i < indexedColumnsSchema.size(); ++i) {
            if (!isPrimaryKey(indexedColumnsSchema.get(i), dataTableMeta)) {
                return false;
            }
        }

        return true;
    }
    
    private static boolean isPrimaryKey(IndexedColumnSchema indexedColumnSchema, TableMeta dataTableMeta)
                                                                                                          throws LindormException {
        // Uses the resolveColumn variant declared to throw LindormException and reads isPrimaryKey
        // from its result directly.
        LColumn dataLColumn = dataTableMeta.resolveColumn(indexedColumnSchema.getColumnKey());
        return dataLColumn.isPrimaryKey();
    }
    
    public static String getIndexTableName(String dataTableName, String indexName) {
        // Example: data table "t" and index "idx" give "t.idx".
        String taskName = dataTableName + "." + indexName;
        return taskName;
    }

    public static String getIndexFullName(String namespace, String dataTable, String indexName) {
        // Example: namespace "ns" gives "ns.t.idx".
        return namespace + "." + getIndexTableName(dataTable, indexName);
    }
    
    public static String getBuildIndexTaskName(String namespace, String dataTableName, String indexName) {
        // Example: "building_index_ns.t.idx".
        String taskName = "building_index_" + namespace + "." + getIndexTableName(dataTableName, indexName);
        return taskName;
    }

}
