package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;

import java.util.List;

/**
 * Helpers of the wide-column scans.
 */
public final class WideColumnUtils {

    private WideColumnUtils() {
    }

    /**
     * Adds the rows of one scan page to results. When the scan has a limit (above 0), at most
     * that many rows are added and the scan's limit is lowered by the number added, so the next
     * page asks only for the rest.
     *
     * @param results the rows collected so far
     * @param scan the scan the page belongs to; its limit is updated
     * @param partialResult the page; may be null
     * @return true if the limit has been reached, so the scan must stop
     */
    public static boolean loadLimitResultsAndUpdateLimitOfWScan(List<WResult> results, WScan scan,
                                                                 WPartialResult partialResult) {
        List<WResult> page = partialResult == null ? null : partialResult.getResults();
        int limit = scan.getLimit();
        if (limit <= 0) {
            if (page != null) {
                results.addAll(page);
            }
            return false;
        }
        int added = 0;
        if (page != null) {
            for (WResult result : page) {
                if (added == limit) {
                    break;
                }
                results.add(result);
                added++;
            }
        }
        scan.setLimit(limit - added);
        return added == limit;
    }
}
