package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.IndexNotFoundException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index part of a table meta. A data table keeps here its indexes: the meta of each index
 * table by index name, the logical (table) names of its indexes, the index ids and the silent
 * indexes. An index table keeps here what makes it an index: its data table (parent), its index
 * name and state, its covered columns, its condition and how it stores keys.
 *
 * All of it but the parent name, which the table meta writes itself, travels in the attributes of
 * the table meta: {@link #setupAttributes(TableMeta)} puts it there before the meta is written and
 * {@link #initFromAttributes(TableMeta)} reads it back. The data table part is stored only when
 * not empty and the index part only for an index, so stale values never stay behind.
 */
public class IndexMeta {

    // Data table part
    /** Index table metas by index name. */
    private Map<String, TableMeta>     indexMetas             = new ConcurrentHashMap<String, TableMeta>();
    /** Table names of the index tables, in creation order. */
    private List<String>               indexLogicalNames      = new ArrayList<String>();
    /** Index name by index id. */
    private Map<Byte, String>          idNames                = new HashMap<Byte, String>();
    /** Silent indexes by index name. */
    private Map<String, SilenceIndex>  silenceIndexMap        = new HashMap<String, SilenceIndex>();

    // Index table part
    /** Name of the data table; null for a table that is not an index. */
    private String                     parentName;
    private String                     indexName;
    private IndexState                 indexState;
    private CoveredColumnType          coveredColumnType      = CoveredColumnType.NONE;
    /** Only rows that meet it are indexed; null indexes every row. */
    private Condition                  indexCondition;
    private boolean                    storePkNulls;
    private boolean                    storePkTS;
    private boolean                    storeFamilyInQualifier;

    /**
     * Takes the index names, ids and silent indexes of a data table descriptor. The index
     * descriptors themselves are not turned into metas here: that needs the data table meta.
     */
    protected void initFromTableDescriptor(LindormTableDescriptor desc) {
        this.indexLogicalNames = copyOf(desc.getIndexNames());
        this.idNames = copyOf(desc.getIndexIds());
        this.silenceIndexMap = copyOf(desc.getSilenceIndexs());
    }

    protected void initFromIndexDescriptor(LindormIndexDescriptor desc) {
        this.parentName = desc.getDataTableName();
        this.indexName = desc.getIndexName();
        this.indexState = desc.getIndexState();
        this.indexCondition = desc.getIndexCondition();
        this.storePkNulls = desc.isStorePkNulls();
        this.storePkTS = desc.isStorePkTS();
        this.storeFamilyInQualifier = desc.isStoreFamilyNameInQualifier();
        this.coveredColumnType = IndexUtils.resolveIndexCoveredColumnType(desc.getCoveredColumns());
    }

    /**
     * The collections are copied, so the new meta shares none with the meta the builder was
     * filled from.
     */
    protected void initFromTableMetaBuilder(TableMeta.TableMetaBuilder builder) {
        this.parentName = builder.parentName;
        this.indexLogicalNames = copyOf(builder.indexLogicalNames);
        this.idNames = copyOf(builder.indexIdNames);
        this.silenceIndexMap = copyOf(builder.silenceIndexMap);
    }

    /**
     * Registers the index by its index name, in place of an index of the same name.
     */
    protected void addIndex(TableMeta indexTableMeta) {
        TableMeta old = indexMetas.put(indexTableMeta.getIndexName(), indexTableMeta);
        if (old != null && !old.getTableName().equals(indexTableMeta.getTableName())) {
            indexLogicalNames.remove(old.getTableName());
        }
        if (!indexLogicalNames.contains(indexTableMeta.getTableName())) {
            indexLogicalNames.add(indexTableMeta.getTableName());
        }
    }

    /**
     * Removes the index meta, its logical name and its id. A null logical name stands for the
     * table name of the removed meta.
     *
     * @throws IndexNotFoundException when the table has neither the index nor the logical name
     */
    protected void removeIndexMeta(String indexName, String indexLogicalName, String dataTableName)
                                                                                                  throws LindormException {
        TableMeta removed = indexName == null ? null : indexMetas.remove(indexName);
        String logicalName = indexLogicalName;
        if (logicalName == null && removed != null) {
            logicalName = removed.getTableName();
        }
        boolean nameRemoved = logicalName != null && indexLogicalNames.remove(logicalName);
        if (removed == null && !nameRemoved) {
            throw new IndexNotFoundException(indexName + " on " + dataTableName);
        }

        Iterator<Map.Entry<Byte, String>> ids = idNames.entrySet().iterator();
        while (ids.hasNext()) {
            String name = ids.next().getValue();
            if (name != null && name.equals(indexName)) {
                ids.remove();
            }
        }
    }

    public boolean hasIndex() {
        return !indexLogicalNames.isEmpty() || !indexMetas.isEmpty();
    }

    /**
     * True while the named index is silent: it has a silence entry and less than timeOut
     * milliseconds have passed from its start to currTime.
     */
    public boolean isSilenceIndex(String indexName, long currTime, long timeOut) {
        SilenceIndex silenceIndex = silenceIndexMap.get(indexName);
        return silenceIndex != null && silenceIndex.isSilent(currTime, timeOut);
    }

    /**
     * Writes the index part into the attributes of tableMeta.
     */
    protected void setupAttributes(TableMeta tableMeta) throws IOException {
        tableMeta.setAttribute(IndexUtils.INDEX_NAMES_KEY,
            indexLogicalNames.isEmpty() ? null : SchemaUtils.indexNamesToBytes(indexLogicalNames));
        tableMeta.setAttribute(IndexUtils.INDEX_META_KEY,
            indexMetas.isEmpty() ? null : SchemaUtils.tableMetaMapToBytes(indexMetas));
        tableMeta.setAttribute(IndexUtils.INDEX_ID_KEY,
            idNames.isEmpty() ? null : SchemaUtils.indexIdToBytes(idNames));
        tableMeta.setAttribute(IndexUtils.SILENCE_INDEXES_KEY,
            silenceIndexMap.isEmpty() ? null : SchemaUtils.silenceIndexToBytes(silenceIndexMap));

        boolean isIndex = parentName != null;
        tableMeta.setAttribute(IndexUtils.INDEX_NAME_KEY, isIndex ? indexName : null);
        tableMeta.setAttribute(IndexUtils.INDEX_STATE_KEY,
            isIndex && indexState != null ? Bytes.toBytes(indexState.ordinal()) : null);
        tableMeta.setAttribute(IndexUtils.INDEX_COVERED_COLUMN_TYPE,
            isIndex && coveredColumnType != null ? Bytes.toBytes(coveredColumnType.ordinal()) : null);
        tableMeta.setAttribute(IndexUtils.INDEX_CREATE_CONDITION_KEY,
            isIndex && indexCondition != null ? SchemaUtils.conditionToBytes(indexCondition) : null);
        tableMeta.setAttribute(IndexUtils.INDEX_STORE_PK_NULLS_KEY, isIndex ? Bytes.toBytes(storePkNulls) : null);
        tableMeta.setAttribute(IndexUtils.INDEX_STORE_PK_TS_KEY, isIndex ? Bytes.toBytes(storePkTS) : null);
        tableMeta.setAttribute(IndexUtils.INDEX_STORE_FAMILY_IN_QUALIFIER,
            isIndex ? Bytes.toBytes(storeFamilyInQualifier) : null);
    }

    /**
     * Reads back what {@link #setupAttributes(TableMeta)} wrote; an absent attribute keeps the
     * current value. The index metas read here are not linked to the columns of the data table:
     * {@link TableMeta#setupIndexes(List)} does that.
     */
    protected void initFromAttributes(TableMeta tableMeta) throws IOException {
        byte[] bytes = tableMeta.getAttribute(IndexUtils.INDEX_NAMES_KEY);
        if (bytes != null) {
            indexLogicalNames = SchemaUtils.indexNamesFromBytes(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_META_KEY);
        if (bytes != null) {
            indexMetas = SchemaUtils.tableMetaMapFromBytes(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_ID_KEY);
        if (bytes != null) {
            idNames = SchemaUtils.indexIdFromBytes(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.SILENCE_INDEXES_KEY);
        if (bytes != null) {
            silenceIndexMap = SchemaUtils.silenceIndexFromBytes(bytes);
        }

        bytes = tableMeta.getAttribute(IndexUtils.INDEX_NAME_KEY);
        if (bytes != null) {
            indexName = Bytes.toString(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_STATE_KEY);
        if (bytes != null) {
            indexState = IndexState.values()[Bytes.toInt(bytes)];
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_COVERED_COLUMN_TYPE);
        if (bytes != null) {
            coveredColumnType = CoveredColumnType.values()[Bytes.toInt(bytes)];
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_CREATE_CONDITION_KEY);
        if (bytes != null) {
            indexCondition = SchemaUtils.bytesToCondition(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_STORE_PK_NULLS_KEY);
        if (bytes != null) {
            storePkNulls = Bytes.toBoolean(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_STORE_PK_TS_KEY);
        if (bytes != null) {
            storePkTS = Bytes.toBoolean(bytes);
        }
        bytes = tableMeta.getAttribute(IndexUtils.INDEX_STORE_FAMILY_IN_QUALIFIER);
        if (bytes != null) {
            storeFamilyInQualifier = Bytes.toBoolean(bytes);
        }
    }

    public Map<String, TableMeta> getIndexMetas() {
        return indexMetas;
    }

    public List<String> getIndexLogicalNames() {
        return indexLogicalNames;
    }

    public Map<Byte, String> getIdNames() {
        return idNames;
    }

    public Map<String, SilenceIndex> getSilenceIndexMap() {
        return silenceIndexMap;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getIndexName() {
        return indexName;
    }

    public IndexState getIndexState() {
        return indexState;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public CoveredColumnType getCoveredColumnType() {
        return coveredColumnType;
    }

    public void setCoveredColumnType(CoveredColumnType coveredColumnType) {
        this.coveredColumnType = coveredColumnType;
    }

    public Condition getIndexCondition() {
        return indexCondition;
    }

    public boolean isStorePkNulls() {
        return storePkNulls;
    }

    public boolean isStorePkTS() {
        return storePkTS;
    }

    public boolean isStoreFamilyInQualifier() {
        return storeFamilyInQualifier;
    }

    private static <E> List<E> copyOf(List<E> list) {
        return list == null ? new ArrayList<E>() : new ArrayList<E>(list);
    }

    private static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
    }
}
