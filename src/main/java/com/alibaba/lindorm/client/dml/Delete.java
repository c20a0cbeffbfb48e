package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Builder for a delete request; the column and columnRange calls narrow which cells are removed.
 */
public interface Delete extends OpTimeout {

    Delete from(String table) throws LindormException;

    Delete columns(String... columns);

    Delete columns(byte[]... columns);

    Delete columns(List<ColumnKey> columns);

    /**
     * The inclusive flags decide whether the start and end keys themselves are deleted.
     */
    Delete columnRange(ColumnKey start, boolean startInclusive, ColumnKey end, boolean endInclusive);

    Delete columnRange(ColumnKey start, ColumnKey end);

    /**
     * Open-ended range that runs from the start key to the last column.
     */
    Delete columnRangeStartFrom(ColumnKey startColumnKey, boolean inclusive);

    Delete columnRangeEndWith(ColumnKey endColumnKey, boolean inclusive);

    /**
     * Sets the condition selecting the rows to delete.
     */
    Delete where(Condition expression);

    /**
     * Optional. Sets the version timestamp of the row to delete.
     */
    Delete timestamp(long timestamp);

    /**
     * Optional. Whether to include the timestamp specified when test the delete condition.
     */
    Delete timestamp(long timestamp, boolean inclusive);

    /**
     * Returns an integer count for the delete.
     */
    int execute() throws LindormException;

    Future<Integer> executeAsync() throws LindormException;

    void executeAsync(AsyncCallback<Integer> callback) throws LindormException;
}
