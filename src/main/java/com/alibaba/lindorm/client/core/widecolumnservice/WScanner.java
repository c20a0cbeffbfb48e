/*
 * Reads a wide-column scan from the service in batches, queues each batch, and hands rows out one
 * at a time. The constructor deep-copies the caller's scan, so the paging state (start key, resume
 * row, offset, select context, limit) can be rewritten between RPCs without touching the caller's
 * object. It also folds any page-size limit found in the filter tree into that copy's limit.
 * next() calls loadCache() only while the queue is empty and more data may remain, and loadCache()
 * decides from each partial result whether to continue and how to advance. The iterator wraps
 * next() with a one-row lookahead.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.WideColumnUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WScanner implements Iterable<WResult> {

    /**
     * Rows fetched but not yet returned: loadCache() appends to the tail and next() polls from the
     * head.
     */
    private LinkedList<WResult> cache = new LinkedList<WResult>();
    private WScan               wScan;
    protected String            tableName;
    /**
     * Starts true and is only ever set to false, once a response shows no more data or the limit
     * is reached. After that, next() drains the queue and then returns null.
     */
    private boolean             needLoadingCache = true;
    protected LindormWideColumnService wideColumnService;
    /**
     * When true, loadCache() appends a placeholder row carrying the next start key whenever the
     * server asks for back-off and more data remains.
     */
    private boolean             insertEmptyResultIfBackOffNeeded = false;
    /**
     * Counts loadCache() calls, one scan RPC each.
     */
    private int rpcCount;

    /**
     * Budget in milliseconds for a single next() call across all the reloads it makes.
     */
    public long scannerTimeout;

    public WScanner(LindormWideColumnService wideColumnService, WScan scan,
                            String tableName) throws LindormException {
        this.wideColumnService = wideColumnService;
        this.tableName = tableName;
        this.rpcCount = 0;
        try {
            // A null scan leaves wScan unset and scannerTimeout at 0.
            if (scan != null) {
                // An operation timeout of -1 means the service-wide default is used.
                this.scannerTimeout = scan.operationTimeout == -1 ? wideColumnService.getOperationTimeout() : scan.operationTimeout;
                this.wScan = new WScan(scan);
                if (scan.getFilter() != null) {
                    // A non-positive scan limit counts as unlimited. For example, a filter page
                    // size of 100 with scan limit 0 gives 100, and with scan limit 50 gives 50.
                    int limit = handleFilterLimit(scan.getFilter());
                    if (limit != -1) {
                        if (scan.getLimit() <= 0) {
                            this.wScan.setLimit(limit);
                        } else {
                            this.wScan.setLimit(Math.min(limit, scan.getLimit()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The WScan copy constructor can throw IOException, which is wrapped here.
            throw new LindormException("failed to deep copy WScan while init WScanner", e);
        }

    }

    public boolean isInsertEmptyResultIfBackOffNeeded() {
        return insertEmptyResultIfBackOffNeeded;
    }

    public void setInsertEmptyResultIfBackOffNeeded(boolean insertEmptyResultIfBackOffNeeded) {
        this.insertEmptyResultIfBackOffNeeded = insertEmptyResultIfBackOffNeeded;
    }

    /**
     * Returns the smallest page size that bounds every row passing the filter, or -1 if none does.
     * Only WPageFilter sizes count, found by recursing through filter lists. For example, a list
     * of WPageFilter(10) and a nested list holding WPageFilter(5) yields 5.
     */
    private int handleFilterLimit(WFilter wFilter) {
        if (wFilter instanceof WFilterList) {
            WFilterList list = (WFilterList) wFilter;
            // With MUST_PASS_ONE, a row may pass through a branch that has no page filter, so no
            // child's page size bounds the result.
            if (list.getOperator() == WFilterList.Operator.MUST_PASS_ONE) {
                return -1;
            }
            List<WFilter> filters = list.getFilters();
            int limitRs = -1;
            for (WFilter wFilter1 : filters) {
                int fl = handleFilterLimit(wFilter1);
                if (fl != -1) {
                    if (limitRs == -1) {
                        limitRs = fl;
                    } else {
                        limitRs = Math.min(limitRs, fl);
                    }
                }
            }

            return limitRs;
        } else if (wFilter instanceof WPageFilter) {
            return (int)((WPageFilter)wFilter).getPageSize();
        }

        return -1;
     }

    @Override
    public Iterator<WResult> iterator() {
        return new Iterator<WResult>() {
            // The lookahead row; null means none has been fetched yet.
            WResult next = null;

            @Override
            public boolean hasNext() {
                if (next == null) {
                    try {
                        // The lookahead row is taken from the scanner's queue, so a direct
                        // WScanner.next() call will not return it.
                        next = WScanner.this.next();
                        return next == null ? false : true;
                    } catch (LindormException e) {
                        // Iterator cannot throw checked exceptions, so the scan failure is
                        // wrapped.
                        throw new RuntimeException(e);
                    }
                }
                return true;
            }

            @Override
            public WResult next() {
                // At the end this returns null rather than throwing NoSuchElementException.
                if (!hasNext()) {
                    return null;
                }
                WResult temp = next;
                next = null;
                return temp;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private void loadCache() throws LindormException {
        WPartialResult wPartialResult = wideColumnService.scan(tableName, wScan);
        rpcCount++;
        // Appends the batch to cache and updates the scan's limit; the boolean it returns is used
        // as the reached-limit flag.
        boolean reachLimit = WideColumnUtils.loadLimitResultsAndUpdateLimitOfWScan(cache,
            wScan, wPartialResult);
        // Without a select context the scan resumes by row key; with one, the server-side cursor
        // carries the position instead.
        if (wPartialResult == null || wPartialResult.getSelectContext() == null) {
            if (wPartialResult == null || wPartialResult.getNextStartKey() == null || reachLimit) {
                needLoadingCache = false;
            } else {
                wScan.setStartRowKey(wPartialResult.getNextStartKey());
                wScan.setResumeRow(wPartialResult.getResumeRow());
                // The offset shrinks by the rows the server skipped: offset 10 with 4 skipped
                // becomes 6 for the next call.
                wScan.setOffset(wScan.getOffset() - wPartialResult.getSkipped());
            }
        } else {
            LQueryResults.SelectContext selectContext = wPartialResult.getSelectContext();
            // The context is sent back with the next request so the server can continue from it.
            wScan.setSelectContext(selectContext);
            if (!LQueryResults.hasMore(selectContext) || reachLimit) {
                needLoadingCache = false;
            }
        }

        if (wPartialResult != null) {
            ClientQuotaContext clientQuotaContext = null;
            // The quota context comes from the select context when one exists, otherwise from the
            // partial result itself.
            if (wPartialResult.getSelectContext() != null) {
                clientQuotaContext = wPartialResult.getSelectContext().getClientQuotaContext();
            } else {
                clientQuotaContext = wPartialResult.getClientQuotaContext();
            }
            // The placeholder lets next() return right away instead of issuing another RPC, so the
            // caller can back off. It is added only while more loading is pending.
            if (isInsertEmptyResultIfBackOffNeeded() && needLoadingCache && clientQuotaContext != null && clientQuotaContext.isNeedBackOff()) {
                WResult wResult = new WResult(new WRow(wPartialResult.getNextStartKey()));
                cache.add(wResult);
            }
            if (cache.size() > 0 && clientQuotaContext != null) {
                // The quota context goes on the newest row, which is the placeholder if one was
                // just added.
                cache.get(cache.size() - 1).setClientQuotaContext(clientQuotaContext);
            }
        }
    }

    public WResult next() throws LindormException {
        // The clock starts at this call and is checked after every load. A single slow RPC
        // therefore throws even if it returned rows, and a run of empty batches throws once the
        // total exceeds scannerTimeout.
        long currentTs = System.currentTimeMillis();
        // Batches that come back empty, for instance when every row was filtered out, keep the
        // loop fetching.
        while (needLoadingCache && cache.size() == 0) {
            loadCache();
            if (System.currentTimeMillis() - currentTs > scannerTimeout) {
                throw new LindormException("Timeout while execute wscan, check if too many invalid result skippped, timeout "
                        + scannerTimeout + " ms");
            }
        }
        if (!cache.isEmpty()) {
            return cache.poll();
        }
        // Null signals that the scan is exhausted.
        return null;
    }

    public int getRpcCount() {
        return rpcCount;
    }
}
