/*
 * Fluent interface for writing rows into a table. Rows are added one at a time or as a list, and
 * conditions can be attached through where or check. execute returns an int count; the
 * executeWithResults variants return a list of objects, and each form has Future and callback
 * async versions.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

public interface Upsert extends OpTimeout {

    public Upsert into(String tableName) throws LindormException;

    public Upsert add(Row row);

    /**
     * Takes a whole list at once, unlike add, which takes one row per call.
     */
    public Upsert setRows(List<Row> rows);

    public int execute() throws LindormException;

    public Upsert where(Condition condition) throws LindormException;

    public Upsert check(Condition condition, ConditionFactory.RowExistenceCondition rec) throws LindormException;

    public Upsert check(Condition condition) throws LindormException;

    public Future<Integer> executeAsync() throws LindormException;

    public void executeAsync(AsyncCallback<Integer> callback) throws LindormException;

    public List<Object> executeWithResults() throws LindormException;

    public Future<List<Object>> executeWithResultsAsync() throws LindormException;

    public Upsert setTTL(long ttl);

    public void executeWithResultsAsync(AsyncCallback<List<Object>> callback) throws LindormException;

}
