package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Passes only the first cell of each row; used to count rows or list row keys cheaply.
 */
public class WFirstKeyOnlyFilter extends WFilter {

    public WFirstKeyOnlyFilter() {
        super();
    }

    @Override
    public Type getType() {
        return Type.WFirstKeyOnlyFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
