/*
 * Builds a SELECT request through chained setters, turns it into bytes for the server, and runs it
 * either one page per call or asynchronously until every page is gathered. Settings live in
 * fields. writeTo first copies the optional ones (explain, hint, batch count and size, families,
 * order by, filtering, empty result, search query) into named attributes through setupAttributes,
 * then writes the fixed fields. readFrom reads them in the same order and ends with
 * initFromAttributes. A SelectContext in the context field carries paging state between requests:
 * next() sends one request and clears that status afterwards, while the async handler keeps
 * reissuing requests with the server's returned context until LQueryResults.hasMore reports no
 * more.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.Hint;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every setter returns this so calls chain; the fields it fills are read by writeTo, toString, the
 * equality checks, row-key routing and both execution paths.
 */
public class LSelect extends DmlOperation implements Select {
    private static final Log           LOG             = LogFactory.getLog(LSelect.class);

    /**
     * Keys of the optional settings in the attribute map; setupAttributes writes under them and
     * initFromAttributes reads under the same strings, so both sides change together.
     */
    public static final String         EXPLAIN_ATTR    = "EXPLAIN";

    public static final String         HINT_ATTR       = "HINT";

    public static final String         BATCH_ATTR      = "BATCH";

    public static final String         BATCHSIZE_ATTR  = "BATCHSIZE";

    public static final String         FAMILY_ATTR     = "FAMILY";

    public static final String         ORDER_BY_ATTR   = "ORDER_BY";

    public static final String         ALLOW_FILTERING_ATTR = "ALLOW_FILTERING";

    public static final String         SEARCH_QUERY_ATTR   = "SEARCH";

    /**
     * Sentinel for an unset limit; hasLimit and toString compare against it, and writeTo sends it
     * as is.
     */
    public static final int            NO_LIMIT        = -1;

    public static short                INVALID_SUBPLAN_INDEX = -1;

    /**
     * Caps how many selected columns toString prints; the loop breaks only once the count exceeds
     * this, so up to 11 names are shown.
     */
    public static final int            MAX_SELECT_COLUMNS_COUNT = 10;

    /**
     * An empty list selects all columns: toString prints "*" and getOrderedColumnKeys falls back
     * to every column in the table meta.
     */
    private List<ColumnKey>            columns         = Collections.emptyList();

    private Condition                  where;

    /**
     * Lower time bound, 0 by default; with the exclusive upper bound, timestamp(ts) gives the
     * range [ts, ts+1), which holds exactly one stamp.
     */
    private long                       minStamp        = 0;

    /** {@code maxStamp} is exclusive */
    private long                       maxStamp        = Long.MAX_VALUE;

    private int                        offset          = 0;

    private int                        limit           = NO_LIMIT;    // no limit if limit == NO_LIMIT.

    /**
     * -1 means unset; the setter rejects values <= 0, so -1 only comes from the default, and the
     * BATCH attribute is sent only when it differs.
     */
    private int                        batchCount      = -1;

    /**
     * Any value <= 0 counts as unset for hasBatchReturnSize, setupAttributes and toString, though
     * the setter accepts any int.
     */
    private int                        batchSize       = -1;

    /**
     * Boxed on purpose: null is read as true by isSupportEmptyResult and setupAttributes, while
     * readFrom sets false when the EMPTY attribute is absent.
     */
    private Boolean                    supportEmptyResult = true;

    /**
     * Default 1; toString omits the versions clause at this value.
     */
    private int                        maxVersions     = 1;

    private boolean                    isExplain       = false;

    private HintInfo                   hint            = null;

    /**
     * Null means no FAMILY attribute is sent.
     */
    private List<byte[]>               families        = null;

    /**
     * Empty means no ORDER_BY attribute; a non-empty list is encoded by
     * writeOrderByColumnsToAttribute.
     */
    private List<OrderedColumnKey>     orderByColumns  = Collections.emptyList();

    /**
     * Three states: null removes the attribute, while true or false is sent; isAllowFiltering
     * reads null as false.
     */
    private Boolean                    allowFiltering  = null;

    /**
     * Paging state for the next request; it is replaced by setDigest, setPagingContext and each
     * async call, writeTo serializes it, and next() clears its status in a finally block, so it
     * must be non-null before either runs.
     */
    private LQueryResults.SelectContext context;

    /**
     * Set only by setPagingContext and never reset here.
     */
    private boolean                    isPagingContextSet = false;

    /**
     * Set by setDigest and setSearchCursor respectively; nothing in this class clears them.
     */
    private boolean                    isDigestQuery   = false;

    private boolean                    isSearchIndexQuery   = false;

    private SearchQuery                searchQuery;

    /**
     * Leaves service unset, so from() keeps whatever namespace is already held; shallowCopy uses
     * this form.
     */
    public LSelect() {
    }

    public LSelect(LindormTableService service) {
        super(service);
    }

    @Override
    public Select columns(String... columns) {
        this.columns = CollectionUtils.newArrayListWithCapacity(columns.length);
        for (String col : columns) {
            this.columns.add(new ColumnKey(Bytes.toBytes(col)));
        }
        return this;
    }

    @Override
    public Select columns(byte[]... columns) {
        this.columns = CollectionUtils.newArrayListWithCapacity(columns.length);
        for (byte[] col : columns) {
            this.columns.add(new ColumnKey(col));
        }
        return this;
    }

    @Override
    public Select columns(List<ColumnKey> columns) {
        this.columns = columns;
        return this;
    }

    @Override
    public Select setNamespace(String namespace) {
        super.setNamespaceInternal(namespace);
        return this;
    }

    @Override
    public Select from(String tableName) throws LindormException {
        if (null != service)
            namespace = service.getNamespace();
        this.tableName = tableName;
        return this;
    }

    @Override
    public Select where(Condition where) {
        this.where = where;

        return this;
    }

    @Override
    public Select where(SearchQuery searchQuery) {
        this.searchQuery = searchQuery;

        return this;
    }

    @Override
    public Select limit(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("LIMIT must > 0, but has " + limit);
        }
        this.limit = limit;
        return this;
    }

    @Override
    public Select limit(int offset, int limit) {
        if (offset < 0) {
            throw new IllegalArgumentException("OFFSET must >= 0, but has " + offset);
        }
        if (limit <= 0) {
            throw new IllegalArgumentException("LIMIT must > 0, but has " + limit);
        }
        this.offset = offset;
        this.limit = limit;
        return this;
    }

    @Override
    public Select offset(int offset) {
        if (offset < 0) {
            throw new IllegalArgumentException("OFFSET must >= 0, but has " + offset);
        }
        this.offset = offset;
        return this;
    }

    @Override
    public void internalSetTTL(long ttl) {
        throw new UnsupportedOperationException("Setting TTLs on Select is not supported");
    }

    @Override
    public Select timestamp(long ts) {
        return timestamp(ts, ts + 1);
    }

    @Override
    public Select timestamp(long minStamp, long maxStamp) {
        SchemaUtils.validateTimestamp(minStamp);
        SchemaUtils.validateTimestamp(maxStamp);
        if (maxStamp < minStamp) {
            throw new IllegalArgumentException(
                "maxStamp must be greater than minStamp, but has maxStamp=" + maxStamp + ", minStamp="
                        + minStamp);
        }
        this.minStamp = minStamp;
        this.maxStamp = maxStamp;
        return this;
    }

    @Override
    public Select versions(int maxVersionsToRead) {
        if (maxVersionsToRead <= 0) {
            throw new IllegalArgumentException("VERSIONS must > 0, but has " + maxVersionsToRead);
        }
        this.maxVersions = maxVersionsToRead;
        return this;
    }

    @Override
    public Select hint(Hint hint) {
        return hint(hint, null);
    }

    @Override
    public Select hint(Hint hint, String detail) {
        if (null != hint) {
            this.hint = new HintInfo(hint, detail);
        } else {
            this.hint = null;
        }
        return this;
    }

    @Override
    public Select family(byte[]... families) {
        this.families = CollectionUtils.newArrayListWithCapacity(families.length);
        Collections.addAll(this.families, families);
        return this;
    }

    @Override
    public Select explain() {
        isExplain = true;
        return this;
    }

    @Override
    public Select explain(boolean isExplain) {
        this.isExplain = isExplain;
        return this;
    }

    @Override
    public Select orderBy(List<OrderedColumnKey> columns) {
        this.orderByColumns = columns;
        return this;
    }

    public List<ColumnKey> getColumns() {
        return columns;
    }

    public Condition getWhere() {
        return where;
    }

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }

    public long getMinTimestamp() {
        return minStamp;
    }

    public long getMaxTimestamp() {
        return maxStamp;
    }

    public int getMaxVersions() {
        return maxVersions;
    }

    public boolean hasLimit() {
        return this.limit != NO_LIMIT;
    }

    /**
     * Only a positive offset counts, so the default 0 reads as no offset.
     */
    public boolean hasOffset() {
        return this.offset > 0;
    }

    public void removeLimit() {
        this.limit = NO_LIMIT;
    }

    public void removeOffset() {
        this.offset = 0;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isExplain() {
        return isExplain;
    }

    public HintInfo getHint() {
        return hint;
    }

    public List<byte[]> getFamilies() {
        return this.families;
    }

    public List<OrderedColumnKey> getOrderByColumns() {
        return orderByColumns;
    }

    public boolean isDigestQuery() {
        return isDigestQuery;
    }

    public boolean isSearchIndexQuery() {
        return isSearchIndexQuery;
    }

    public boolean isAllowFiltering() {
        return allowFiltering != null && allowFiltering;
    }

    @Override
    public LSelect allowFiltering(boolean value) {
        this.allowFiltering = value;
        return this;
    }

    @Override
    public LSelect setQueryHotOnly(Boolean hotOnly) {
        if (hotOnly == null) {
            removeAttribute("HOT_ONLY");
        } else {
            setAttribute("HOT_ONLY", Bytes.toBytes(hotOnly.booleanValue()));
        }
        return this;
    }

    @Override
    public boolean isQueryHotOnly() {
        byte[] value = getAttribute("HOT_ONLY");
        return value != null && Bytes.toBoolean(value);
    }

    @Override
    public Select setBatchReturnCount(int batchCount) {
        if (batchCount <= 0)
            throw new IllegalArgumentException("The value of batch return count must > 0, but has "
                                               + batchCount);
        this.batchCount = batchCount;
        return this;
    }

    @Override
    public Select setBatchReturnSize(int size) {
        this.batchSize = size;
        return this;
    }

    public int getBatchReturnCount() {
        return batchCount;
    }

    public int getBatchReturnSize() {
        return batchSize;
    }

    public boolean hasBatchReturnCount() {
        return batchCount != -1;
    }

    public boolean hasBatchReturnSize() {
        return batchSize > 0;
    }

    public Select setSupportEmptyResult(boolean supportEmptyResult) {
        this.supportEmptyResult = supportEmptyResult;
        return this;
    }

    /**
     * Default value is true
     */
    public boolean isSupportEmptyResult() {
        if (supportEmptyResult == null) {
            //default is true
            return true;
        }
        return supportEmptyResult;
    }

    public LQueryResults.SelectContext getContext() {
        return context;
    }

    public void setContext(LQueryResults.SelectContext context) {
        this.context = context;
    }

    /**
     * Replaces any existing context with a new one that holds only this digest; an IOException
     * from the context is wrapped in LindormException.
     */
    public void setDigest(byte[] digest) throws LindormException {
        try {
            this.context = new LQueryResults.SelectContext();
            this.context.setDigest(digest);
            this.isDigestQuery = true;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    @Override
    public void setSearchCursor(String cursor) {
        if (this.context == null) {
            this.context = new LQueryResults.SelectContext();
        }
        this.context.setSearchCursor(cursor);
        this.isSearchIndexQuery = true;
    }

    @Override
    public void setPagingContext(PagingContext pagingContext) throws LindormException {
        if (!this.semanticEquals(pagingContext.getLastSelect())) {
            // A pagingState taken from another query is rejected
            throw new LindormException(
                String
                    .format(
                        "pagingState only works for the same query. last select query: %s, current select query: %s",
                        pagingContext.getLastSelect(), this));
        }
        // The paging context's own SelectContext object is installed, so the next request
        // continues from its state.
        setContext(pagingContext.getContext());
        isPagingContextSet = true;
    }

    @Override
    public boolean isPagingContextSet() {
        return isPagingContextSet;
    }

    public LindormTableService getTableService() {
        return (LindormTableService) service;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        setupAttributes();
        super.writeTo(out);
        WritableUtils.writeVInt(out, columns.size());
        for (ColumnKey col : columns) {
            col.writeTo(out);
        }
        if (where != null) {
            // The condition is sent as its type ordinal followed by its body; the NONE ordinal
            // alone marks a query with no condition.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
        } else {
            WritableUtils.writeVInt(out, ExpressionType.NONE_EXPRESSION_ORDINAL);
        }
        // The sentinels go out unchanged: maxStamp Long.MAX_VALUE as a vlong and an unset limit as
        // vint -1.
        WritableUtils.writeVLong(out, minStamp);
        WritableUtils.writeVLong(out, maxStamp);
        WritableUtils.writeVInt(out, offset);
        WritableUtils.writeVInt(out, limit);
        WritableUtils.writeVInt(out, maxVersions);
        // 处理后续查询请求
        context.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // A count of 0 gives the shared empty list, which getOrderedColumnKeys then treats as all
        // columns.
        int columnNumber = WritableUtils.readVInt(in);
        if (columnNumber > 0) {
            columns = CollectionUtils.newArrayListWithCapacity(columnNumber);
            for (int i = 0; i < columnNumber; i++) {
                ColumnKey col = new ColumnKey();
                col.readFrom(in);
                columns.add(col);
            }
        } else {
            columns = Collections.emptyList();
        }
        where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        if (where != null) {
            where.readFrom(in);
        }
        this.minStamp = WritableUtils.readVLong(in);
        this.maxStamp = WritableUtils.readVLong(in);
        this.offset = WritableUtils.readVInt(in);
        this.limit = WritableUtils.readVInt(in);
        this.maxVersions = WritableUtils.readVInt(in);

        // //////////////////////////////////////////////////////////////
        // 处理后续查询请求
        // //////////////////////////////////////////////////////////////
        context = new LQueryResults.SelectContext();
        context.readFrom(in);
        // Optional settings are rebuilt from attributes only after every fixed field has been
        // read.
        initFromAttributes();
    }

    private void setupAttributes() throws LindormException {
        // Each option is either written or cleared, so an object serialized twice does not keep an
        // attribute from an earlier setting; any failure is wrapped in LindormException.
        try {
            if (isExplain) {
                setAttribute(EXPLAIN_ATTR, DataTypeUtils.TRUE_BYTES);
            } else {
                setAttribute(EXPLAIN_ATTR, (byte[]) null);
            }
            if (hint != null) {
                setAttribute(HINT_ATTR, HintInfo.toBytes(hint));
            } else {
                setAttribute(HINT_ATTR, (byte[]) null);
            }
            if (batchCount != -1) {
                setAttribute(BATCH_ATTR, Bytes.toBytes(batchCount));
            } else {
                removeAttribute(BATCH_ATTR);
            }
            if (families != null) {
                setAttribute(FAMILY_ATTR, LindormObjectUtils.byteArraysToBytes(families));
            } else {
                removeAttribute(FAMILY_ATTR);
            }
            if (!orderByColumns.isEmpty()) {
                writeOrderByColumnsToAttribute();
            } else {
                removeAttribute(ORDER_BY_ATTR);
            }
            if (allowFiltering != null) {
                setAttribute(ALLOW_FILTERING_ATTR, Bytes.toBytes(allowFiltering.booleanValue()));
            } else {
                removeAttribute(ALLOW_FILTERING_ATTR);
            }
            if (supportEmptyResult != null) {
                // EMPTY is sent on every write; a null field is sent as true.
                setAttribute("EMPTY", Bytes.toBytes(supportEmptyResult.booleanValue()));
            } else {
                setAttribute("EMPTY", Bytes.toBytes(true));
            }
            if (batchSize > 0) {
                setAttribute(BATCHSIZE_ATTR, Bytes.toBytes(batchSize));
            } else {
                removeAttribute(BATCHSIZE_ATTR);
            }
            if (searchQuery != null) {
                setAttribute(SEARCH_QUERY_ATTR, searchQuery.toBytes());
            } else {
                removeAttribute(SEARCH_QUERY_ATTR);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    private void writeOrderByColumnsToAttribute() throws IOException {
        // Layout of the ORDER_BY value: a vint count, then each key in its own writeTo form;
        // readOrderByColumnsFromAttribute reads the same layout.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        WritableUtils.writeVInt(out, orderByColumns.size());
        for (ColumnKey orderByColumn : orderByColumns) {
            orderByColumn.writeTo(out);
        }
        // Closing flushes the DataOutputStream so toByteArray returns every written byte.
        out.close();
        setAttribute(ORDER_BY_ATTR, data.toByteArray());
    }

    /**
     * A field is overwritten only when its attribute is present, otherwise it keeps its current
     * value; EMPTY is the exception and becomes false when absent.
     */
    private void initFromAttributes() throws LindormException {
        try {
            byte[] explainMarker = getAttribute(EXPLAIN_ATTR);
            if (explainMarker != null) {
                // The attribute's presence alone turns explain on; its bytes are not read.
                isExplain = true;
            }
            byte[] hintBytes = getAttribute(HINT_ATTR);
            if (hintBytes != null) {
                hint = HintInfo.fromBytes(hintBytes);
            }
            byte[] batchCountBytes = getAttribute(BATCH_ATTR);
            if (batchCountBytes != null) {
                batchCount = Bytes.toInt(batchCountBytes);
            }
            byte[] familiesBytes = getAttribute(FAMILY_ATTR);
            if (familiesBytes != null) {
                families = LindormObjectUtils.byteArraysFromBytes(familiesBytes);
            }
            byte[] orderByColumnsBytes = getAttribute(ORDER_BY_ATTR);
            if (orderByColumnsBytes != null) {
                readOrderByColumnsFromAttribute(orderByColumnsBytes);
            }
            byte[] allowFilteringBytes = getAttribute(ALLOW_FILTERING_ATTR);
            if (allowFilteringBytes != null) {
                allowFiltering = Bytes.toBoolean(allowFilteringBytes);
            }
            byte[] supportEmptyResult = getAttribute("EMPTY");
            if (supportEmptyResult != null) {
                this.supportEmptyResult = Bytes.toBoolean(supportEmptyResult);
            } else {
                this.supportEmptyResult = false;
            }

            byte[] batchSzieBytes = getAttribute(BATCHSIZE_ATTR);
            if (batchSzieBytes != null) {
                batchSize = Bytes.toInt(batchSzieBytes);
            }

            byte[] searchQueryBytes = getAttribute(SEARCH_QUERY_ATTR);
            if (searchQueryBytes != null) {
                searchQuery = new SearchQuery();
                searchQuery.fromBytes(searchQueryBytes);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Reads the vint count and then that many OrderedColumnKey entries, replacing the whole list.
     */
    private void readOrderByColumnsFromAttribute(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int size = WritableUtils.readVInt(in);
        orderByColumns = CollectionUtils.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            OrderedColumnKey column = new OrderedColumnKey();
            column.readFrom(in);
            orderByColumns.add(column);
        }
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("SELECT ");
        if (hint != null) {
            ret.append(" /*+");
            ret.append(hint.toString());
            ret.append("*/ ");
        }
        if (columns == null || columns.isEmpty()) {
            ret.append(" * ");
        } else {
            int columnsNum = 0;
            for (ColumnKey column : columns) {
                ret.append(column.toString());
                ret.append(",");
                if (++columnsNum > MAX_SELECT_COLUMNS_COUNT) {
                    break;
                }
            }
            // Drops the trailing comma left by the loop.
            ret.setLength(ret.length() - 1);
            // With 15 columns the loop prints 11 and stops with columnsNum 11, so 11 < 15 appends
            // ",[...count=15]".
            if (columnsNum < columns.size()) {
                ret.append(",");
                ret.append("[...count=" + columns.size() + "]");
            }
        }
        ret.append(" from ");
        ret.append(tableName);
        if (where != null) {
            ret.append(" where ");
            ret.append(where.toString());
        }
        if (minStamp != 0 || maxStamp != Long.MAX_VALUE) {
            ret.append(" timestamps ");
            ret.append(minStamp);
            ret.append(",");
            ret.append(maxStamp);
        }
        if (orderByColumns != null && !orderByColumns.isEmpty()) {
            ret.append(" order by ");
            for (OrderedColumnKey orderByColumn : orderByColumns) {
                ret.append(orderByColumn.toString());
                ret.append(",");
            }
            ret.setLength(ret.length() - 1);
        }
        // Printed as offset,limit; an offset of 5 with no limit shows " limit 5,-1".
        if (offset != 0 || limit != NO_LIMIT) {
            ret.append(" limit ");
            ret.append(offset);
            ret.append(",");
            ret.append(limit);
        }
        if (maxVersions != 1) {
            ret.append(" versions ");
            ret.append(maxVersions);
        }
        if (batchCount != -1) {
            ret.append(" batchReturnCount ");
            ret.append(batchCount);
        }

        if (batchSize > 0) {
            ret.append(" BatchReturnSize ");
            ret.append(batchSize);
        }
        // The field starts as true, so this clause normally appears; it is skipped only when the
        // field is null.
        if (supportEmptyResult != null) {
            ret.append(" supportEmptyResult ");
            ret.append(isSupportEmptyResult());
        }
        return ret.toString();
    }

    /**
     * Like {@link #equals(Object)}, but ignores the batch return count and size.
     */
    public boolean semanticEquals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LSelect)) {
            return false;
        }
        LSelect other = (LSelect) obj;
        if (!columns.equals(other.columns)) {
            return false;
        }
        if ((where == null) != (other.where == null)) {
            return false;
        }
        if ((where != null) && !where.equals(other.where)) {
            return false;
        }
        if ((minStamp != other.minStamp) || maxStamp != other.maxStamp) {
            return false;
        }
        if ((offset != other.offset) || (limit != other.limit)) {
            return false;
        }
        if (maxVersions != other.maxVersions) {
            return false;
        }
        if (supportEmptyResult != other.supportEmptyResult) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LSelect)) {
            return false;
        }
        LSelect other = (LSelect) obj;
        if (!columns.equals(other.columns)) {
            return false;
        }
        if ((where == null) != (other.where == null)) {
            return false;
        }
        if ((where != null) && !where.equals(other.where)) {
            return false;
        }
        if ((minStamp != other.minStamp) || maxStamp != other.maxStamp) {
            return false;
        }
        if ((offset != other.offset) || (limit != other.limit)) {
            return false;
        }
        if (maxVersions != other.maxVersions) {
            return false;
        }
        if (batchCount != other.batchCount) {
            return false;
        }
        if (batchSize != other.batchSize) {
            return false;
        }
        if (supportEmptyResult != other.supportEmptyResult) {
            return false;
        }
        return true;
    }

    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        try {
            if (null != context && null != context.getNextStartPrimaryKey()) {
                return context.getNextStartPrimaryKey();
            }
            return CompilerUtils.getRowKeyForRouting(meta, where);
        } catch (Throwable t) {
            // nothing to do
            return null;
        }
    }

    @Override
    public Future<List<Row>> executeAsync() throws LindormException {
        final ClientCompletableFuture<List<Row>> future = new ClientCompletableFuture<>();
        executeAsync(new AsyncCallback<List<Row>>() {

            @Override
            public void onComplete(List<Row> result) {
                future.complete(result);
            }

            @Override
            public void onError(Throwable e) {
                future.completeExceptionally(e);
            }

            @Override
            public boolean shouldProcessResultInPool() {
                return false;
            }
        });

        return future;
    }

    @Override
    public void executeAsync(AsyncCallback<List<Row>> callback) throws LindormException {
        validate(this);
        AsyncSelectHandler asyncSelectHandler = new AsyncSelectHandler(callback,
            OperationContext.OperationType.SELECT, System.currentTimeMillis());
        asyncSelectHandler.callOnce();
    }

    @Override
    public QueryResults execute() throws LindormException {
        validate(this);
        return new LQueryResults(this);
    }

    private LServerCallable<LQueryResults.PartialResult> buildSelectCallable() {
        // Each call sends LSelect.this, so the request carries whatever context is set at the
        // moment it runs.
        return new LServerCallable<LQueryResults.PartialResult>(this, OperationContext.OperationType.SELECT) {

            @Override
            public LQueryResults.PartialResult call() throws Exception {
                return server.select(LSelect.this);
            }
        };
    }

    @Override
    public void setupRouteKey() throws LindormException {
        if (!isExplain) {
            super.setupRouteKey();
        } else {
            this.routeKey = null;
            tryGetTableMeta();
        }
    }

    /**
     * Drives the async path: each completed page is checked, recorded in metrics, appended to the
     * row list, and followed by another request until no more remain.
     */
    private class AsyncSelectHandler
                                     extends
                                     DmlOperation.AsyncMutationHandler<List<Row>, LQueryResults.PartialResult> {

        /**
         * Rows from every page accumulate here and are handed to the callback together at the end.
         */
        List<Row>        resultsToReturn = new ArrayList<>();

        /**
         * Becomes false after the first completion; isRetrying and getRemainingTime depend on it.
         */
        private boolean  isFirstCall     = true;

        public AsyncSelectHandler(AsyncCallback<List<Row>> callback,
                                  OperationContext.OperationType operationType, long startTime) {
            super(callback, operationType, startTime, null);
        }

        @Override
        protected List<Row> getReturnValue(LQueryResults.PartialResult result) {
            throw new UnsupportedOperationException();
        }

        public void setTracerContext(Object traceContext) {
            this.traceContext = traceContext;
        }

        @Override
        protected int getAffectedRows(LQueryResults.PartialResult result) {
            return result.getRowNum();
        }

        @Override
        public void onComplete(LQueryResults.PartialResult result) {
            isFirstCall = false;
            if (LSelect.this.getContext() != null) {
                // clean the previous status when select again
                LSelect.this.getContext().cleanStatus();
            }
            try {
                // An incompatible page ends the operation through onError and is not retried by
                // this handler.
                checkResultCompatibility(result);
            } catch (Throwable t) {
                onError(t);
                return;
            }
            service.endOperationAsyncSuccessfully(traceContext, tableName, caller);

            handleResultAttributes(LSelect.this, result);
            int affectedRows = getAffectedRows(result);
            service.getLConnection()
                .getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, operationType,
                    System.currentTimeMillis() - startTime, affectedRows);
            // Example: with limit 100, a first page of 40 rows whose context still has more leads
            // to a second request sent with that returned context.
            resultsToReturn.addAll(result.getRows());
            if (!LQueryResults.hasMore(result.getContext())) {
                callback.onComplete(resultsToReturn);
            } else {
                callOnce(result);
            }
        }

        @Override
        public void onError(Throwable exception) {
            if (LSelect.this.getContext() != null) {
                // clean the previous status
                LSelect.this.getContext().cleanStatus();
            }
            super.onError(exception);
        }

        @Override
        public boolean isRetrying() {
            return !isFirstCall;
        }

        public void callOnce() {
            callOnce(null);
        }

        private void callOnce(LQueryResults.PartialResult lastReturnedResult) {
            // The first request installs a new context, carrying offset and limit only when a
            // limit is set, so an offset without a limit is not placed in it; later requests reuse
            // the context the server returned.
            try {
                LQueryResults.SelectContext ctx = null;
                if (lastReturnedResult == null) {
                    ctx = new LQueryResults.SelectContext();
                    if (hasLimit()) {
                        if (getOffset() > 0) {
                            ctx.setOffset(getOffset());
                        }
                        ctx.setLimit(getLimit());
                    }
                } else {
                    ctx = lastReturnedResult.getContext();
                }

                LSelect.this.setContext(ctx);
                nextAsync(this);
            } catch (Throwable t) {
                // Setup failures go to onError instead of propagating to the caller.
                onError(t);
            }
        }

        /**
         * The first request gets the full timeout; later ones get what is left, floored at 0, e.g.
         * timeout 10000 with 3500 ms elapsed leaves 6500.
         */
        public int getRemainingTime() {
            if (isFirstCall) {
                return getOperationTimeout();
            } else {
                return (int) Math.max(0, getOperationTimeout()
                                         - (System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Builds one request: a retrying caller sized to the remaining time, the callable, the route
     * key and a trace context, then hands the handler the trace and caller before sending.
     */
    private void nextAsync(AsyncSelectHandler asyncSelectHandler) throws LindormException {
        int operationTimeout = asyncSelectHandler.getRemainingTime();
        OperationContext.OperationType operationType = OperationContext.OperationType.SELECT;

        RetryingCaller<LQueryResults.PartialResult> retryingCaller = service.getLConnection()
            .getDMLRetryingCaller(operationTimeout, getGlitchTimeout(), service.getDoAsUser());
        final LServerCallable<LQueryResults.PartialResult> selectCallable = buildSelectCallable();
        setupRouteKey();
        Object traceContext = service.startOperationAsync(tableName, operationType);
        asyncSelectHandler.setTracerContext(traceContext);
        asyncSelectHandler.setCaller(retryingCaller);
        retryingCaller.withRetriesAsync(selectCallable, asyncSelectHandler);
    }

    /**
     * A null result passes; a result whose rows are not all finished fails with a non-retryable
     * error.
     */
    protected void checkResultCompatibility(LQueryResults.PartialResult result) throws IOException {
        if (result != null && !result.isPartialResultDone()) {
            throw new DoNotRetryIOException(
                "Some rows are not finished, maybe we are requesting LDServer with a older version?");
        }
    }

    /**
     * Sends one synchronous request for the current context and returns that page with its ordered
     * columns attached; errors are recorded, wrapped and rethrown, and the context status is
     * cleared either way.
     */
    public LQueryResults.PartialResult next() throws LindormException {
        long start = System.currentTimeMillis();
        service.startOperation(tableName, OperationContext.OperationType.SELECT);
        RetryingCaller<LQueryResults.PartialResult> retryingCaller = service.getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {
            final LServerCallable<LQueryResults.PartialResult> selectCallable = buildSelectCallable();
            setupRouteKey();
            LQueryResults.PartialResult result = retryingCaller.withRetries(selectCallable);
            // Result attributes are applied to this select before the compatibility check.
            handleResultAttributes(this, result);
            checkResultCompatibility(result);
            service
                .getLConnection()
                .getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, OperationContext.OperationType.SELECT,
                    System.currentTimeMillis() - start, result.getRowNum());
            // The selected columns, or every column of the table when none were selected.
            result.setOrderedColumns(getOrderedColumnKeys());
            service.endOperationSuccessfully(tableName, retryingCaller);
            return result;
        } catch (Throwable t) {
            // Evicts the cached table meta so a later attempt loads it again.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            String msg = buildErrorMsg(OperationContext.OperationType.SELECT, t,
                System.currentTimeMillis() - start);
            LindormException error = new LindormException(msg);
            // The original throwable is attached as cause only when the service is configured for
            // it; the message is built in both cases.
            if (service.isInitCauseBy()) {
                error.initCause(t);
            }
            service
                .getLConnection()
                .getTableMetricsManager()
                .onOperationError(namespace, tableName, OperationContext.OperationType.SELECT, error);
            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw error;
        } finally {
            getContext().cleanStatus();
        }
    }

    /**
     * A null or empty table name is the only case rejected here.
     */
    private static void validate(LSelect select) throws LindormException {
        if (select.getTableName() == null || select.getTableName().isEmpty()) {
            throw new LindormException(
                "Empty table name for SELECT, please call from() to set one.");
        }
    }

    /**
     * Copies the listed fields, sharing the column and order-by list objects; the condition, hint,
     * families, explain, filtering, search query, context and service are not copied, and HOT_ONLY
     * is copied only when true.
     */
    public LSelect shallowCopy() {
        LSelect ret = new LSelect();
        ret.namespace = this.namespace;
        ret.tableName = this.tableName;
        ret.columns = this.columns;
        ret.minStamp = this.minStamp;
        ret.maxStamp = this.maxStamp;
        ret.offset = this.offset;
        ret.limit = this.limit;
        ret.maxVersions = this.maxVersions;
        ret.batchCount = this.batchCount;
        ret.batchSize = this.batchSize;
        ret.supportEmptyResult = this.supportEmptyResult;
        ret.orderByColumns = this.orderByColumns;
        if (isQueryHotOnly()) {
            ret.setQueryHotOnly(isQueryHotOnly());
        }
        return ret;
    }

    /**
     * Throws when no columns were selected and the table meta is not in the cache.
     */
    private List<ColumnKey> getOrderedColumnKeys() throws LindormException {
        if (this.columns != null && !this.columns.isEmpty()) {
            return this.columns;
        }
        TableMeta meta = service.getTableMetaFromCache(this.tableName);
        if (meta == null) {
            throw new LindormException("Failed to get table meta for "
                    + this.tableName + " current operation: " + this);
        }
        return meta.getAllColumnKeys();
    }

    @Override
    public LSelect setMustReturnKVForExistentRow(boolean value) {
        setAttribute("KV_EXISTENT_ROW", Bytes.toBytes(value));
        return this;
    }

    @Override
    public boolean mustReturnKVForExistentRow() {
        byte[] bytes = getAttribute("KV_EXISTENT_ROW");
        return bytes != null && Bytes.toBoolean(bytes);
    }
}
