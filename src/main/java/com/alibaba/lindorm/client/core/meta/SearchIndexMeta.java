/*
 * Holds the metadata of one search index (parent table, index name, state and indexed columns),
 * and a container instance also maps index names to these per-index metas. The container's map is
 * written as one byte blob into a TableMeta attribute and decoded back from it. init resolves each
 * indexed column against the data table's metadata into a lookup map. init must run before
 * resolveSearchIndexColumn can answer, so addIndex and initFromAttributes both call it.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.DataInputBuffer;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 索引Meta信息
 */
public class SearchIndexMeta extends VersionedObjectWithAttributes {

    /** Attribute keys. */
    public final static String        SEARCH_INDEX_META_KEY = "SEARCH_INDEX_META";

    /**
     * Filled only on the container instance; per-index metas keep an empty map. It is a HashMap
     * until initFromAttributes swaps in a decoded ConcurrentHashMap.
     */
    private Map<String, SearchIndexMeta> indexMetas;    // <IndexName,SearchIndexMeta>
    // 主数据表名
    private String                    parentName;
    //当前索引表名
    private String                    indexName;
    // 状态
    private IndexState                indexState;
    // 索引列信息
    private List<ColumnKey>           indexedColumns;
    /**
     * Null until init runs; each resolved column may be stored under up to two keys.
     */
    private Map<ColumnKey, LColumn>   columnsByName;

    public SearchIndexMeta(){
        this.indexMetas = new HashMap<String, SearchIndexMeta>();
    }

    /**
     * The setters must come before init, because init reads indexedColumns.
     */
    public SearchIndexMeta(LSearchIndexDescriptor desc, TableMeta dataTableMeta) throws LindormException{
        this();
        setIndexedColumns(desc.getIndexedColumns());
        setIndexName(desc.getIndexName());
        setParentName(desc.getDataTableName());
        setIndexState(desc.getIndexState());
        init(dataTableMeta);
    }

    private void init(TableMeta dataTableMeta) throws LindormException {
        // The capacity is doubled because each column can be registered under both its own key and
        // an alias key.
        columnsByName = CollectionUtils.newHashMapWithExpectedSize(indexedColumns.size() * 2);
        for (ColumnKey indexedColumn : indexedColumns) {
            LColumn lColumn = dataTableMeta.resolveColumn(indexedColumn);
            columnsByName.put(indexedColumn, lColumn);
            // Registers an alias so that a lookup with the default family and a lookup with a null
            // family both find the same column.
            if (SchemaUtils.isDefaultFamily(indexedColumn.getFamily())) {
                // 防止一个column是_即指定了默认famliy，又没有指定
                ColumnKey ckWithoutFamily = new ColumnKey(null, indexedColumn.getQualifier());
                columnsByName.put(ckWithoutFamily, lColumn);
            } else if (null == indexedColumn.getFamily()) {
                ColumnKey ckWithDefaultFamily = new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES,
                    indexedColumn.getQualifier());
                columnsByName.put(ckWithDefaultFamily, lColumn);
            }
        }
    }

    /**
     * The given meta is resolved against the data table first; a meta with an existing index name
     * replaces the stored one.
     */
    public void addIndex(TableMeta dataTableMeta, SearchIndexMeta meta) throws LindormException {
        meta.init(dataTableMeta);
        indexMetas.put(meta.getIndexName(), meta);
    }

    public Map<String, SearchIndexMeta> getIndexMetas() {
        return indexMetas;
    }

    public void removeIndexMeta(String indexName) {
        indexMetas.remove(indexName);
    }

    public SearchIndexMeta getSearchIndexMeta(String index) {
        return indexMetas.get(index);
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

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public IndexState getIndexState() {
        return indexState;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public List<ColumnKey> getIndexedColumns() {
        return indexedColumns;
    }

    public void setIndexedColumns(List<ColumnKey> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    /**
     * Returns null for a key that init did not register.
     */
    public LColumn resolveSearchIndexColumn(ColumnKey ck) {
        return columnsByName.get(ck);
    }

    /**
     * Without the attribute, the current map is kept. Either way, every meta is re-resolved
     * against the given table, and any failure is wrapped in LindormException.
     */
    protected void initFromAttributes(TableMeta tableMeta) throws LindormException {
        try {
            byte[] indexMetaBytes = tableMeta.getAttribute(SEARCH_INDEX_META_KEY);
            if (indexMetaBytes != null) {
                indexMetas = tableMetaMapFromBytes(indexMetaBytes);
            }
            for (SearchIndexMeta i : indexMetas.values()) {
                i.init(tableMeta);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * An empty or null map removes the attribute, so a later initFromAttributes keeps the existing
     * map.
     */
    protected void setupAttributes(TableMeta tableMeta) throws LindormException {
        try {
            if (null != indexMetas && !indexMetas.isEmpty()) {
                tableMeta.setAttribute(SEARCH_INDEX_META_KEY, tableMetaMapToBytes(indexMetas));
            } else {
                tableMeta.removeAttribute(SEARCH_INDEX_META_KEY);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * indexState must be non-null because its name is written; indexed columns go out as a
     * length-prefixed blob.
     */
    @Override
    public synchronized void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, parentName);
        WritableUtils.writeString(out, indexName);
        WritableUtils.writeString(out, indexState.name());
        byte[] columnKeysToBytes = SchemaUtils.columnKeysToBytes(indexedColumns);
        WritableUtils.writeVInt(out, columnKeysToBytes.length);
        out.write(columnKeysToBytes);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        parentName = WritableUtils.readString(in);
        indexName = WritableUtils.readString(in);
        indexState = IndexState.valueOf(WritableUtils.readString(in));

        // This count is the byte length of the column blob, not the number of columns.
        int count = WritableUtils.readVInt(in);
        byte[] columnKeysToBytes = new byte[count];
        in.readFully(columnKeysToBytes);
        indexedColumns = SchemaUtils.bytesToColumnKeys(columnKeysToBytes);
    }

    /**
     * Map keys are not written; the reader rebuilds them from each meta's indexName. out is nulled
     * after close so that finally closes it only when an exception came first.
     */
    public static byte[] tableMetaMapToBytes(Map<String, SearchIndexMeta> metas) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            WritableUtils.writeVInt(out, metas.size());
            for (Map.Entry<String, SearchIndexMeta> entry : metas.entrySet()) {
                SearchIndexMeta v = entry.getValue();
                v.writeTo(out);
            }
            out.close();
            byte[] ret = byteStream.toByteArray();
            out = null;
            return ret;
        } finally {
            if (out != null) out.close();
        }
    }

    /**
     * Entries are read back in the order they were written, and a repeated index name keeps the
     * last one read.
     */
    public static Map<String, SearchIndexMeta> tableMetaMapFromBytes(byte[] metaBytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(metaBytes, 0, metaBytes.length);
            int size = WritableUtils.readVInt(in);
            Map<String, SearchIndexMeta> metas = new ConcurrentHashMap<String, SearchIndexMeta>(size);
            for (int i = 0; i < size; i++) {
                SearchIndexMeta v = new SearchIndexMeta();
                v.readFrom(in);
                metas.put(v.getIndexName(), v);
            }
            return metas;
        } finally {
            in.close();
        }
    }

    /**
     * Uses only the names, which equals also compares, so equal objects hash alike; both methods
     * need non-null names.
     */
    @Override
    public int hashCode() {
        int h = parentName.hashCode();
        h = 31 * h + indexName.hashCode();
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof SearchIndexMeta)) return false;
        SearchIndexMeta other = (SearchIndexMeta) obj;
        if (!parentName.equals(other.getParentName()))
            return false;
        if (!indexName.equals(other.getIndexName()))
            return false;
        if (!indexState.equals(other.getIndexState()))
            return false;
        if (!indexedColumns.equals(other.getIndexedColumns()))
            return false;
        return true;
    }
}
