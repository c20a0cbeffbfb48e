package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;

/**
 * NESTED column: a structured value carried as its text form and stored like STRING. It can be
 * neither a primary key nor indexed.
 */
public class LNested extends LString {
    public static final LNested INSTANCE = new LNested();

    private LNested() {
        super(DataType.NESTED);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Itself, and STRING, so its text can be read as a string.
        return targetType == INSTANCE || super.isCastableTo(targetType);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        if (actualType == INSTANCE || actualType == LString.INSTANCE) {
            return value;
        }
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }
}
