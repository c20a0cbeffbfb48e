package com.alibaba.lindorm.client.core.meta;

/**
 * Told by the {@link TableMetaCache} of a connection when the meta it holds for a table changes,
 * which is the signal to refresh anything derived from it, such as a descriptor from
 * describeTableFromCache. Register it with registerTableMetaChangedEventHandler of a service.
 *
 * Called on the thread that updated the cache, often an I/O thread: it should return quickly.
 */
public interface TableMetaChangeEventHandler {

    /**
     * The cached meta of a table has been replaced by a different one, or dropped.
     *
     * @param oldMeta the meta cached before, never null
     * @param newMeta the meta cached now, or null when the table was dropped from the cache
     */
    void onTableMetaChanged(TableMeta oldMeta, TableMeta newMeta);
}
