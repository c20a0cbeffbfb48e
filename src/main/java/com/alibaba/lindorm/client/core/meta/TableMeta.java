/*
 * Holds the schema metadata for one data table or index table: its columns, families, family and
 * table attributes, index and search index metadata, plus lookup structures derived from them.
 * Each constructor, and readFrom, ends in init(), which splits primary-key from non-key columns,
 * builds the name-to-column map, computes the TTL in milliseconds and builds the primary-key
 * accessor. A data table's meta registers index metas through setupIndexes or setupSingleIndex.
 * These calls can add covered columns to full-cover indexes, link each index column to its data
 * column and compute column bitmaps sized by the data table's column count. For serialization,
 * writeTo first calls setupAttributes, which writes the table attributes, range router, other
 * attributes and index and search-index metadata into the inherited attribute map. It then writes
 * the fixed fields. readFrom reads the same fields in the same order and rebuilds the derived
 * state from them and from the attribute map.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.feedstreamservice.StreamSchema;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.ColumnBitmap;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.SchemaMismatchException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The inherited attribute map carries the serialized table attributes, range router, other
 * attributes and index and search-index state under the keys below, so it must be refreshed by
 * setupAttributes before it is read or written.
 */
public class TableMeta extends VersionedObjectWithAttributes {

    /**
     * These keys are shared by setupAttributes and initFromAttributes. Data written under a key
     * can only be read back under the same key.
     */
    public static final String TABLE_ATTRIBUTES_KEY          = "TABLE_ATTRS";
    public static final String RANGE_ROUTER_KEY              = "RANGE_ROUTER";
    public static final String OTHER_ATTRIBUTES_KEY          = "OTHER_ATTR";
    public static final String EXTERNAL_INDEX_CONFIG         = "EXTERNALINDEX";
    public static final int    DEFAULT_META_VERSION          = 0;

    private int                version;
    /**
     * Only the builder constructor, setType, readFrom and initFromAttributes (for stream tables)
     * change the type; the descriptor constructors keep DATA_TABLE.
     */
    private TableType         type                          = TableType.DATA_TABLE;
    private String             namespace;
    private String             tableName;
    /**
     * init replaces a null or empty list with an immutable empty list, so later code can iterate
     * it without a null check.
     */
    private List<ColumnFamilyDescriptor> families;
    private FamilyAttributes   familyAttributes              = new FamilyAttributes();
    /**
     * The other column fields are derived from this list by init. Replacing it without rerunning
     * init, as resetColumnSchema does, would leave them stale.
     */
    private List<LColumn>      allColumns;
    private TableAttributes    tableAttributes               = new TableAttributes();
    private BytesKeyAttributes otherAttr                     = null;   // 用于存放一些其他额外的自定义属性
    /**
     * May stay null; it is only serialized when set and only restored when its attribute is
     * present.
     */
    private RangeRouter        rangeRouter;

    // Derived fields
    /**
     * 元数据初始化时间，单位为毫秒
     */
    private long               createTime;
    /**
     * Holds one key per column in allColumns order. A default-family column's key has no family
     * name.
     */
    private List<ColumnKey>    allColumnKeys;
    private List<LColumn>      pkColumns;
    private List<LColumn>      nonPkColumns;
    /**
     * A default-family column is stored under two keys, with and without its family, so either
     * form resolves to the same LColumn.
     */
    private Map<ColumnKey, LColumn> columnsByName;
    private PrimaryKeyValueAccessor accessor;
    /**
     * Long.MAX_VALUE here means the data never expires.
     */
    private long               ttl;                                  // in milliseconds
    /**
     * Caches hashCode; zero means the hash has not been computed yet.
     */
    private int                hash;
    /**
     * Set by init when any column has an accumulator data type.
     */
    private boolean            accExist;

    /**
     * These three bitmaps are filled on an index table's meta by the data table's
     * initIndexColumnBitmap. They are indexed by data-table column position, not index column
     * position.
     */
    private ColumnBitmap completeColumnBitmap                = null;   // 索引表特有
    private ColumnBitmap mutableColumnBitmap                 = null;
    private ColumnBitmap               prefixMutableIndexedColumnBitmap         = null;

    private IndexMeta indexMeta = new IndexMeta();
    private String externalIndexConfig;
    private SearchIndexMeta searchIndexMeta = new SearchIndexMeta();

    /** For the Writable interface */
    public TableMeta() {
    }

    /**
     * indexMeta is initialised before init() because initAccessor reads isStorePkNulls from it.
     */
    public TableMeta(String namespace, LindormTableDescriptor desc) {
        this.namespace = namespace;
        this.version = desc.getMetaVersion();
        this.tableName = desc.getName();
        this.families = desc.getFamilies();
        this.allColumns = SchemaUtils.convertClientSchemaToInternalSchema(desc.getPkColumns(),
                desc.getNonPkColumns());
        this.familyAttributes = desc.getFamilyAttributes();
        this.tableAttributes = desc.getTableAttributes();
        this.otherAttr = desc.getOtherAttributes();
        this.indexMeta.initFromTableDescriptor(desc);
        init();
    }

    /**
     * The order matters: indexMeta must be set up first because
     * inheritTableAttributesFromDataTable reads the covered column type from it. The inherit calls
     * must run before init() so the derived TTL and accessor use the data table's TTL and codec
     * rather than the descriptor's.
     */
    public TableMeta(String namespace, String indexLogicalName, LindormIndexDescriptor desc,
                     TableMeta dataTableMeta) throws LindormException {
        this.namespace = namespace;
        this.version = desc.getMetaVersion();
        this.tableName = indexLogicalName;
        this.families = new ArrayList<>();

        // A local index gets the default local-index family; a global index starts with no
        // families.
        if (desc.isLocalIndex()) {
            this.families.add(SchemaUtils.DEFAULT_LOCAL_INDEX_CFD);
        }

        this.indexMeta.initFromIndexDescriptor(desc);
        this.allColumns = new LinkedList<>();
        IndexUtils.createIndexTableSchema(desc, dataTableMeta, this);
        this.familyAttributes = desc.getFamilyAttributes();
        this.tableAttributes = desc.getTableAttributes();
        this.otherAttr = desc.getOtherAttributes();
        inheritFamilyAttributesFromDataTable(dataTableMeta);
        inheritTableAttributesFromDataTable(dataTableMeta);
        init();
    }

    /**
     * Only the fields carried by the builder are set. Other attributes, range router and external
     * index config stay at their defaults, and families and attribute objects are shared with the
     * builder.
     */
    public TableMeta(TableMetaBuilder builder) {
        this.version = builder.version;
        this.namespace = builder.namespace;
        this.tableName = builder.tableName;
        this.families = builder.families;
        this.allColumns = Collections.unmodifiableList(CollectionUtils.copyOf(builder.allColumns));
        this.familyAttributes = builder.familyAttributes;
        this.tableAttributes = builder.tableAttributes;
        this.type = builder.type;
        this.indexMeta.initFromTableMetaBuilder(builder);
        init();
    }

    /**
     * Makes the copy by a full write/read round trip, so derived fields and attribute-backed state
     * are rebuilt in the copy. Because writeTo calls setupAttributes, the source's attribute map
     * is refreshed as a side effect.
     */
    public static TableMeta deepCopy(TableMeta other) throws IOException {

        byte[] bytes = LindormObjectUtils.getBytes(other);
        TableMeta ret = new TableMeta();
        LindormObjectUtils.getWritable(bytes, ret);
        return ret;
    }

    /**
     * Builds a new data-table meta that keeps this meta's families, attributes and index maps but
     * replaces the column list. The families list and attribute objects are shared by reference
     * with the source; other attributes, range router and external config are not carried over.
     */
    public static TableMeta deepCopy(TableMeta meta, List<LColumn> allColumns) {
        try {
            TableMetaBuilder builder = new TableMetaBuilder(meta.getNamespace());
            builder.tableName(meta.getTableName())
                    .type(TableType.DATA_TABLE)
                    .parentName(meta.getParentName())
                    .version(meta.getMetaVersion())
                    .allColumns(Collections.unmodifiableList(CollectionUtils.copyOf(allColumns)))
                    .families(meta.getFamilies())
                    .familyAttributes(meta.getFamilyAttributes())
                    .tableAttributes(meta.getTableAttributes())
                    .indexLogicalNames(meta.getIndexLogicalNames())
                    .indexIdNames(meta.getIndexIds())
                    .silenceIndexMap(meta.getSilenceIndexMap());
            return builder.build();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Same as the column-replacing copy, but it keeps the source's column list and changes only
     * the table name. The builder constructor copies the list into an unmodifiable one.
     */
    public static TableMeta deepCopy(TableMeta meta, String tableName) {
        try {
            TableMetaBuilder builder = new TableMetaBuilder(meta.getNamespace());
            builder.tableName(tableName)
                    .type(TableType.DATA_TABLE)
                    .parentName(meta.getParentName())
                    .version(meta.getMetaVersion())
                    .allColumns(meta.getAllColumns())
                    .families(meta.getFamilies())
                    .familyAttributes(meta.getFamilyAttributes())
                    .tableAttributes(meta.getTableAttributes())
                    .indexLogicalNames(meta.getIndexLogicalNames())
                    .indexIdNames(meta.getIndexIds())
                    .silenceIndexMap(meta.getSilenceIndexMap());
            return builder.build();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * 复制tablemeta，忽略索引信息
     */
    public static TableMeta deepCopyIgnoreIndex(TableMeta meta, String tableName) {
        try {
            TableMetaBuilder builder = new TableMetaBuilder(meta.getNamespace());
            builder.tableName(tableName)
                    .type(TableType.DATA_TABLE)
                    .parentName(meta.getParentName())
                    .version(meta.getMetaVersion())
                    .allColumns(meta.getAllColumns())
                    .families(meta.getFamilies())
                    .familyAttributes(meta.getFamilyAttributes())
                    .tableAttributes(meta.getTableAttributes())
                    .indexLogicalNames(CollectionUtils.<String> newArrayList())
                    .indexIdNames(new HashMap<Byte, String>())
                    .silenceIndexMap(new HashMap<String, SilenceIndex>());
            return builder.build();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public String getExternalIndexConfig() {
        return externalIndexConfig;
    }

    public void setExternalIndexConfig(String config) {
        this.externalIndexConfig = config;
    }

    /**
     * Recomputes every derived field from allColumns, families and the attributes. It also resets
     * createTime, so getAge measures time since the last init rather than since construction.
     */
    private void init() {
        createTime = System.currentTimeMillis();
        if (families == null || families.size() == 0) {
            families = Collections.emptyList();
        }

        // prepare basic information
        pkColumns = CollectionUtils.newArrayListWithCapacity(allColumns.size());
        nonPkColumns = CollectionUtils.newArrayListWithCapacity(allColumns.size());
        for (LColumn col : allColumns) {
            if (col.isPrimaryKey()) {
                pkColumns.add(col);
            } else {
                nonPkColumns.add(col);
            }
        }
        pkColumns = Collections.unmodifiableList(pkColumns);
        nonPkColumns = Collections.unmodifiableList(nonPkColumns);
        allColumnKeys = CollectionUtils.newArrayListWithCapacity(allColumns.size());

        //TODO: maybe use Triple.of(familyname, index/column, column meta/index)
        columnsByName = CollectionUtils.newHashMapWithExpectedSize(allColumns.size() * 2);

        accExist = false;
        for (LColumn col : allColumns) {
            columnsByName.put(col.getColumnKey(), col);

            // any column resides under default family is put into columnsByName without family-name prefix
            if (SchemaUtils.isDefaultFamily(col.getFamilyName())) {
                ColumnKey ckWithoutFamily = new ColumnKey(null, col.getColumnName());
                columnsByName.put(ckWithoutFamily, col);
                allColumnKeys.add(ckWithoutFamily);
            } else {
                allColumnKeys.add(col.getColumnKey());
            }

            // One accumulator-typed column is enough to set accExist for the whole table.
            if (SchemaUtils.isAccumulatorType(col.getDataType())) {
                accExist = true;
            }
        }
        allColumnKeys = Collections.unmodifiableList(allColumnKeys);
        // Must follow the pk split, since the accessor is built from pkColumns.
        initAccessor();
        // The table-level TTL is the default. The first family in list order whose own TTL is set
        // overrides it, and later families are not consulted.
        ttl = familyAttributes.getTimeToLive();
        for (ColumnFamilyDescriptor cf : families) {
            if (cf.getFamilyAttributes().getTimeToLiveNoDefault() != null) {
                ttl = cf.getFamilyAttributes().getTimeToLiveNoDefault().intValue();
                break;
            }
        }
        // TTL in seconds; Integer.MAX_VALUE and -1 mean never expire
        if (ttl == 2147483647L || ttl == -1L) {
            ttl = Long.MAX_VALUE;
        } else {
            // The TTL is stored in seconds and converted here; for example 86400 seconds becomes
            // 86400000 ms.
            ttl = ttl * 1000L;
        }
    }

    /**
     * This is public and is also called at the end of readFrom. init runs before the attributes
     * are restored, so the codec and store-pk-nulls flag may change afterwards and the accessor
     * has to be rebuilt.
     */
    public void initAccessor() {
        if (this.isStorePkNulls()) {
            this.accessor = new PrimaryKeyValueAccessor(this.tableAttributes.getDataCodec(), pkColumns, true);
        } else {
            this.accessor = new PrimaryKeyValueAccessor(this.tableAttributes.getDataCodec(), pkColumns);
        }
    }

    /**
     * 继承数据表的family attributes，用于索引表。目前仅继承TTL
     *
     * @param dataTableMeta 数据表
     * @return true表示TTL有更新
     */
    public boolean inheritFamilyAttributesFromDataTable(TableMeta dataTableMeta) {
        if (SchemaUtils.hasDefaultFamilyByMeta(dataTableMeta.getNonPkColumns())) {
            if (this.familyAttributes.getTimeToLive() != dataTableMeta.getFamilyAttributes().getTimeToLive()) {
                this.familyAttributes.setTimeToLive(dataTableMeta.getFamilyAttributes().getTimeToLive());
                return true;
            }
        } else {
            // The assertion is only checked when assertions are enabled. Without it, an empty
            // families list fails in get(0) with IndexOutOfBoundsException.
            assert !dataTableMeta.getFamilies().isEmpty();
            if (this.familyAttributes.getTimeToLive() != dataTableMeta.getFamilies().get(0).getTimeToLive()) {
                this.familyAttributes.setTimeToLive(dataTableMeta.getFamilies().get(0).getTimeToLive());
                return true;
            }
        }
        return false;
    }

    /**
     * 继承数据表的table attributes，用于索引表。目前仅继承isDynamicColumnsEnabled和dataCodec
     *
     * @param dataTableMeta 数据表
     * @return true表示isDynamicColumnsEnabled或dataCodec有更新
     */
    public boolean inheritTableAttributesFromDataTable(TableMeta dataTableMeta) {
        boolean isDynamicOfDataTable = dataTableMeta.getTableAttributes().isDynamicColumnsEnabled();
        boolean isDynamicOfIndexTable = this.tableAttributes.isDynamicColumnsEnabled();
        boolean updated = false;
        if (this.getCoveredColumnType() == CoveredColumnType.DYNAMIC && isDynamicOfDataTable != isDynamicOfIndexTable) {
            this.tableAttributes.setDynamicColumnsEnabled(isDynamicOfDataTable);
            updated = true;
        }

        DataCodec dtCodec = dataTableMeta.getTableAttributes().getDataCodec();
        if (dtCodec != this.tableAttributes.getDataCodec()) {
            this.tableAttributes.setDataCodec(dtCodec);
            updated = true;
        }
        return updated;
    }

    public int getMetaVersion() {
        return version;
    }

    public void setRangeRouter(RangeRouter rangeRouter) {
        this.rangeRouter = rangeRouter;
    }

    public RangeRouter getRangeRouter() {
        return rangeRouter;
    }

    public void setMetaVersion(int version) {
        this.version = version;
    }

    public String getTableName() {
        return tableName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getParentName() {
        return indexMeta.getParentName();
    }

    public void setParentName(String parentName) {
        indexMeta.setParentName(parentName);
    }

    /**
     * Index status is decided solely by a non-null parent name, independent of the table type.
     */
    public boolean isIndex() {
        return getParentName() != null;
    }

    public boolean isLocalIndex() {
        return TableType.isLocalIndex(getType());
    }

    public boolean isSilenceIndex(String indexName, long currTime, long timeOut) {
        return indexMeta.isSilenceIndex(indexName, currTime, timeOut);
    }


    public List<ColumnFamilyDescriptor> getFamilies() {
        return families;
    }

    /**
     * Does a linear scan comparing names byte by byte; returns null when no family matches or none
     * exist.
     */
    public ColumnFamilyDescriptor getFamilyDescriptorByName(byte[] familyName) {
        if (this.families == null || this.families.isEmpty()) {
            return null;
        }

        for (ColumnFamilyDescriptor desc : this.families) {
            if (Bytes.equals(desc.getName(), familyName)) {
                return desc;
            }
        }
        return null;
    }

    public FamilyAttributes getFamilyAttributes() {
        return familyAttributes;
    }

    public TableAttributes getTableAttributes() {
        return tableAttributes;
    }

    public TableType getType() {
        return type;
    }

    public void setType(TableType type) {
        this.type = type;
    }

    public long getTTL() {
        return ttl;
    }

    public TableAttributes.ConsistencyType getConsistencyType() {
        return tableAttributes.getConsistencyType();
    }

    public TableAttributes.LeaderBalanceType getLeaderBalanceType() {
        return tableAttributes.getLeaderBalanceType();
    }

    public boolean isSkipReplicaConsensus() {
        return tableAttributes.isSkipReplicaConsensus();
    }

    public Condition getIndexCondition() {
        return indexMeta.getIndexCondition();
    }

    public boolean isStorePkNulls() {
        return indexMeta.isStorePkNulls();
    }

    public boolean isStorePkTS() {
        return indexMeta.isStorePkTS();
    }

    public boolean isStoreFamilyInQualifier() {
        return indexMeta.isStoreFamilyInQualifier();
    }

    public int getGlitchTimeout() {
        return tableAttributes.getGlitchTimeout();
    }

    public int getReadGlitchTimeout() {
        return tableAttributes.getReadGlitchTimeout();
    }

    public int getWriteGlitchTimeout() {
        return tableAttributes.getWriteGlitchTimeout();
    }

    /**
     * -1 is the value that marks a glitch timeout as unset; the two methods below use the same
     * rule.
     */
    public boolean hasGlitchTimeout() {
        return tableAttributes.getGlitchTimeout() != -1;
    }

    public boolean hasReadGlitchTimeout() {
        return tableAttributes.getReadGlitchTimeout() != -1;
    }

    public boolean hasWriteGlitchTimeout() {
        return tableAttributes.getWriteGlitchTimeout() != -1;
    }

    public boolean isLeaderBalanceEnabled() {
        return tableAttributes.isLeaderBalanceEnabled();
    }

    public boolean isDeferredLogFlush() {
        return tableAttributes.isDeferredLogFlush();
    }

    public boolean isWalEditWithFullData()
    {
        return tableAttributes.isWalEditWithFullRow();
    }

    public boolean isFullDataEditCarryLatestData()
    {
        return tableAttributes.isFullRowEditCarryLatestData();
    }

    public boolean isAllowFiltering() {
        return tableAttributes.isAllowFiltering();
    }

    public CoveredColumnType getCoveredColumnType() {
        return indexMeta.getCoveredColumnType();
    }

    public void setCoveredColumnType(CoveredColumnType coveredColumnType) {
        indexMeta.setCoveredColumnType(coveredColumnType);
    }

    public void setIndexState(IndexState indexState) {
        indexMeta.setIndexState(indexState);
    }

    public IndexState getIndexState() {
        return indexMeta.getIndexState();
    }

    public String getIndexName() {
        return indexMeta.getIndexName();
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Measured from the last init, which resetColumnSchema and readFrom rerun.
     */
    public long getAge() {
        return System.currentTimeMillis() - createTime;
    }

    public List<LColumn> getPkColumns() {
        return pkColumns;
    }

    /**
     * The key is looked up through columnsByName, so a default-family column matches with or
     * without its family. An unknown key gives false. A table with no primary key columns throws
     * IndexOutOfBoundsException from get(0).
     */
    public boolean isFirstPKColumnKey(ColumnKey columnKey) {

        LColumn currentColumn = resolveColumnNoThrow(columnKey);

        if (null == currentColumn) {
            return false;
        }

        LColumn firstColumn = pkColumns.get(0);

        return firstColumn.equals(currentColumn);
    }

    public List<LColumn> getAllColumns() {
        return allColumns;
    }

    public List<ColumnKey> getAllColumnKeys() {
        return allColumnKeys;
    }

    public List<LColumn> getNonPkColumns() {
        return nonPkColumns;
    }

    public PrimaryKeyValueAccessor getPKAccessor() {
        return accessor;
    }

    public BytesKeyAttributes getOtherAttr()
    {
        return this.otherAttr;
    }

    /**
     * The attribute holder is created lazily on the first set. It reaches the attribute map only
     * at the next setupAttributes.
     */
    public void setOtherAttr(ImmutableBytesPtr key, ImmutableBytesPtr value)
    {
        if (this.otherAttr == null)
        {
            this.otherAttr = new BytesKeyAttributes();
        }
        this.otherAttr.set(key, value);
    }

    /**
     * Only data tables accept indexes. The attributes are re-serialized so the attribute map
     * matches the updated index metadata.
     */
    public void addIndex(TableMeta indexTableMeta) throws LindormException {
        if (type != TableType.DATA_TABLE) {
            throw new IllegalRequestException("Cannot add index:" + indexTableMeta.getTableName() + " to an table:" +
                    this.tableName + ", table type:" + this.type);
        }

        indexMeta.addIndex(indexTableMeta);
        setupAttributes();
    }

    /**
     * Returns quietly when there are no indexes, so removing from an index-less table is not an
     * error.
     */
    public void removeIndexMeta(String indexName, String indexLogicalName) throws LindormException {
        if (type != TableType.DATA_TABLE) {
            throw new IllegalRequestException(
                    "Cannot remove index " + indexName + " from an index table " + this.tableName);
        }

        if (!hasIndex()) {
            return;
        }

        indexMeta.removeIndexMeta(indexName, indexLogicalName, this.tableName);
        setupAttributes();
    }

    public List<String> getIndexLogicalNames() {
        return indexMeta.getIndexLogicalNames();
    }

    public Map<String, TableMeta> getIndexMetas() {
        return indexMeta.getIndexMetas();
    }

    /**
     * Keys are index names, the same keys setupIndexes and setupSingleIndex store under.
     */
    public TableMeta getIndexMeta(String indexName) {
        return indexMeta.getIndexMetas().get(indexName);
    }

    public boolean hasIndex() {
        return indexMeta.hasIndex();
    }

    /**
     * A search index counts as present when an external config string is set or any search index
     * meta is registered.
     */
    public boolean hasSearchIndex() {
        return externalIndexConfig != null || !searchIndexMeta.getIndexMetas().isEmpty();
    }

    public void addSearchIndex(SearchIndexMeta meta) throws LindormException {
        searchIndexMeta.addIndex(this, meta);
        setupAttributes();
    }

    public void removeSearchIndex(String indexName) throws LindormException {
        searchIndexMeta.removeIndexMeta(indexName);
        setupAttributes();
    }

    public SearchIndexMeta getSearchIndexMeta(String indexName) {
        return searchIndexMeta.getSearchIndexMeta(indexName);
    }

    public Map<Byte, String> getIndexIds() {
        return indexMeta.getIdNames();
    }

    public Map<String, SilenceIndex> getSilenceIndexMap() {
        return indexMeta.getSilenceIndexMap();
    }

    public String getIndexNameById(Byte indexID) {
        return indexMeta.getIdNames().get(indexID);
    }

    /**
     * Does a reverse lookup by linear scan over the id map. It returns the first matching id in
     * map iteration order, or null if no name matches.
     */
    public Byte getIDByIndexName(String indexName) {
        Iterator<Map.Entry<Byte, String>> idIterator = indexMeta.getIdNames().entrySet().iterator();

        while (idIterator.hasNext()) {
            Map.Entry<Byte, String> entry = idIterator.next();

            if (entry.getValue().equals(indexName)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public boolean isAccColumnExist() {
        return this.accExist;
    }

    public ColumnBitmap getCompleteColumnBitmap() {
        return completeColumnBitmap;
    }

    public ColumnBitmap getMutableColumnBitmap() {
        return mutableColumnBitmap;
    }

    public ColumnBitmap getPrefixMutableIndexedColumnBitmap() {
        return this.prefixMutableIndexedColumnBitmap;
    }

    /**
     * Returns true if any index is full-cover, which tells the caller to refresh its cached meta.
     * Each index is stored in its processed form, which for a full-cover index is a new copy
     * rather than the object passed in. An existing entry with the same name is replaced.
     * Attributes are re-serialized once after the loop.
     */
    public boolean setupIndexes(List<TableMeta> indexes) throws IOException {
        boolean needToUpdateMetaCache = false;
        for (TableMeta index : indexes) {
            CoveredColumnType ccType = index.getCoveredColumnType();
            if (IndexUtils.isFullCover(ccType)) {
                needToUpdateMetaCache = true;
            }

            index = updateIndexTableMeta(index);

            indexMeta.getIndexMetas().put(index.getIndexName(), index);
        }

        setupAttributes();
        return needToUpdateMetaCache;
    }

    /**
     * Single-index form of setupIndexes with the same return value and the same rule that the
     * stored meta may be a copy.
     */
    public boolean setupSingleIndex(TableMeta indexTableMeta) throws IOException {
        boolean needToUpdateMetaCache = false;

        CoveredColumnType ccType = indexTableMeta.getCoveredColumnType();
        if (IndexUtils.isFullCover(ccType)) {
            needToUpdateMetaCache = true;
        }

        indexTableMeta = updateIndexTableMeta(indexTableMeta);

        // put index
        indexMeta.getIndexMetas().put(indexTableMeta.getIndexName(), indexTableMeta);
        // update attributes
        setupAttributes();
        return needToUpdateMetaCache;
    }

    /**
     * Covered columns are added first so the column linking and bitmap steps below also cover the
     * new columns.
     */
    private TableMeta updateIndexTableMeta(TableMeta index) throws IOException {

        // 1. 表结构可能要补充一些covered column
        CoveredColumnType ccType = index.getCoveredColumnType();
        if (IndexUtils.isFullCover(ccType)) {
            index = supplementCoveredColumnMetas(index);
        }

        // 2. 索引字段meta需要获取对应原始数据字段meta的引用
        updateIndexColumnMeta(index);

        // 3. 生成ColumnBitmap辅助使用
        initIndexColumnBitmap(index);
        return index;
    }

    /**
     * 为index主表的所有字段补充column schema以及字段meta
     *
     * @param indexTable index主表的元数据
     * @return index主表的元数据
     * @throws IOException
     */
    private TableMeta supplementCoveredColumnMetas(TableMeta indexTable) throws IOException {

        List<LColumn> allColumnsInIndex = new ArrayList<LColumn>(allColumns.size());

        allColumnsInIndex.addAll(indexTable.getPkColumns());
        allColumnsInIndex.add(SchemaUtils.getDefaultColumnMeta(indexTable));

        TableMeta copy = TableMeta.deepCopy(indexTable);

        // After this reset the copy's lookup map holds only the key and default columns. The
        // duplicate check in the loop therefore only skips data columns whose index qualifier
        // matches one of those; the list is applied at the end.
        copy.resetColumnSchema(allColumnsInIndex);

        List<LColumn> indexPKColumns = indexTable.getPkColumns();
        // Takes the last primary key column's position, so an index with no key columns throws
        // here.
        int position = indexPKColumns.get(indexPKColumns.size() - 1).getPosition() + 1;
        for (LColumn col : getNonPkColumns()) {
            byte[] indexQualifier = IndexUtils.getIndexColumnQualifier(col.getColumnKey(),
                    indexTable);
            if (copy.resolveColumnNoThrow(new ColumnKey(indexQualifier)) != null) {
                continue;
            }

            LColumn coveredColumnMeta = LColumn.createIndexColumnMeta(col.getColumnKey(), this,
                    indexTable, position);

            // In a local index, covered columns are placed in the local-index family instead of
            // the family chosen by createIndexColumnMeta.
            if (indexTable.isLocalIndex()) {
                coveredColumnMeta.setFamilyName(SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES);
            }

            position++;
            allColumnsInIndex.add(coveredColumnMeta);
        }

        copy.resetColumnSchema(allColumnsInIndex);
        return copy;
    }

    /**
     * 更新index表的字段元数据，主要是连接索引表字段到数据表字段的引用
     *
     */
    private void updateIndexColumnMeta(TableMeta indexTable) throws LindormException {

        List<LColumn> allColumns = indexTable.getAllColumns();
        // TODO: 单字段time_index情况，目前实现只标注索引表第一个索引键
        boolean isLeadingKey = true;
        for (LColumn col : allColumns) {
            // default column不需要
            if (SchemaUtils.isDefaultColumn(col.getColumnName())) {
                continue;
            }

            ColumnKey dataColumnCK = col.getDataColumnKey();
            // 没有对应数据表字段的不需要
            if (null == dataColumnCK) {
                continue;
            }

            // 设置索引表字段到数据表字段的引用
            LColumn dataColumnMeta = resolveColumn(dataColumnCK);
            col.setDataColumnMeta(dataColumnMeta);

            // 数据表上字段meta标记此字段是否为第一个索引字段
            if (isLeadingKey) {
                dataColumnMeta.addLeadingKeyIndexes(indexTable);
                isLeadingKey = false;
            }
        }
    }

    /**
     * 根据索引表字段对应的数据表字段位置生成索引表的ColumnBitmap
     *
     * @param indexTable 索引表
     */
    private void initIndexColumnBitmap(TableMeta indexTable) {
        // 数据表上所有字段的个数就是bitmap的大小，index表可能是数据表的子集，但是访问的时候是基于整个数据表进行访问的
        int nBits = this.allColumns.size();
        indexTable.completeColumnBitmap = new ColumnBitmap(nBits);
        indexTable.mutableColumnBitmap = new ColumnBitmap(nBits);
        indexTable.prefixMutableIndexedColumnBitmap = new ColumnBitmap(nBits);

        for (LColumn col : indexTable.getAllColumns()) {
            if (SchemaUtils.isDefaultColumn(col.getColumnName())) {
                continue;
            }

            // dataCol is null for columns that updateIndexColumnMeta skipped because they have no
            // data column key.
            LColumn dataCol = col.getDataColumnMeta();
            // 动态字段没法统计
            if (dataCol == null || dataCol.getPosition() == -1) {
                continue;
            }
            indexTable.completeColumnBitmap.set(dataCol.getPosition());
            if (!dataCol.isPrimaryKey()) {
                // 按数据表字段计算：数据表上的非主键字段是可变字段
                indexTable.mutableColumnBitmap.set(dataCol.getPosition());
            }

            //permit mutable column(columns is'nt pk in data table) come into prefixMutableIndexedColumnBitmap
            if (col.isPrimaryKey() && !dataCol.isPrimaryKey()) {
                indexTable.prefixMutableIndexedColumnBitmap.set(dataCol.getPosition());
            }
        }
    }

    /**
     * An unknown key with dynamic columns enabled gets a new dynamic meta on every call. That meta
     * is not added to columnsByName, so each lookup creates a fresh one.
     */
    public LColumn resolveColumn(ColumnKey ck) throws ColumnNotFoundException {
        LColumn ret = resolveColumnNoThrow(ck);
        if (ret != null) {
            return ret;
        }

        // Maybe it's dynamic column?
        if (tableAttributes.isDynamicColumnsEnabled()) {
            return LColumn.createDynamicColumnMeta(ck);
        } else {
            throw new ColumnNotFoundException(ck, namespace, tableName);
        }
    }

    public LColumn resolveColumn(OrderedColumnKey orderedColumnKey) throws ColumnNotFoundException {
        return this.resolveColumn(orderedColumnKey.getColumnKey());
    }

    /**
     * Same fallback as the untyped form, but a dynamic column is only accepted when the caller's
     * type is VARBINARY or BINARY. For any other type, SchemaMismatchException is thrown before
     * any meta is created.
     */
    public LColumn resolveColumn(ColumnKey ck, DataType type) throws SchemaMismatchException {
        LColumn ret = resolveColumnNoThrow(ck);
        if (ret != null) {
            return ret;
        }

        // Maybe it's dynamic column? Dynamic columns only accept VARBINARY/BINARY
        if (tableAttributes.isDynamicColumnsEnabled()) {
            if (type != DataType.VARBINARY && type != DataType.BINARY) {
                throw new SchemaMismatchException(
                        "Dynamic column [" + ck + "] must be of type VARBINARY/BINARY, but has " + type);
            }
            return LColumn.createDynamicColumnMeta(ck);
        } else {
            throw new ColumnNotFoundException(ck, namespace, tableName);
        }
    }

    public LColumn resolveColumn(OrderedColumnKey orderedColumnKey, DataType type)
            throws SchemaMismatchException {
        return resolveColumn(orderedColumnKey.getColumnKey(), type);
    }

    /**
     * A plain map lookup that returns null for unknown keys. A key without a family only matches
     * columns in the default family.
     */
    public LColumn resolveColumnNoThrow(ColumnKey ck) {

        return columnsByName.get(ck);
    }

    public boolean hasCollectionTypeColumn() {
        for (LColumn item: allColumns) {
            if (item.isCollectionType()) {
                return true;
            }
        }
        return false;
    }

    //TODO: make a OrderedColumnKey wrapper class
    //here we use the orderedColumnKey argument passed in
    //in order to get the ordered position of OrderedColumnKey which would not lose in the process
    public LColumn resolveColumnNoThrow(OrderedColumnKey orderedColumnKey)
            throws ColumnNotFoundException {
        return resolveColumn(orderedColumnKey.getColumnKey());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Equality uses version, namespace, table name, families, columns and attributes, while
        // hashCode uses namespace and table name.
        if ((obj == null) || !(obj instanceof TableMeta)) {
            return false;
        }

        TableMeta other = (TableMeta) obj;
        if (this.version != other.version) {
            return false;
        }
        if (!Objects.equals(this.namespace, other.namespace)) {
            return false;
        }
        if (!this.tableName.equals(other.tableName)) {
            return false;
        }
        if (!this.families.equals(other.families)) {
            return false;
        }
        if (!this.allColumns.equals(other.allColumns)) {
            return false;
        }

        // The inherited attribute maps are compared last, after the cheaper field checks.
        if (!equalsAttributes(other)) {
            return false;
        }

        return true;
    }

    /**
     * Writes current in-memory state into the attribute map. Other attributes are removed when
     * null. The range router and external config are only written when present. Index and
     * search-index state is handled by their own holders. Any failure is wrapped in
     * LindormException.
     */
    public void setupAttributes() throws LindormException {
        try {
            // tableAttributes
            byte[] tableAttributesBytes = LindormObjectUtils.getBytes(tableAttributes);
            setAttribute(TABLE_ATTRIBUTES_KEY, tableAttributesBytes);

            // rangeRouter
            if (rangeRouter != null) {
                byte[] rangeRouterBytes = LindormObjectUtils.getBytes(rangeRouter);
                setAttribute(RANGE_ROUTER_KEY, rangeRouterBytes);
            }

            if (null != otherAttr) {
                setAttribute(OTHER_ATTRIBUTES_KEY, LindormObjectUtils.getBytes(otherAttr));
            } else {
                removeAttribute(OTHER_ATTRIBUTES_KEY);
            }

            indexMeta.setupAttributes(this);

            if (externalIndexConfig != null) {
                setAttribute(EXTERNAL_INDEX_CONFIG, externalIndexConfig);
            }

            // setup searchIndexes
            searchIndexMeta.setupAttributes(this);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The inverse of setupAttributes. A key that is absent leaves the current field value
     * unchanged. For a feed stream table, the type switches to STREAM_TABLE and the sequence and
     * optional idempotent metas are built as renamed copies of this meta. These copies use the
     * table attributes restored just above.
     */
    public void initFromAttributes() throws LindormException {
        try {
            // tableAttributes
            byte[] tableAttributesBytes = getAttribute(TABLE_ATTRIBUTES_KEY);
            if (tableAttributesBytes != null) {
                tableAttributes = new TableAttributes();
                LindormObjectUtils.getWritable(tableAttributesBytes, tableAttributes);

                // 根据tableAttributes确定table是否为stream表
                if (FeedStreamUtils.isFeedStreamTable(tableAttributes)) {
                    this.type = TableType.STREAM_TABLE;
                    StreamSchema schema = tableAttributes.getStreamSchema();
                    schema.setSequenceMeta(TableMeta.deepCopy(this, schema.getSequenceSchema()));
                    if (schema.hasIdempotentFamily()) {
                        schema.setIdempotentMeta(TableMeta.deepCopy(this, schema.getIdempotentSchema()));
                    }
                }
            }

            // rangeRouter，可能是null
            byte[] rangeRouterBytes = getAttribute(RANGE_ROUTER_KEY);
            if (rangeRouterBytes != null) {
                this.rangeRouter = new RangeRouter();
                LindormObjectUtils.getWritable(rangeRouterBytes, rangeRouter);
            }

            byte[] otherAttrBytes = getAttribute(OTHER_ATTRIBUTES_KEY);
            if (null != otherAttrBytes) {
                this.otherAttr = new BytesKeyAttributes();
                LindormObjectUtils.getWritable(otherAttrBytes, this.otherAttr);
            }

            indexMeta.initFromAttributes(this);

            String externalIndexConfigFromAttr = getAttribute(EXTERNAL_INDEX_CONFIG, (String) null);
            if (externalIndexConfigFromAttr != null) {
                this.externalIndexConfig = externalIndexConfigFromAttr;
            }

            // search index
            searchIndexMeta.initFromAttributes(this);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The attributes are refreshed first so the superclass writes the current values. The fields
     * that follow must stay in exactly the order readFrom reads them.
     */
    @Override
    public synchronized void writeTo(DataOutput out) throws IOException {
        setupAttributes();

        super.writeTo(out);
        WritableUtils.writeVInt(out, version);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeString(out, this.getParentName());
        out.writeByte(this.type.getCode());
        familyAttributes.writeTo(out);
        WritableUtils.writeVInt(out, families.size());
        for (ColumnFamilyDescriptor f : families) {
            f.writeTo(out);
        }

        // The column schemas are written as one length-prefixed byte block rather than column by
        // column.
        byte[] schemaBytes = SchemaUtils.columnSchemasToBytes(allColumns);
        WritableUtils.writeVInt(out, schemaBytes.length);
        out.write(schemaBytes);
    }

    /**
     * Reads the fields in writeTo's order and then rebuilds the derived state. init runs before
     * the attributes are restored, so initAccessor is called again at the end to pick up the
     * restored codec and store-pk-nulls flag.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        version = WritableUtils.readVInt(in);
        namespace = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        // The parent name is stored in indexMeta, which is what makes isIndex true for a
        // deserialized index.
        this.setParentName(WritableUtils.readString(in));
        type = TableType.fromCode(in.readByte());
        familyAttributes.readFrom(in);
        int count = WritableUtils.readVInt(in);
        // The families list is always rebuilt, so a read never reuses the previous list.
        families = CollectionUtils.newArrayListWithCapacity(count);
        for (int i = 0; i < count; i++) {
            ColumnFamilyDescriptor f = new ColumnFamilyDescriptor();
            f.readFrom(in);
            families.add(f);
        }

        count = WritableUtils.readVInt(in);
        byte[] schemaBytes = new byte[count];
        in.readFully(schemaBytes);
        allColumns = SchemaUtils.bytesToColumnSchemas(schemaBytes);
        this.init();
        this.initFromAttributes();
        this.initAccessor();
    }

    @Override
    public String toString() {
        // Index metas are appended through their own toString. The trailing comma after the last
        // family is cut with setLength.
        StringBuilder str = new StringBuilder();
        str.append("Table [");
        str.append(namespace);
        str.append(".");
        str.append(tableName);
        if (getParentName() != null) {
            str.append("], parentTable: [");
            str.append(getParentName());
        }
        str.append("], meta_version: [");
        str.append(version);
        str.append("], FamilyAttrTable: [");
        str.append(familyAttributes.toString());
        str.append("], families:[");
        for (ColumnFamilyDescriptor f : families) {
            str.append(f.toString());
            str.append(",");
        }
        str.setLength(str.length() - 1);
        str.append("], columns:");
        str.append(SchemaUtils.columnSchemaToString(allColumns));
        str.append("], attr:");
        str.append(SchemaUtils.tableMetaAttributesToString(this));
        if (!this.getIndexMetas().isEmpty()) {
            str.append(", indexes:");
            str.append(this.getIndexMetas().size());
            for (TableMeta indexMeta : this.getIndexMetas().values()) {
                str.append(",@@");
                str.append(indexMeta.toString());
            }
        }
        if (otherAttr != null) {
            str.append(", otherAttrT :[");
            str.append(otherAttr.toString());
            str.append("]");
        }
        return str.toString();
    }

    /**
     * Prints the count followed by the names in angle brackets, using the index name for index
     * metas. For example, a table t1 and an index idx give "2<t1,idx>"; an empty list gives "0<>".
     */
    public static String toString(List<TableMeta> tables) {
        StringBuilder str = new StringBuilder();
        str.append(tables.size());
        str.append("<");
        for (TableMeta t : tables) {
            if (t.getParentName() == null) {
                str.append(t.getTableName());
            } else {
                str.append(t.getIndexName());
            }
            str.append(",");
        }
        if (tables.size() > 0) {
            str.setLength(str.length() - 1);
        }
        str.append(">");
        return str.toString();
    }

    /**
     * Computed lazily from namespace and table name only, and cached in hash. Metas that are equal
     * always share both, so the hash stays consistent with equals.
     */
    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            h = this.namespace.hashCode();
            h *= 31;
            h += this.tableName.hashCode();
            hash = h;
        }
        return h;
    }

    /**
     * Swaps the column list and reruns init, so every derived field and createTime are recomputed.
     */
    private void resetColumnSchema(List<LColumn> allColumns) {
        this.allColumns = allColumns;
        init();
    }

    /**
     * Compares names byte by byte; returns false when families is null or none match.
     */
    public boolean hasFamily(byte[] family) {
        if (null == this.families) {
            return false;
        }

        for (ColumnFamilyDescriptor cf : this.families) {
            if (Bytes.equals(family, cf.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when the table has no primary key columns.
     */
    public LColumn getFirstPK() {
        return this.pkColumns.get(0);
    }

    /**
     * Picks the families named in the set, or all families when the set is empty. Every selected
     * family that has a boundary must have the same boundary, otherwise the result is null. The
     * table-level boundary is used when no family sets one. It must also match when some selected
     * family falls back to it. The result is the largest comma-separated value, in seconds,
     * converted to ms.
     */
    public Long getColdHotBoundary(Set<byte[]> families) {
        NavigableSet<byte[]> cfNames = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        cfNames.addAll(families);

        List<ColumnFamilyDescriptor> cfds = new ArrayList<ColumnFamilyDescriptor>();
        for (ColumnFamilyDescriptor cfd : getFamilies()) {
            // An empty selection means every family is included.
            if (cfNames.isEmpty()) {
                cfds.add(cfd);
                continue;
            }

            if (cfNames.contains(cfd.getName())) {
                cfds.add(cfd);
                continue;
            }
        }

        String boundary = null;
        boolean hasNotSetColumnFamily = false;
        for (ColumnFamilyDescriptor cfd : cfds) {
            String cfBoundary = cfd.getColdHotSeparateBoundary();

            // A family with no boundary falls back to the table-level one, which is checked
            // against the family value below.
            if (cfBoundary == null || cfBoundary.isEmpty()) {
                hasNotSetColumnFamily = true;
                continue;
            }
            if (boundary == null || boundary.equals(cfBoundary)) {
                boundary = cfBoundary;
                continue;
            }

            // Two families with different boundaries give null, since no single boundary applies.
            return null;
        }

        String tableBoundary = this.getFamilyAttributes().getColdHotSeparateBoundary();
        if (tableBoundary != null && !tableBoundary.isEmpty()) {
            // A conflict with the table value only matters when some selected family inherits it;
            // if all families set the same value, the table value is ignored.
            if (hasNotSetColumnFamily && boundary != null && !boundary.equals(tableBoundary)) {
                return null;
            }

            if (boundary == null) {
                boundary = tableBoundary;
            }
        }

        if (boundary == null) {
            return null;
        }

        // Blank tokens are skipped. A non-numeric token makes Long.parseLong throw
        // NumberFormatException to the caller. For example, "3600, 86400" gives [3600, 86400].
        String[] tokens = boundary.split(",");
        List<Long> boundaries = new ArrayList<Long>(tokens.length);
        for (String t : tokens) {
            t = t.trim();
            if (!t.isEmpty()) {
                boundaries.add(Long.parseLong(t));
            }
        }
        // After sorting, the last element is the maximum, so "3600,86400" returns 86400000.
        Collections.sort(boundaries);

        if (boundaries.isEmpty()) {
            return null;
        } else {
            // seconds to milliseconds
            return boundaries.get(boundaries.size() - 1) * 1000L;
        }
    }

    /**
     * Converts the meta back into a client descriptor. The families list is copied, but the
     * attribute objects are shared with the meta. Index lists, ids and silence map are only set
     * when at least one index exists, and each index is converted with
     * buildLindormIndexDescriptor.
     */
    public static LindormTableDescriptor buildLindormTableDescriptor(TableMeta tableMeta) {
        LindormTableDescriptor desc = new LindormTableDescriptor();
        desc.setName(tableMeta.getTableName());
        desc.setMetaVersion(tableMeta.getMetaVersion());
        List<ColumnFamilyDescriptor> temp = new ArrayList<>(tableMeta.getFamilies());
        desc.setFamilies(temp);

        List<PrimaryKeySchema> pkColumns = CollectionUtils
                .newArrayListWithCapacity(tableMeta.getPkColumns().size());
        List<ColumnSchema> nonPkColumns = CollectionUtils
                .newArrayListWithCapacity(tableMeta.getNonPkColumns().size());
        SchemaUtils.convertInternalSchemaToClientSchema(tableMeta.getAllColumns(), pkColumns, nonPkColumns);
        desc.setPkColumns(pkColumns);
        desc.setNonPkColumns(nonPkColumns);

        desc.setFamilyAttributes(tableMeta.getFamilyAttributes());
        desc.setTableAttributes(tableMeta.getTableAttributes());
        desc.setOtherAttributes(tableMeta.getOtherAttr());

        Map<String, TableMeta> indexMetas = tableMeta.getIndexMetas();

        if (!indexMetas.isEmpty()) {
            List<LindormIndexDescriptor> indexDesc = CollectionUtils
                    .newArrayListWithCapacity(indexMetas.size());
            for (TableMeta indexMeta : indexMetas.values()) {
                indexDesc.add(buildLindormIndexDescriptor(indexMeta));
            }
            desc.setIndexes(indexDesc);
            desc.setIndexNames(tableMeta.getIndexLogicalNames());
            desc.setIndexIds(tableMeta.getIndexIds());
            desc.setSilenceIndex(tableMeta.getSilenceIndexMap());
        }

        String indexConfig = tableMeta.getExternalIndexConfig();
        if (null != indexConfig) {
            desc.setSearchIndexConfig(indexConfig);
        }

        return desc;
    }

    /**
     * Rebuilds an index descriptor. Indexed columns come from index key columns that map to a data
     * column. Covered columns are either the ALL/DYNAMIC marker or an explicit list of non-key,
     * non-default columns' data keys. In both lists the default family is dropped from the keys.
     */
    public static LindormIndexDescriptor buildLindormIndexDescriptor(TableMeta tableMeta) {
        LindormIndexDescriptor desc = new LindormIndexDescriptor(tableMeta.getIndexName(),
                tableMeta.getParentName());

        desc.setTableType(tableMeta.getType());
        if (TableType.isLocalIndex(tableMeta.getType())) {
            desc.setLocalIndex();
        }
        desc.setFamilyAttributes(tableMeta.getFamilyAttributes());
        desc.setTableAttributes(tableMeta.getTableAttributes());
        desc.setOtherAttributes(tableMeta.getOtherAttr());

        desc.setMetaVersion(tableMeta.getMetaVersion());

        desc.where(tableMeta.getIndexCondition());

        for (LColumn lColumn : tableMeta.getPkColumns()) {
            ColumnKey columnKey = lColumn.getDataColumnKey();
            // Index key columns with no data column key are skipped, so they do not appear as
            // indexed columns.
            if (null == columnKey) {
                continue;
            }
            columnKey = ignoreDefaultFamilyIfNecessary(columnKey);
            SortOrder sortOrder = lColumn.getSortOrder();
            IndexedColumnSchema indexedColumnSchema = new IndexedColumnSchema(columnKey,
                    sortOrder);
            indexedColumnSchema.setHashed(lColumn.isHashed());
            desc.addIndexedColumns(indexedColumnSchema);
        }

        if (tableMeta.getCoveredColumnType() == CoveredColumnType.ALL) {
            desc.addCoveredColumn(LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA);
        } else if (tableMeta.getCoveredColumnType() == CoveredColumnType.DYNAMIC) {
            desc.addCoveredColumn(LindormIndexDescriptor.COVERED_DYNAMIC_COLUMNS);
        } else {
            for (LColumn lColumn : tableMeta.getNonPkColumns()) {
                if (SchemaUtils.isDefaultColumn(lColumn.getColumnKey().getQualifier())) {
                    continue;
                }
                ColumnKey columnKey = lColumn.getDataColumnKey();
                columnKey = ignoreDefaultFamilyIfNecessary(columnKey);
                desc.addCoveredColumn(columnKey);
            }
        }

        if (null != tableMeta.getIndexState()) {
            desc.setIndexState(tableMeta.getIndexState());
        }
        desc.setStorePkNulls(tableMeta.isStorePkNulls());
        desc.setStorePkTS(tableMeta.isStorePkTS());
        desc.setStoreFamilyNameInQualifier(tableMeta.isStoreFamilyInQualifier());
        return desc;
    }

    /**
     * A default-family key becomes a qualifier-only key; any other key is rebuilt with the same
     * family and qualifier.
     */
    private static ColumnKey ignoreDefaultFamilyIfNecessary(ColumnKey columnKey) {
        ColumnKey newColumnKey;
        if (SchemaUtils.isDefaultFamily(columnKey.getFamily())) {
            newColumnKey = new ColumnKey(columnKey.getQualifier());
        } else {
            newColumnKey = new ColumnKey(columnKey.getFamily(), columnKey.getQualifier());
        }
        return newColumnKey;
    }

    /**
     * TableMetaBuilder provides a relaxed way to create a TableMeta. Family and table attributes default to
     * new instances unless set explicitly.
     */
    public static class TableMetaBuilder {
        protected String                       namespace;
        protected int version;
        protected TableType type;
        protected String                       tableName;
        protected String                       parentName;
        protected List<ColumnFamilyDescriptor> families;
        protected FamilyAttributes             familyAttributes = new FamilyAttributes();
        protected TableAttributes              tableAttributes  = new TableAttributes();
        protected List<LColumn>                allColumns;
        protected List<String> indexLogicalNames;
        protected Map<Byte, String> indexIdNames;
        protected Map<String, SilenceIndex> silenceIndexMap;

        public TableMetaBuilder(String namespace) {
            this.namespace = namespace;
        }

        public TableMetaBuilder version(int version) {
            this.version = version;
            return this;
        }

        public TableMetaBuilder type(TableType type) {
            this.type = type;
            return this;
        }

        public TableMetaBuilder parentName(String parentName) {
            this.parentName = parentName;
            return this;
        }

        public TableMetaBuilder indexLogicalNames(List<String> indexLogicalNames) {
            this.indexLogicalNames = indexLogicalNames;
            return this;
        }

        public TableMetaBuilder indexIdNames(Map<Byte, String> indexIdNames) {
            this.indexIdNames = indexIdNames;
            return this;
        }

        public TableMetaBuilder silenceIndexMap(Map<String, SilenceIndex> silenceIndexMap) {
            this.silenceIndexMap = silenceIndexMap;
            return this;
        }

        public TableMetaBuilder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public TableMetaBuilder families(List<ColumnFamilyDescriptor> families) {
            this.families = families;
            return this;
        }

        public TableMetaBuilder allColumns(List<LColumn> allColumns) {
            this.allColumns = allColumns;
            return this;
        }

        public TableMetaBuilder familyAttributes(FamilyAttributes familyAttributes) {
            this.familyAttributes = familyAttributes;
            return this;
        }

        public TableMetaBuilder tableAttributes(TableAttributes tableAttributes) {
            this.tableAttributes = tableAttributes;
            return this;
        }

        public TableMeta build() {
            return new TableMeta(this);
        }
    }
}
