package com.alibaba.lindorm.client.core.utils;

import java.util.BitSet;

/**
 * One bit per column, indexed by column position.
 */
public class ColumnBitmap extends BitSet {

    private static final long serialVersionUID = 5103374120846457268L;

    /**
     * @param nBits the number of columns
     */
    public ColumnBitmap(int nBits) {
        super(nBits);
    }
}
