package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Row matching is done entirely by WCompareFilter with the given operator and comparator.
 */
public class WRowFilter extends WCompareFilter {

    public WRowFilter() {
        super();
    }

    /**
     * Constructor.
     * @param rowCompareOp the compare op for row matching
     * @param rowComparator the comparator for row matching
     */
    public WRowFilter(final WCompareFilter.CompareOp rowCompareOp, final WByteArrayComparable rowComparator) {
        super(rowCompareOp, rowComparator);
    }

    @Override
    public Type getType() {
        return Type.WRowFilter;
    }
}
