/*
 * Declares a chained builder for an accumulate request: into names the table, add or setRows
 * supply rows, where attaches a Condition, and execute runs it directly, through a Future, or
 * through a callback.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

public interface Accumulate extends OpTimeout {
    Accumulate into(String table) throws LindormException;

    Accumulate add(Row row);

    Accumulate setRows(List<Row> rows);

    int execute() throws LindormException;

    Accumulate where(Condition expression) throws LindormException;

    Future<Integer> executeAsync() throws LindormException;

    void executeAsync(AsyncCallback<Integer> callback) throws LindormException;
}
