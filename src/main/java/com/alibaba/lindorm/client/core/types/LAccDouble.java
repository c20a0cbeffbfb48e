package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Accumulator column of doubles: stored and converted exactly like DOUBLE; the server adds
 * written values to the stored one instead of replacing it.
 */
public class LAccDouble extends LDouble {

    public static final LAccDouble INSTANCE = new LAccDouble();

    private LAccDouble() {
        super(DataType.ACC_DOUBLE);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Readable as itself and wherever a DOUBLE may go.
        return targetType == INSTANCE || super.isCastableTo(targetType);
    }
}
