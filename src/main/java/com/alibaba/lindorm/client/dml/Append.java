package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Builder for an append: each added STRING or binary value is appended to the stored value of its
 * column in the row chosen by where. execute returns the row after the append.
 */
public interface Append extends OpTimeout {

    public Append into(String tableName) throws LindormException;

    public Append add(String columnName, Object value) throws LindormException;

    public Append add(String familyName, String columnName, Object value) throws LindormException;

    public Append add(byte[] columnName, Object value) throws LindormException;

    public Append add(byte[] familyName, byte[] columnName, Object value) throws LindormException;

    public Append add(byte[] familyName, byte[] columnName, Object value, List<LTag> tags)
            throws LindormException;

    public Append add(ColumnValue cv) throws LindormException;

    public Append where(Condition where) throws LindormException;

    /**
     * Whether execute should return the appended row.
     */
    public Append setReturnResults(boolean returnResults);

    public boolean isReturnResults();

    public Append setTTL(long ttl);

    public Row execute() throws LindormException;

    public Future<Row> executeAsync() throws LindormException;

    public void executeAsync(AsyncCallback<Row> callback) throws LindormException;
}
