package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Accumulator column of longs: stored and converted exactly like LONG; the server adds written
 * values to the stored one instead of replacing it.
 */
public class LAccLong extends LLong {

    public static final LAccLong INSTANCE = new LAccLong();

    private LAccLong() {
        super(DataType.ACC_LONG);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Readable as itself and wherever a LONG may go.
        return targetType == INSTANCE || super.isCastableTo(targetType);
    }
}
