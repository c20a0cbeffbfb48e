package com.alibaba.lindorm.client.core.compile;

import java.util.ArrayList;
import java.util.List;

/**
 * One key range to scan and the filters its rows must pass. The filters are alternatives (a row
 * is kept when it passes one of them); null filters mean every row of the range is kept.
 */
public class IntervalQuery {

    private final Interval              interval;
    private final List<QueryFilterInfo> filters;

    /** The range without filters. */
    public IntervalQuery(Interval interval) {
        this(interval, (List<QueryFilterInfo>) null);
    }

    /** The range with one filter; a null filter means no filter. */
    public IntervalQuery(Interval interval, QueryFilterInfo filterInfo) {
        this.interval = interval;
        if (filterInfo == null) {
            this.filters = null;
        } else {
            this.filters = new ArrayList<QueryFilterInfo>(1);
            this.filters.add(filterInfo);
        }
    }

    public IntervalQuery(Interval interval, List<QueryFilterInfo> filters) {
        this.interval = interval;
        this.filters = filters;
    }

    public Interval getInterval() {
        return interval;
    }

    public List<QueryFilterInfo> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        return interval + (filters == null ? "" : " filters " + filters);
    }
}
