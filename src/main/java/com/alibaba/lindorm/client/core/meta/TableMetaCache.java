package com.alibaba.lindorm.client.core.meta;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The table metas a connection has learnt, by namespace and table name. A meta comes in with the
 * result of an operation that asked for it and goes when an operation finds the table gone; the
 * registered handlers are told each time a cached meta is replaced by a different one or dropped.
 * Safe for concurrent use.
 */
public class TableMetaCache {

    private static final Log LOG = LogFactory.getLog(TableMetaCache.class);

    private final ConcurrentMap<String, ConcurrentMap<String, TableMeta>> tables =
        new ConcurrentHashMap<String, ConcurrentMap<String, TableMeta>>();

    private final List<TableMetaChangeEventHandler> handlers =
        new CopyOnWriteArrayList<TableMetaChangeEventHandler>();

    /**
     * Returns null when the table is not cached.
     */
    public TableMeta getTable(String namespace, String tableName) {
        ConcurrentMap<String, TableMeta> metas = tables.get(key(namespace));
        return metas == null || tableName == null ? null : metas.get(tableName);
    }

    /**
     * Caches the meta under its own namespace and table name, in place of any earlier one.
     */
    public void addTable(TableMeta meta) {
        if (meta == null) {
            return;
        }
        String namespace = key(meta.getNamespace());
        ConcurrentMap<String, TableMeta> metas = tables.get(namespace);
        if (metas == null) {
            metas = new ConcurrentHashMap<String, TableMeta>();
            ConcurrentMap<String, TableMeta> existing = tables.putIfAbsent(namespace, metas);
            if (existing != null) {
                metas = existing;
            }
        }
        TableMeta old = metas.put(meta.getTableName(), meta);
        if (old != null && !old.equals(meta)) {
            notifyHandlers(old, meta);
        }
    }

    public void removeTable(String namespace, String tableName) {
        ConcurrentMap<String, TableMeta> metas = tables.get(key(namespace));
        if (metas == null || tableName == null) {
            return;
        }
        TableMeta old = metas.remove(tableName);
        if (old != null) {
            notifyHandlers(old, null);
        }
    }

    public void registerMetaChangeHandler(TableMetaChangeEventHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /**
     * A failing handler is logged and does not keep the others from being told.
     */
    private void notifyHandlers(TableMeta oldMeta, TableMeta newMeta) {
        for (TableMetaChangeEventHandler handler : handlers) {
            try {
                handler.onTableMetaChanged(oldMeta, newMeta);
            } catch (Throwable t) {
                LOG.warn("Table meta change handler " + handler + " failed for table "
                         + oldMeta.getNamespace() + "." + oldMeta.getTableName(), t);
            }
        }
    }

    private static String key(String namespace) {
        return namespace == null ? "" : namespace;
    }
}
