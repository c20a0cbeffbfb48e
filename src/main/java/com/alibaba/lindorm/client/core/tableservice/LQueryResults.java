/*
 * Streams the rows of a select by asking the LSelect for one PartialResult batch at a time and
 * handing out its rows one by one. next() drains the current batch. When the batch is empty,
 * loadCache calls prepareContext to choose the SelectContext for the next request and store it on
 * the select, then calls select.next(). It repeats until a batch has rows, no more data remains,
 * or the operation timeout passes. hasMore decides from a context's next start key, multi-scan
 * flag and sub-plan index whether another request is needed, and the same check guards
 * paging-context export. SelectContext, its Digest and SearchResponsePayload, and PartialResult
 * serialize field by field on top of an attribute-carrying base; some values travel as attributes
 * that are set up before writing and decoded after the base is read.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LQueryResults implements QueryResults {

    /**
     * Drives every fetch and receives the context chosen by prepareContext; it is never reassigned
     * after construction.
     */
    private LSelect select;
    /**
     * Latest batch from select.next(). Rows are polled out of it as they are consumed, but the
     * object and its context remain after it empties, and the paging and digest getters read that
     * context.
     */
    private PartialResult cache = null;
    /**
     * Cleared once the results are known to be over, so later next() calls return null without
     * another request; nothing sets it back to true.
     */
    private boolean needLoadingCache = true;
    /**
     * Counts every select.next() call made by loadCache, including calls whose batch came back
     * empty.
     */
    private long numberOfRpcs = 0;

    public LQueryResults(LSelect select) {
        this.select = select;
    }

    public Iterator<Row> iterator() {
        // Each call builds a new cursor, but all cursors share this object's cache, so two
        // iterators consume rows from the same stream.
        return new Iterator<Row>() {
            // Look-ahead slot, so that repeated hasNext() calls fetch at most one row and do not
            // skip rows.
            Row next = null;
            @Override
            public boolean hasNext() {
                if (next == null) {
                    try {
                        next = LQueryResults.this.next();
                        return next != null;
                    } catch (LindormException e) {
                        // Iterator methods cannot throw checked exceptions, so the
                        // LindormException is wrapped in an unchecked one.
                        throw new RuntimeException(e);
                    }
                }
                return true;
            }

            @Override
            public Row next() {

                // When the stream is exhausted this returns null rather than throwing.
                if (!hasNext()) {
                    return null;
                }

                Row temp = next;
                // Emptying the slot makes the following hasNext() fetch a fresh row.
                next = null;

                return temp;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns the next row, or null when the results are over. A new batch is requested only while
     * loading is still allowed and the current batch is empty. Each row gets the batch's ordered
     * column list before it is returned.
     */
    public Row next() throws LindormException {
        
        if (needLoadingCache) {
            if (cache == null || cache.rows.size() == 0) {
                loadCache();
            }
        }
        
        if (cache != null && cache.rows.size() > 0) {
            Row r = cache.rows.poll();
            if (r != null) {
                r.setOrderedColumns(cache.orderedColumns);
            }
            return r;
        }

        // Reached only when loading left no rows, so the stream is marked finished and later calls
        // skip loading.
        needLoadingCache = false;
        return null;
    }


    /**
     * Collects up to maxNumberOfRows rows and stops at the first null. For example, asking for 10
     * with 3 rows left returns a list of 3, and an empty list once the stream is over.
     */
    public List<Row> next(int maxNumberOfRows) throws LindormException {

        if (maxNumberOfRows < 1) {
            throw new IllegalRequestException("maxNumberOfRows must >= 1, but has " + maxNumberOfRows);
        }

        List<Row> rows = new ArrayList<Row>(maxNumberOfRows);

        for (int i = 0; i < maxNumberOfRows; i++) {
            Row r = next();
            if (r == null) {
                break;
            } else {
                rows.add(r);
            }
        }

        return rows;
    }

    /**
     * This getter and the two below read the context of the latest batch, so a batch must already
     * have been loaded by next(); before that, cache is null.
     */
    public byte[] getDigest() {
        return cache.getContext().getDigestBytes();
    }

    public String getSearchCursor() {
        return cache.getContext().getSearchCursor();
    }

    public SelectContext.SearchResponsePayload getPayload() {
        return cache.getContext().getPayload();
    }

    /**
     * Checks the same conditions as getPagingContext but answers false instead of throwing: a
     * batch was loaded, every cached row was consumed, and its context still reports more data.
     */
    public boolean isPagingContextAvailable() {
        if (select == null) {
            return false;
        }

        if (cache == null) {
            return false;
        }

        //cached rows not consumed yet
        if (cache.rows != null && !cache.rows.isEmpty()) {
            return false;
        }

        //has no more data, no paging context available
        if (!hasMore(cache.context)) {
            return false;
        }

        return true;
    }

    /**
     * Answers false before anything is loaded, so false does not mean that rows exist. It is true
     * only after the last loaded batch is drained and its context reports no more data.
     */
    public boolean isExhausted() {
        if (cache == null) {
            return false;
        }

        //have cache
        if (cache.rows != null && !cache.rows.isEmpty()) {
            return false;
        }

        //has more data
        if (hasMore(cache.context)) {
            return false;
        }

        return true;
    }

    /**
     * Packages the last batch's context with the select so that a later query can resume from this
     * position. It throws for each condition under which isPagingContextAvailable would answer
     * false.
     */
    public PagingContext getPagingContext() throws LindormException {
        if (select == null) {
            throw new LindormException("select for this QueryResult is null");
        }

        if (cache == null) {
            throw new LindormException("cache for this QueryResult is null");
        }

        if (cache.rows != null && !cache.rows.isEmpty()) {
            int count = cache.rows.size();
            throw new LindormException(String.format("QueryResult still has %d records in cache. You must consume them all using QueryResult#next before invoke getContext method", count));
        }

        //has no more data, no paging context available
        if (!hasMore(cache.getContext())) {
            throw new LindormException("no paging context because no more data to fetch");
        }

        return new PagingContext(cache.getContext(), select);
    }

    /**
     * Keeps requesting batches while the cache is empty. An empty batch whose context still has
     * more data repeats the loop. The timeout is checked after each request: with a 3000 ms
     * timeout and requests that each return empty after 1000 ms, the check passes at 3000 ms
     * elapsed and throws after the fourth request (4000 > 3000).
     */
    private void loadCache() throws LindormException {
        boolean emptyCache = cache == null || cache.rows.isEmpty();
        long currentTs = System.currentTimeMillis();
        while (emptyCache) {
            //if not prepared ,stop the loop
            if (!prepareContext()) {
                needLoadingCache = false;
                return;
            }

            // Replaces the batch; the previous one is already empty whenever this line runs.
            cache = select.next();
            numberOfRpcs++;
            emptyCache = (cache == null || cache.rows.isEmpty());

            //no data cached and no more data to fetch, stop
            if (emptyCache && !hasMore(cache.getContext())) {
                needLoadingCache = false;
                break;
            }

            if (System.currentTimeMillis() - currentTs > select.getOperationTimeout()) {
                throw new LindormException("Timeout while execute select, check if too many invalid result skippped, timeout "
                        + select.operationTimeout);
            }
        }
    }

    /**
     * On the first request (no batch yet and no paging context set on the select), it reuses the
     * select's own context for digest queries with an offset and for search-index queries, and
     * builds a new context otherwise. It then applies the offset and limit. Later requests
     * continue from the last batch's context, or from the select's context when a paging context
     * was set, and stop once hasMore reports nothing left. The chosen context is stored on the
     * select before loadCache calls select.next().
     */
    private boolean prepareContext() throws LindormException {
        SelectContext ctx;
        if (cache == null && !select.isPagingContextSet()) {
            if (select.isDigestQuery() && select.hasOffset() || select.isSearchIndexQuery()) {
                ctx = select.getContext();
            } else {
                ctx = new SelectContext();
            }
            if (select.hasOffset()) {
                // A positive context offset means a digest has already skipped that many rows, so
                // only the remainder is sent; for example, a user offset of 100 with a digest
                // offset of 60 sends 40.
                if (ctx.getOffset() > 0) {
                    // A user offset smaller than the digest's offset would need rows the digest
                    // has already passed, so it is rejected.
                    if (select.getOffset() < ctx.getOffset()) {
                        throw new LindormException("Digest offset must <= user offset, current offset is " + select.getOffset() + ", digest offset is " + select.getContext().getOffset());
                    }
                    ctx.setOffset(select.getOffset() - select.getContext().getOffset());
                } else {
                    ctx.setOffset(select.getOffset());
                }
            }
            if (select.hasLimit()) {
                ctx.setLimit(select.getLimit());
            }

        } else {
            if (cache != null) {
                ctx = cache.context;
            } else {
                ctx = select.getContext();
            }

            if (!hasMore(ctx)) {
                return false;
            }
        }
        select.setContext(ctx);
        return true;
    }

    /**
     * With a non-null next start key it always returns true. With a null key it returns false for
     * any non-multi-scan query, and false for a multi-scan query whose sub-plan index equals
     * INVALID_SUBPLAN_INDEX. A multi-scan query with a null key but a valid sub-plan index still
     * has more to fetch.
     */
    public static boolean hasMore(SelectContext ctx) {
        boolean noNextPK = (ctx.getNextStartPrimaryKey() == null);
        boolean isMultiScan = ctx.isMultiScanQuery();
        boolean noValidSubPlan = (ctx.getSubPlanIndex() == LSelect.INVALID_SUBPLAN_INDEX);

        if (noNextPK && isMultiScan && noValidSubPlan) {
            return false;
        } else if (noNextPK && !isMultiScan) {
            return false;
        } else {
            return true;
        }
    }

    public long getNumberOfRpcs() {
        return numberOfRpcs;
    }

    public PartialResult getCache() {
        return cache;
    }

    /**
     * Carries scan position and options between requests. Offset, digest, search payload, quota
     * context, resume row and search cursor travel in the inherited attribute map, while key,
     * limit, returned count, select type, sub-plan index and per-get flags are written as fields.
     * The transient index fields and batchCount are not written by writeTo.
     */
    public static class SelectContext extends VersionedObjectWithAttributes {

        //internal attributes
        private static final String ATTR_KEY_OFFSET = "OFFSET";
        /**
         * Attribute keys in the inherited attribute map; they must match on both the writing and
         * the reading side.
         */
        private static final String DIGEST = "DIGEST";
        private final static String RESUME_ROW = "_resume_";

        //client quota context attribute
        private final static String QUOTACONTEXT = "_quotacontext_";

        //search attributes
        private final static String SEARCH_CURSOR = "_search_cursor_";
        private final static String SEARCH_RESPONSE_PAYLOAD = "_search_payload_";

        private static enum SelectTypeEnum {
            NORMAL,
            MULTIGET,
            MULTISCAN
        };
        /**
         * Decides whether subPlanIndex is serialized, and feeds hasMore through isMultiScanQuery.
         */
        private SelectTypeEnum selectType = SelectTypeEnum.NORMAL;

        /**
         * For a non-multi-scan query, a null value here means hasMore reports the scan as
         * finished.
         */
        private byte[] nextStartPrimaryKey = null;
        /**
         * -1 stays as the default unless prepareContext copies a limit from a select that has one.
         */
        private int limit = -1;
        private short subPlanIndex = 0;
        /**
         * One flag per get, allocated by setMultiGetQuery; PartialResult.isPartialResultDone
         * requires every flag to be true.
         */
        private boolean[] multiGetStatus = null;
        /**
         * Mirrored into the OFFSET attribute by setOffset, and again by setUpAttributes when
         * positive, so that it survives serialization.
         */
        private int offset;
        private int batchCount;

        private Digest digest = null;
        private SearchResponsePayload payload = null;

        private transient TableMeta indexMeta;
        private transient boolean localIndex;

        /**
         * Decodes the attribute on each call. It returns null when the attribute is absent or
         * empty, or when decoding throws.
         */
        public ClientQuotaContext getClientQuotaContext() {
            byte[] bytes = getAttribute(QUOTACONTEXT);
            if (bytes != null && bytes.length > 0) {
                ClientQuotaContext clientQuotaContext = new ClientQuotaContext();
                try {
                    return (ClientQuotaContext) WritableUtils.getWritable(bytes, clientQuotaContext);
                } catch (Throwable t) {
                    return null;
                }
            }
            return null;
        }

        /**
         * A null argument removes the attribute. A serialization failure is swallowed, leaving any
         * earlier attribute value in place.
         */
        public void setClientQuotaContext(ClientQuotaContext clientQuotaContext) {
            if (clientQuotaContext != null) {
                try {
                    byte[] bytes = WritableUtils.getBytes(clientQuotaContext);
                    setAttribute(QUOTACONTEXT, bytes);
                } catch (Throwable t) {}
            } else {
                removeAttribute(QUOTACONTEXT);
            }
        }

        /**
         * Serialized by writeTo and reset to zero by cleanStatus.
         */
        private int alreadyReturnedSize = 0;

        public void setLocalIndex() {
            this.localIndex = true;
        }

        public boolean isLocalIndex() {
            return localIndex;
        }

        public void setIndexMeta(TableMeta indexMeta) {
            this.indexMeta = indexMeta;
        }

        public TableMeta getIndexMeta() {
            return this.indexMeta;
        }

        public void setNextStartPrimaryKey(byte[] nextStartPrimaryKey) {
            this.nextStartPrimaryKey = nextStartPrimaryKey;
        }

        public byte[] getNextStartPrimaryKey() {
            return nextStartPrimaryKey;
        }

        public byte[] getResumeRow() {
            return getAttribute(RESUME_ROW);
        }

        /**
         * A null argument is ignored, so this setter cannot clear an existing resume row.
         */
        public void setResumeRow(byte[] resumeRow) {
            if (resumeRow != null) {
                setAttribute(RESUME_ROW, resumeRow);
            }
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }

        public short getSubPlanIndex() {
            return subPlanIndex;
        }

        public void setSubPlanIndex(short subPlanIndex) {
            this.subPlanIndex = subPlanIndex;
        }

        public boolean isMultiScanQuery() {
            return selectType.equals(SelectTypeEnum.MULTISCAN);
        }
        
        public void setMultiScanQuery() {
            selectType = SelectTypeEnum.MULTISCAN;
        }

        /**
         * Resets the per-get flags and the returned count but leaves selectType unchanged.
         */
        public void cleanStatus() {
            multiGetStatus = null;
            alreadyReturnedSize = 0;
        }

        public boolean isMultiGetQuery() {
            return selectType.equals(SelectTypeEnum.MULTIGET);
        }

        public boolean[] getMultiGetStatus() {
            return multiGetStatus;
        }

        /**
         * Switches to multi-get and allocates an all-false flag array of length numOfGet.
         */
        public void setMultiGetQuery(int numOfGet) {
            selectType = SelectTypeEnum.MULTIGET;
            multiGetStatus = new boolean[numOfGet];
        }

        public int getOffset() {
            return offset;
        }

        /**
         * Writes the attribute immediately, even for zero, whereas setUpAttributes only writes a
         * positive offset.
         */
        public void setOffset(int offset) {
            this.offset = offset;
            setAttribute(ATTR_KEY_OFFSET, Bytes.toBytes(offset));
        }

        public int getBatchReturnCount() {
            return this.batchCount;
        }

        public void setBatchReturnCount(int batchCount) {
            this.batchCount = batchCount;
        }

        public void setSearchCursor(String cursor) {
            setAttribute(SEARCH_CURSOR, cursor);
        }

        public String getSearchCursor() {
            byte[] bytes = getAttribute(SEARCH_CURSOR);
            // Returns null when no cursor was set; otherwise the bytes are decoded as a string.
            return bytes == null ? null : Bytes.toString(bytes);
        }

        public int getAlreadyReturnedSize() {
            return alreadyReturnedSize;
        }

        public void setAlreadyReturnedSize(int alreadyReturnedSize) {
            this.alreadyReturnedSize = alreadyReturnedSize;
        }

        /**
         * Rough byte estimate rather than the exact serialized length: key length, 8 for offset
         * and limit, the type name's length, 4 more for multi-scan, and 4 plus one per get flag.
         * Attributes are not counted. For example, a 10-byte key with MULTIGET over 3 gets gives
         * 10+8+8+4+3 = 33.
         */
        public int getEstimatedSize() {
            int size = 0;
            if (nextStartPrimaryKey != null) {
                size += nextStartPrimaryKey.length;
            }

            size += 8; // for offset and limit

            if (selectType != null) {
                size += selectType.toString().length();
                if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                    size += 4; //for subplan id
                }
            }
            if (multiGetStatus != null) {
                size += 4;//for length
                size += 1 * multiGetStatus.length;
            } else {
                size += 4;//for null flag
            }
            return size;
        }
        
        /**
         * setUpAttributes runs before super.writeTo so that the attributes written by the base
         * include the current offset, digest and payload. The field order must match readFrom. An
         * empty or null flag array is written as count 0.
         */
        @Override
        public void writeTo(DataOutput out) throws IOException {
            setUpAttributes();
            super.writeTo(out);
            Bytes.writeByteArray(out, nextStartPrimaryKey);
            WritableUtils.writeVInt(out, limit);
            WritableUtils.writeVInt(out, alreadyReturnedSize);
            WritableUtils.writeString(out, selectType.toString());
            if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                WritableUtils.writeVInt(out, subPlanIndex);
            }
            if (multiGetStatus != null) {
                WritableUtils.writeVInt(out, multiGetStatus.length);
                for (boolean status : multiGetStatus) {
                    out.writeBoolean(status);
                }
            } else {
                WritableUtils.writeVInt(out, 0);
            }
        }

        /**
         * Serializes digest and payload into attributes; a zero offset is not rewritten here.
         */
        private void setUpAttributes() throws IOException {
            if (offset > 0) {
                setAttribute(ATTR_KEY_OFFSET, Bytes.toBytes(offset));
            }

            if (digest != null) {
                setAttribute(DIGEST, WritableUtils.getBytes(digest));
            }

            if (payload != null) {
                setAttribute(SEARCH_RESPONSE_PAYLOAD, WritableUtils.getBytes(payload));
            }
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            super.readFrom(in);
            initFromAttributes(in);
            nextStartPrimaryKey = Bytes.readByteArrayNullable(in);
            limit = WritableUtils.readVInt(in);
            alreadyReturnedSize = WritableUtils.readVInt(in);
            selectType = SelectTypeEnum.valueOf(WritableUtils.readString(in));
            if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                subPlanIndex = (short) WritableUtils.readVInt(in);
            }
            // A count of 0 leaves multiGetStatus untouched, which is null on a freshly built
            // context.
            int num = WritableUtils.readVInt(in);
            if (num != 0) {
                multiGetStatus = new boolean[num];
                for (int i = 0; i < num; i++) {
                    multiGetStatus[i] = in.readBoolean();
                }
            }
        }

        /**
         * Restores offset, digest and payload from the attribute map; each one is left as it was
         * when its attribute is missing.
         */
        private void initFromAttributes(DataInput in) throws IOException {
            byte[] offsetBytes = getAttribute(ATTR_KEY_OFFSET);
            if (offsetBytes != null) {
                offset = Bytes.toInt(offsetBytes);
            }

            if (hasAttribute(DIGEST)) {
                this.digest = new Digest();
                WritableUtils.getWritable(getAttribute(DIGEST), this.digest);
            }

            if (hasAttribute(SEARCH_RESPONSE_PAYLOAD)) {
                this.payload = new SearchResponsePayload();
                WritableUtils.getWritable(getAttribute(SEARCH_RESPONSE_PAYLOAD), this.payload);
            }

        }

        /**
         * Snapshots the position together with the current selectType and subPlanIndex.
         * setUpAttributes later serializes the snapshot into the DIGEST attribute, and
         * getDigestBytes returns its bytes.
         */
        public void setDigest(byte[] nextStartPrimaryKey, int offset) {
            this.digest = new Digest(nextStartPrimaryKey, offset, selectType, subPlanIndex);
        }

        /**
         * Works in the opposite direction: it decodes digest bytes and restores key, offset and
         * type into this context without storing a Digest. The sub-plan index is restored only for
         * multi-scan; otherwise the existing one is kept.
         */
        public void setDigest(byte[] digest) throws IOException {
            Digest temp = new Digest();
            WritableUtils.getWritable(digest, temp);
            this.nextStartPrimaryKey = temp.getNextStartPrimaryKey();
            this.offset = temp.getOffset();
            this.selectType = temp.getSelectType();
            if (temp.isMultiScan()) {
                this.subPlanIndex = temp.getSubPlanIndex();
            }
        }

        public Digest getDigest() {
            return digest;
        }

        /**
         * Returns null both when no digest is set and when serialization fails.
         */
        public byte[] getDigestBytes() {

            try {
                return this.digest == null ? null : WritableUtils.getBytes(this.digest);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * A non-static inner class, so each Digest needs an enclosing SelectContext; setDigest and
         * initFromAttributes create it from instance methods.
         */
        public class Digest extends VersionedObjectWithAttributes {

            private byte[] nextStartPrimaryKey = null;
            private int offset;
            private SelectTypeEnum selectType;
            private short subPlanIndex = 0;

            public Digest() {
            }

            public Digest(byte[] nextStartPrimaryKey, int offset, SelectTypeEnum selectType, short subPlanIndex) {
                this.nextStartPrimaryKey = nextStartPrimaryKey;
                this.offset = offset;
                this.selectType = selectType;
                this.subPlanIndex = subPlanIndex;
            }

            public byte[] getNextStartPrimaryKey() {
                return nextStartPrimaryKey;
            }

            public int getOffset() {
                return offset;
            }

            public SelectTypeEnum getSelectType() {
                return selectType;
            }

            public boolean isMultiScan() {
                return selectType == SelectTypeEnum.MULTISCAN;
            }

            public short getSubPlanIndex() {
                return subPlanIndex;
            }

            public void setNextStartPrimaryKey(byte[] nextStartPrimaryKey) {
                this.nextStartPrimaryKey = nextStartPrimaryKey;
            }

            public void setOffset(int offset) {
                this.offset = offset;
            }

            public void setSelectType(SelectTypeEnum selectType) {
                this.selectType = selectType;
            }

            public void setSubPlanIndex(short subPlanIndex) {
                this.subPlanIndex = subPlanIndex;
            }

            /**
             * selectType must be set before writing because its name is always written. The
             * sub-plan index follows only for multi-scan, and readFrom relies on the same rule.
             */
            @Override
            public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                Bytes.writeByteArray(out, nextStartPrimaryKey);
                WritableUtils.writeVInt(out, offset);
                WritableUtils.writeString(out, selectType.toString());
                if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                    WritableUtils.writeVInt(out, subPlanIndex);
                }
            }

            @Override
            public void readFrom(DataInput in) throws IOException {
                super.readFrom(in);
                nextStartPrimaryKey = Bytes.readByteArray(in);
                offset = WritableUtils.readVInt(in);
                selectType = SelectTypeEnum.valueOf(WritableUtils.readString(in));
                if (selectType.equals(SelectTypeEnum.MULTISCAN)) {
                    subPlanIndex = (short) WritableUtils.readVInt(in);
                }
            }
        }

        public void setPayload(SearchResponsePayload payload) {
            this.payload = payload;
        }

        public SearchResponsePayload getPayload() {
            return payload;
        }

        /**
         * Carries the search hit count and optional debug strings. A null or empty debug list is
         * written as a false flag, and reading it back leaves debugInfo null.
         */
        public static class SearchResponsePayload extends VersionedObjectWithAttributes{

            private long numFound;
            private List<String> debugInfo;

            public SearchResponsePayload() {}

            public long getNumFound() {
                return numFound;
            }

            public void setNumFound(long numFound) {
                this.numFound = numFound;
            }

            public List<String> getDebugInfo() {
                return debugInfo;
            }

            /**
             * Creates the list lazily on the first addition.
             */
            public void addDebugInfo(String info) {
                if (debugInfo == null) {
                    debugInfo = new ArrayList<String>();
                }
                this.debugInfo.add(info);
            }

            @Override
            public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);
                WritableUtils.writeVLong(out, numFound);

                boolean hasDebugInfo = (this.debugInfo != null && !debugInfo.isEmpty());
                out.writeBoolean(hasDebugInfo);
                if (hasDebugInfo) {
                    WritableUtils.writeVInt(out, debugInfo.size());
                    for (String item : debugInfo) {
                        WritableUtils.writeString(out, item);
                    }
                }
            }

            @Override
            public void readFrom(DataInput in) throws IOException {
                super.readFrom(in);
                numFound = WritableUtils.readVLong(in);

                boolean hasDebugInfo = in.readBoolean();
                if (hasDebugInfo) {
                    int size = WritableUtils.readVInt(in);
                    this.debugInfo = new ArrayList<String>(size);
                    for (int i = 0; i < size; i++) {
                        this.debugInfo.add(WritableUtils.readString(in));
                    }
                }
            }
        }
    }

    /**
     * One batch from select.next(): rows, the context to continue from, any errors, and a cached
     * size estimate. The rows are a LinkedList so that LQueryResults.next can poll from its head.
     */
    public static class PartialResult extends VersionedObjectWithAttributes {

        private LinkedList<Row> rows;
        private SelectContext context;

        private List<Throwable> errors = null;
        private int estimatedSize = 0;

        /**
         * Attached to each row as LQueryResults hands it out; writeTo does not serialize it.
         */
        private List<ColumnKey> orderedColumns = null;

        public PartialResult() {}

        public PartialResult(LinkedList<Row> rows, SelectContext context) {
            this(rows, context, 0);
        }

        /**
         * A non-zero extimatedSize is used as-is by getEstimatedSize; zero makes it sum the row
         * sizes instead.
         */
        public PartialResult(LinkedList<Row> rows, SelectContext context, int extimatedSize) {
            this.rows = rows;
            this.context = context;
            this.estimatedSize = extimatedSize;
        }

        public LinkedList<Row> getRows() {
            return rows;
        }

        public void setRows(LinkedList<Row> rows) {
            this.rows = rows;
        }

        /**
         * A null row list and an empty one both count as empty.
         */
        public boolean isEmptyResult() {
            return rows == null || rows.size() == 0;
        }

        public void setOrderedColumns(List<ColumnKey> orderedColumns) {
            this.orderedColumns = orderedColumns;
        }

        public int getRowNum() {
            if (rows == null) {
                return 0;
            }
            return rows.size();
        }

        public SelectContext getContext() {
            return context;
        }

        public void setContext(SelectContext context) {
            this.context = context;
        }

        /**
         * The row sizes are summed only while estimatedSize is zero. The attribute size and
         * context size are added to the returned value on each call without being stored.
         */
        public int getEstimatedSize() {
            if (estimatedSize == 0 && rows != null && !rows.isEmpty()) {
                for (Row r: rows) {
                    estimatedSize += r.getEstimatedSize();
                }
            }
            int size = estimatedSize + getAttrEstimatedSize();
            if (context != null) {
                size += context.getEstimatedSize();
            }
            return size;
        }

        /**
         * Returns false if any error was recorded, or, for a multi-get, if any get's flag is still
         * false. Other query types with no errors count as done. The context must be non-null.
         */
        public boolean isPartialResultDone() {
            if (errors != null && errors.size() != 0) {
                return false;
            }
            if (context.isMultiGetQuery()) {
                for (boolean isSucess : context.getMultiGetStatus()) {
                    if (!isSucess) {
                        return false;
                    }
                }
            }
            return true;
        }
         
        public boolean hasErrors() {
            return (errors != null && errors.size() > 0);
        }
        
        public List<Throwable> getErrors() {
            return errors;
        }
        
        public void addError(Throwable error) {
            if (errors == null) {
                this.errors = new ArrayList<Throwable>();
            }
            this.errors.add(error);
        }
        
        /**
         * Appends every given error, creating the list on first use.
         */
        public void addErrors(List<Throwable> errors) {
            if (this.errors == null) {
                this.errors = new ArrayList<Throwable>();
            }
            this.errors.addAll(errors);
        }

        /**
         * Writes the row count and rows, then the context, which must be non-null, then an error
         * flag. Each throwable is sent as its class name and stringified text rather than as an
         * object.
         */
        @Override
        public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);
            if (rows != null && !rows.isEmpty()) {
                WritableUtils.writeVInt(out, rows.size());
                for (Row oneRow : rows) {
                    oneRow.writeTo(out);
                }
            } else {
                WritableUtils.writeVInt(out, 0);
            }
            context.writeTo(out);
            if (errors != null && errors.size() > 0) {
                out.writeBoolean(true);
                WritableUtils.writeVInt(out, errors.size());
                for (Throwable t : errors) {
                    WritableUtils.writeString(out, t.getClass().getName());
                    WritableUtils.writeString(out, StringUtils.stringifyException(t));
                }
            } else {
                out.writeBoolean(false);
            }
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            super.readFrom(in);
            int rowCount = WritableUtils.readVInt(in);
            // A new list is always built, so a zero count yields an empty list rather than null.
            rows = new LinkedList<Row>();
            for (int i = 0; i < rowCount; i++) {
                Row r = new Row();
                r.readFrom(in);
                rows.add(r);
            }
            context = new SelectContext();
            context.readFrom(in);
            boolean hasError = in.readBoolean();
            if (hasError) {
                errors = new ArrayList<Throwable>();
                int num = WritableUtils.readVInt(in);
                for (int i = 0; i < num; ++i) {
                    String klass = WritableUtils.readString(in);
                    String desc = WritableUtils.readString(in);
                    // Each remote error is rebuilt from its class name and text and unwrapped.
                    // When the flag is false, errors stays null on a fresh instance.
                    errors.add((new LDRemoteException(klass, desc)).unwrapRemoteException());
                }
            }
        }
    }
    
    /**
     * Appends current's rows onto old's own list, so old's list is changed and reused. The result
     * takes current's context, which reflects the later position. Each estimate already includes
     * its attribute and context sizes: with old at 120 and current at 80, the merged result stores
     * 200, and its getEstimatedSize adds its own attribute and context sizes on top.
     */
    public static PartialResult mergePartialResult(PartialResult old, PartialResult current) {
        // The assertion is checked only when assertions are enabled; a null old returns current
        // unchanged.
        assert current != null;
        if (old == null) {
            return current;
        }
        
        old.getRows().addAll(current.getRows());
        LinkedList<Row> rows = old.getRows();
        int size = old.getEstimatedSize() + current.getEstimatedSize();
        return new PartialResult(rows, current.getContext(), size);
    }
}
