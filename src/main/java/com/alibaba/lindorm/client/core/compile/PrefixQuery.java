package com.alibaba.lindorm.client.core.compile;

import java.util.List;

/**
 * What one conjunctive clause compiles into: the row key ranges its key conditions allow, and
 * the filter for its remaining conditions (null when none remain).
 */
public class PrefixQuery {

    private final List<Interval>  prefixes;
    private final QueryFilterInfo filterInfo;

    public PrefixQuery(List<Interval> prefixes, QueryFilterInfo filterInfo) {
        this.prefixes = prefixes;
        this.filterInfo = filterInfo;
    }

    public List<Interval> getPrefixes() {
        return prefixes;
    }

    public QueryFilterInfo getFilterInfo() {
        return filterInfo;
    }

    @Override
    public String toString() {
        return prefixes + (filterInfo == null ? "" : " filter " + filterInfo);
    }
}
