/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.SearchIndexMeta;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.tableservice.LIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.IndexNotFoundException;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The indexes of a data table as its TableMeta keeps them: secondary indexes as index table metas
 * (TableMeta.addIndex), search indexes as SearchIndexMeta (TableMeta.addSearchIndex). The
 * stand-in keeps no index data: a query that names an index is answered from the data table in
 * the order of the index key.
 */
final class TableIndexes {

    /** Attributes by which LSecondaryIndexDescriptor carries what it has no getter for. */
    private static final String CONDITION_ATTR       = "PARTIAL_INDEX";
    private static final String STORE_PK_NULLS_ATTR  = "STORE_PK_NULLS_INDEX";
    private static final String STORE_PK_TS_ATTR     = "STORE_PK_TS_INDEX";
    private static final String FAMILY_IN_QUALIFIER  = "STORE_FAMILY_IN_QUALIFIER_INDEX";

    private TableIndexes() {
    }

    /**
     * The client-side descriptor of a secondary index sent over the wire; an index sent without a
     * state starts BUILDING.
     */
    static LindormIndexDescriptor toDescriptor(LIndexDescriptor index, boolean local) throws IOException {
        LindormIndexDescriptor desc = new LindormIndexDescriptor(index.getIndexName(), index.getDataTableName());
        desc.setIndexedColumns(new ArrayList<>(index.getIndexedColumns()));
        desc.setCoveredColumns(new ArrayList<>(index.getCoveredColumns()));
        desc.setFamilyAttributes(index.getFamilyAttributes());
        desc.setTableAttributes(index.getTableAttributes());
        desc.setIndexState(index.getIndexState() == null ? IndexState.BUILDING : index.getIndexState());
        desc.setStorePkNulls(flag(index, STORE_PK_NULLS_ATTR));
        desc.setStorePkTS(flag(index, STORE_PK_TS_ATTR));
        desc.setStoreFamilyNameInQualifier(flag(index, FAMILY_IN_QUALIFIER));
        byte[] condition = index.getAttribute(CONDITION_ATTR);
        if (condition != null) {
            desc.where(SchemaUtils.bytesToCondition(condition));
        }
        if (local) {
            desc.setLocalIndex();
        }
        return desc;
    }

    private static boolean flag(LIndexDescriptor index, String attribute) {
        byte[] value = index.getAttribute(attribute);
        return value != null && Bytes.toBoolean(value);
    }

    /** The search indexes of a data table by name, in name order. */
    static List<SearchIndexMeta> searchIndexes(TableMeta meta) throws IOException {
        // the map is reachable only through the attributes that a written meta carries
        byte[] bytes = TableMeta.deepCopy(meta).getAttribute(SearchIndexMeta.SEARCH_INDEX_META_KEY);
        List<SearchIndexMeta> result = new ArrayList<SearchIndexMeta>();
        if (bytes != null) {
            Map<String, SearchIndexMeta> metas = SearchIndexMeta.tableMetaMapFromBytes(bytes);
            List<String> names = new ArrayList<String>(metas.keySet());
            Collections.sort(names);
            for (String name : names) {
                result.add(metas.get(name));
            }
        }
        return result;
    }

    /** The secondary index metas of a data table, in creation order. */
    static List<TableMeta> secondaryIndexes(TableMeta meta) {
        List<TableMeta> result = new ArrayList<TableMeta>();
        for (String logicalName : meta.getIndexLogicalNames()) {
            for (TableMeta index : meta.getIndexMetas().values()) {
                if (index.getTableName().equals(logicalName)) {
                    result.add(index);
                }
            }
        }
        return result;
    }

    static LSecondaryIndexDescriptor wireDescriptor(TableMeta index) {
        return new LSecondaryIndexDescriptor(index.getNamespace(), TableMeta.buildLindormIndexDescriptor(index));
    }

    static LSearchIndexDescriptor wireDescriptor(String namespace, SearchIndexMeta index) {
        LindormSearchIndexDescriptor desc = new LindormSearchIndexDescriptor(index.getIndexName(),
            index.getParentName());
        desc.setIndexedColumns(new ArrayList<ColumnKey>(index.getIndexedColumns()));
        desc.setIndexState(index.getIndexState());
        return new LSearchIndexDescriptor(namespace, desc);
    }

    static IndexList list(String namespace, TableMeta meta) throws IOException {
        IndexList list = new IndexList();
        list.setNamespace(namespace);
        list.setTableName(meta.getTableName());
        for (TableMeta index : secondaryIndexes(meta)) {
            list.addSecondaryIndexDescriptor(wireDescriptor(index));
        }
        for (SearchIndexMeta index : searchIndexes(meta)) {
            list.addSearchIndexDescriptor(wireDescriptor(namespace, index));
        }
        return list;
    }

    /** The secondary index of the table, or IndexNotFoundException. */
    static TableMeta secondaryIndex(TableMeta meta, String indexName) throws IndexNotFoundException {
        TableMeta index = meta.getIndexMeta(indexName);
        if (index == null) {
            throw new IndexNotFoundException(indexName + " on " + meta.getTableName());
        }
        return index;
    }

    /**
     * The data table columns of the index key, in index order, for ordering rows as a scan of
     * the index would return them.
     */
    static void keyOrder(TableMeta meta, TableMeta index, List<LColumn> columns, List<SortOrder> orders) {
        for (LColumn indexColumn : index.getPkColumns()) {
            ColumnKey dataColumnKey = indexColumn.getDataColumnKey();
            LColumn column = dataColumnKey == null ? null : meta.resolveColumnNoThrow(dataColumnKey);
            if (column != null) {
                columns.add(column);
                orders.add(indexColumn.getSortOrder());
            }
        }
    }
}
