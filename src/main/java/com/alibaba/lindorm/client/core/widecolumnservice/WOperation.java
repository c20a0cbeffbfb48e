package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;

/**
 * The per-call part of a wide-column request: namespace, table, the meta version the client holds
 * and the per-call attributes (for example whether errors come back inside the results). It is
 * sent with every request of {@code WideColumnServiceProtocol}; the row key and the timeouts stay
 * on the client, for routing and retrying.
 */
public class WOperation extends DmlOperation {

    private byte[] rowKey;

    public WOperation() {
        super();
    }

    /**
     * @param service the service that runs the call
     * @param namespace namespace of the table
     * @param tableName table the call goes to
     * @param rowKey row the call is routed by; for a scan its start row
     * @param operationTimeout timeout of the whole call, -1 for the service's default
     * @param glitchTimeout timeout of one attempt, -1 for the service's default
     */
    public WOperation(LindormWideColumnService service, String namespace, String tableName,
                      byte[] rowKey, int operationTimeout, int glitchTimeout) {
        super(service);
        this.namespace = namespace;
        this.tableName = tableName;
        this.rowKey = rowKey;
        this.operationTimeout = operationTimeout;
        this.glitchTimeout = glitchTimeout;
        // With the table meta cached, hash tables route by the hash of the row key; without it the
        // server is asked to send the meta back, and the row key routes this call.
        TableMeta tableMeta = service.getTableMetaFromCache(tableName);
        if (tableMeta != null) {
            this.clientMetaVersion = tableMeta.getMetaVersion();
            setRouteKey(rowKey, tableMeta);
        } else {
            SchemaUtils.setRequireTableMetaToAttributes(this);
            this.routeKey = rowKey;
        }
    }

    public byte[] getRowKey() {
        return rowKey;
    }

    @Override
    protected byte[] computeRowKey(TableMeta tmeta) {
        return rowKey;
    }

    @Override
    public String toString() {
        return "WOperation[" + namespace + "/" + tableName + "/meta=" + clientMetaVersion + "/"
               + "attrs=" + attributesToString() + "]";
    }
}
