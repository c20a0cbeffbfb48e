package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Passes the cells whose qualifier compares with the comparator as the operator says.
 */
public class WQualifierFilter extends WCompareFilter {

    public WQualifierFilter() {
        super();
    }

    /**
     * @param qualifierCompareOp the compare op for qualifier matching
     * @param qualifierComparator the comparator for qualifier matching
     */
    public WQualifierFilter(final WCompareFilter.CompareOp qualifierCompareOp, final WByteArrayComparable qualifierComparator) {
        super(qualifierCompareOp, qualifierComparator);
    }

    @Override
    public Type getType() {
        return Type.WQualifierFilter;
    }
}
