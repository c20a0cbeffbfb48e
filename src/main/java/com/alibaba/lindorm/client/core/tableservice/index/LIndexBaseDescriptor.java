package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.schema.IndexState;

/**
 * What every index descriptor sent over the wire has: the namespace, the index name, the data
 * table it indexes and its state. Subclasses write these fields themselves, after the base header.
 */
public abstract class LIndexBaseDescriptor extends VersionedObjectWithAttributes {

    protected String     namespace;
    protected String     indexName;
    protected String     dataTableName;
    protected IndexState indexState;

    public String getNamespace() {
        return namespace;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public IndexState getIndexState() {
        return indexState;
    }
}
