/*
 * Fluent interface for building and running a read query. Setters return the Select so calls can
 * be chained: pick columns or families, name the namespace and table with from, filter with a
 * Condition or a SearchQuery, and bound the result by limit, offset, timestamps or versions. The
 * query runs through execute, which returns QueryResults, or through executeAsync, which delivers
 * the row list through a Future or a callback.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

public interface Select extends OpTimeout {

    public Select columns(String... columnNames);

    public Select columns(byte[]... columns);

    public Select columns(List<ColumnKey> columns);

    public Select setNamespace(String namespace);

    /**
     * Unlike most setters, this declares LindormException.
     */
    public Select from(String tableName) throws LindormException;

    public Select where(Condition condition);

    public Select where(SearchQuery query);

    public Select limit(int limit);

    public Select limit(int offset, int limit);

    public Select offset(int offset);

    public Select timestamp(long timestamp);

    public Select timestamp(long start, long end);

    public Select versions(int versions);

    public Select hint(Hint hint);

    public Select hint(Hint hint, String hintValue);

    public Select family(byte[]... familyNames);

    public Select explain();

    public Select explain(boolean verbose);

    /**
     * Takes a list of keys, so a query can be ordered by more than one column.
     */
    public Select orderBy(List<OrderedColumnKey> orderBy);

    public Select setBatchReturnCount(int count);

    public Select setBatchReturnSize(int size);

    public QueryResults execute() throws LindormException;

    public Future<List<Row>> executeAsync() throws LindormException;

    public void executeAsync(AsyncCallback<List<Row>> callback) throws LindormException;

    public Select allowFiltering(boolean allowFiltering);

    public Select setQueryHotOnly(Boolean queryHotOnly);

    public boolean isQueryHotOnly();

    /**
     * Unlike the chained setters, this and setPagingContext return nothing, and isPagingContextSet
     * reports whether a paging context was given.
     */
    public void setSearchCursor(String searchCursor);

    public void setPagingContext(PagingContext pagingContext) throws LindormException;

    public boolean isPagingContextSet();

    public Select setMustReturnKVForExistentRow(boolean mustReturn);

    public boolean mustReturnKVForExistentRow();

}
