package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.concurrent.Future;

/**
 * Builder for an increase: each added amount is added to the stored number of its column in the
 * row chosen by where. execute returns the row with the new values.
 */
public interface Increase extends OpTimeout {

    public Increase into(String tableName) throws LindormException;

    public Increase where(Condition where) throws LindormException;

    public Increase addColumn(String columnName, Number amount) throws LindormException;

    public Increase addColumn(byte[] columnName, Number amount) throws LindormException;

    public Increase addColumn(String familyName, String columnName, Number amount)
            throws LindormException;

    public Increase addColumn(byte[] familyName, byte[] columnName, Number amount)
            throws LindormException;

    public Increase setTTL(long ttl);

    public Row execute() throws LindormException;

    public Future<Row> executeAsync() throws LindormException;

    public void executeAsync(AsyncCallback<Row> callback) throws LindormException;
}
