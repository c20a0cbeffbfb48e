package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;

/**
 * Scans the hot and the cold part of a table apart and merges them by row key, the way a get with
 * hot/cold auto merge reads: the hot part is the scan's time range from the boundary timestamp on,
 * the cold part the range before it. A row found in the hot part is returned as the hot part holds
 * it, without its older versions; a row found only in the cold part is returned from there.
 * <p>
 * The offset and the limit of the scan apply to the merged rows.
 */
public class HotColdMergeScanner extends WScanner {

    private final WScanner hotScanner;
    private final WScanner coldScanner;
    private final boolean  reversed;
    private final int      limit;
    private int            toSkip;
    private int            returned = 0;
    private WResult        nextHot;
    private WResult        nextCold;
    private boolean        started  = false;

    /**
     * @param boundaryTs first timestamp of the hot part; it must lie in the scan's time range
     */
    public HotColdMergeScanner(LindormWideColumnService wideColumnService, WScan scan,
                               String tableName, long boundaryTs) throws LindormException {
        super(wideColumnService, scan, tableName);
        try {
            WTimeRange range = scan.getTimeRange();
            this.reversed = scan.getReversed();
            this.limit = scan.getLimit();
            this.toSkip = scan.getOffset();

            // kept inside the range, so both parts are valid ranges even for a boundary outside it
            long boundary = Math.max(range.getMin(), Math.min(boundaryTs, range.getMax()));
            WScan hotScan = subScan(scan);
            hotScan.setTimeRange(boundary, range.getMax());
            WScan coldScan = subScan(scan);
            coldScan.setTimeRange(range.getMin(), boundary);

            this.hotScanner = new WScanner(wideColumnService, hotScan, tableName);
            this.coldScanner = new WScanner(wideColumnService, coldScan, tableName);
        } catch (IOException e) {
            throw new LindormException("failed to split WScan into hot and cold scans", e);
        }
    }

    /**
     * A copy that reads one part without merging again: offset and limit move to the merge, so
     * each part returns up to offset + limit rows.
     */
    private static WScan subScan(WScan scan) throws IOException {
        WScan sub = new WScan(scan);
        sub.setHotColdAutoMerge(false);
        sub.setOffset(0);
        if (scan.getLimit() > 0) {
            sub.setLimit(scan.getLimit() + scan.getOffset());
        }
        return sub;
    }

    @Override
    public WResult next() throws LindormException {
        if (!started) {
            nextHot = hotScanner.next();
            nextCold = coldScanner.next();
            started = true;
        }
        while (true) {
            if (limit > 0 && returned >= limit) {
                return null;
            }
            WResult result = nextMerged();
            if (result == null) {
                return null;
            }
            if (toSkip > 0) {
                toSkip--;
                continue;
            }
            returned++;
            return result;
        }
    }

    /**
     * Takes the row that comes first in scan order; on the same row key the hot row is taken and
     * the cold one dropped.
     */
    private WResult nextMerged() throws LindormException {
        if (nextHot == null && nextCold == null) {
            return null;
        }
        WResult result;
        if (nextCold == null) {
            result = nextHot;
            nextHot = hotScanner.next();
        } else if (nextHot == null) {
            result = nextCold;
            nextCold = coldScanner.next();
        } else {
            int cmp = Bytes.compareTo(nextHot.getRowKey(), nextCold.getRowKey());
            if (reversed) {
                cmp = -cmp;
            }
            if (cmp <= 0) {
                result = nextHot;
                nextHot = hotScanner.next();
                if (cmp == 0) {
                    nextCold = coldScanner.next();
                }
            } else {
                result = nextCold;
                nextCold = coldScanner.next();
            }
        }
        return result;
    }

    @Override
    public int getRpcCount() {
        return hotScanner.getRpcCount() + coldScanner.getRpcCount();
    }
}
