package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Passes the cells whose family compares with the comparator as the operator says.
 */
public class WFamilyFilter extends WCompareFilter {

    public WFamilyFilter() {
        super();
    }

    /**
     * @param familyCompareOp the compare op for family matching
     * @param familyComparator the comparator for family matching
     */
    public WFamilyFilter(final WCompareFilter.CompareOp familyCompareOp, final WByteArrayComparable familyComparator) {
        super(familyCompareOp, familyComparator);
    }

    @Override
    public Type getType() {
        return Type.WFamilyFilter;
    }
}
