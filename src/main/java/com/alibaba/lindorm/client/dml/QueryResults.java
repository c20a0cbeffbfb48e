/*
 * Declares an iterable cursor over query result Rows, read one at a time or in batches, exposing
 * paging context, search cursor, digest and exhaustion state alongside.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

public interface QueryResults extends Iterable<Row> {

    Row next() throws LindormException;

    List<Row> next(int batchSize) throws LindormException;

    byte[] getDigest() throws LindormException;

    PagingContext getPagingContext() throws LindormException;

    String getSearchCursor();

    LQueryResults.SelectContext.SearchResponsePayload getPayload();

    boolean isPagingContextAvailable();

    boolean isExhausted();
}
