package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Passes the cells whose value compares with the comparator as the operator says.
 */
public class WValueFilter extends WCompareFilter {

    public WValueFilter() {
        super();
    }

    /**
     * @param valueCompareOp the compare op for value matching
     * @param valueComparator the comparator for value matching
     */
    public WValueFilter(final WCompareFilter.CompareOp valueCompareOp, final WByteArrayComparable valueComparator) {
        super(valueCompareOp, valueComparator);
    }

    @Override
    public Type getType() {
        return Type.WValueFilter;
    }
}
