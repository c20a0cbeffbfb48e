package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;

/**
 * Where a paged query stopped: the server's select context after the last fetched page and the
 * select that produced it. Select.setPagingContext accepts it only for the same query.
 */
public class PagingContext {

    private final LQueryResults.SelectContext context;
    private final LSelect                     lastSelect;

    public PagingContext(LQueryResults.SelectContext context, LSelect lastSelect) {
        this.context = context;
        this.lastSelect = lastSelect;
    }

    public LQueryResults.SelectContext getContext() {
        return context;
    }

    public LSelect getLastSelect() {
        return lastSelect;
    }
}
