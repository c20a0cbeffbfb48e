package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

/**
 * The cells of one row returned by a get, a scan, an append or an increment: the row key and the
 * columns grouped by family, as {@link WRow} holds them. An empty result has no column.
 */
public class WResult extends WRow {

    private final static String QUOTACONTEXT = "_quotacontext_";

    public WResult() {
    }

    /**
     * Makes a result of the given row; the column lists are shared with it.
     */
    public WResult(WRow row) {
        super(row);
        getAttributesMap().putAll(row.getAttributesMap());
    }

    /**
     * @return the quota state the server reported with the batch this result came in, or null
     */
    public ClientQuotaContext getClientQuotaContext() {
        byte[] bytes = getAttribute(QUOTACONTEXT);
        if (bytes != null && bytes.length > 0) {
            try {
                return (ClientQuotaContext) WritableUtils.getWritable(bytes, new ClientQuotaContext());
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Attaches the quota state to this result; null removes it.
     */
    public void setClientQuotaContext(ClientQuotaContext clientQuotaContext) {
        if (clientQuotaContext != null) {
            try {
                setAttribute(QUOTACONTEXT, WritableUtils.getBytes(clientQuotaContext));
            } catch (Throwable t) {
                // a context that cannot be written is left out
            }
        } else {
            removeAttribute(QUOTACONTEXT);
        }
    }

    @Override
    public String toString() {
        return "Result:" + super.toString();
    }
}
