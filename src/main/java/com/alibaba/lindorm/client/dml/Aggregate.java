/*
 * Declares a chained builder for an aggregation query over one table. from names the table, where
 * filters rows, and each count, sum, avg, min or max call adds one aggregate, named by column
 * alone or by family plus column. The As forms also take an alias. The result is a single Row,
 * returned by execute, through a Future, or through a callback. explain, allowFiltering and
 * setQueryHotOnly set request options and return the builder, so calls can be chained before
 * execution.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.util.concurrent.Future;

public interface Aggregate extends OpTimeout {
    Aggregate from(String table) throws LindormException;

    Aggregate where(Condition expression);

    /**
     * count() names no column, while the overloads that follow name one; in every As form the
     * alias comes first, before family and column.
     */
    Aggregate count() throws LindormException;

    Aggregate count(String alias) throws LindormException;

    Aggregate count(String familyName, String columnName) throws LindormException;

    Aggregate countAs(String alias) throws LindormException;

    Aggregate countAs(String alias, String columnName) throws LindormException;

    Aggregate countAs(String alias, String familyName, String columnName) throws LindormException;

    Aggregate sum(String columnName) throws LindormException;

    Aggregate sum(String alias, String familyName) throws LindormException;

    Aggregate sumAs(String alias, String columnName) throws LindormException;

    Aggregate sumAs(String alias, String familyName, String columnName) throws LindormException;

    /**
     * Same as the three-argument sumAs, with a DataType passed alongside the alias, family and
     * column.
     */
    Aggregate sumAs(String alias, String familyName, String columnName, DataType dataType) throws LindormException;

    Aggregate avg(String column) throws LindormException;

    Aggregate avg(String familyName, String columnName) throws LindormException;

    Aggregate avgAs(String alias, String columnName) throws LindormException;

    Aggregate avgAs(String alias, String familyName, String columnName) throws LindormException;

    Aggregate avgAs(String alias, String familyName, String columnName, DataType dataType) throws LindormException;

    Aggregate min(String columnName) throws LindormException;

    Aggregate min(String familyName, String columnName) throws LindormException;

    Aggregate minAs(String alias, String columnName) throws LindormException;

    Aggregate minAs(String alias, String familyName, String columnName) throws LindormException;

    Aggregate max(String columnName) throws LindormException;

    Aggregate max(String familyName, String columnName) throws LindormException;

    Aggregate maxAs(String alias, String columnName) throws LindormException;

    Aggregate maxAs(String alias, String familyName, String columnName) throws LindormException;

    Row execute() throws LindormException;

    Future<Row> executeAsync() throws LindormException;

    void executeAsync(AsyncCallback<Row> callback) throws LindormException;

    Aggregate explain();

    /**
     * explain() takes no flag, while this form lets the caller pass the flag explicitly.
     */
    Aggregate explain(boolean explain);

    Aggregate allowFiltering(boolean allowFiltering);

    /**
     * Takes a boxed Boolean, so null can be passed, while isQueryHotOnly reports the setting as a
     * primitive boolean.
     */
    Aggregate setQueryHotOnly(Boolean queryHot);

    boolean isQueryHotOnly();
}
