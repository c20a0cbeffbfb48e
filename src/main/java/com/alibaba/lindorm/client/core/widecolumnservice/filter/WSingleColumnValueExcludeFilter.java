/*
 * Adds no fields or logic of its own; every constructor hands its arguments to the parent
 * unchanged, so the parent's fields and serialisation apply as they are.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Like {@link WSingleColumnValueFilter}, but the tested column is left out of the rows that pass.
 */
public class WSingleColumnValueExcludeFilter extends WSingleColumnValueFilter {

    public WSingleColumnValueExcludeFilter() {
        super();
    }

    public WSingleColumnValueExcludeFilter(final byte[] family, final byte[] qualifier,
                                           final WCompareFilter.CompareOp compareOp,
                                           final byte[] value) {
        super(family, qualifier, compareOp, value);
    }

    /**
     * Same as the value form, but the column value is tested against any comparator rather than
     * fixed bytes.
     */
    public WSingleColumnValueExcludeFilter(final byte[] family, final byte[] qualifier,
                                           final WCompareFilter.CompareOp compareOp,
                                           final WByteArrayComparable comparator) {
        super(family, qualifier, compareOp, comparator);
    }

    /**
     * The only override, so this type is all that distinguishes the filter from its parent.
     */
    @Override
    public Type getType() {
        return Type.WSingleColumnValueExcludeFilter;
    }
}
