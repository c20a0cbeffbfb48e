package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Base of the integral types (BYTE, SHORT, INT, LONG, their unsigned forms and ACC_LONG).
 */
public abstract class LWholeNumberType<T> extends LNumericType<T> {

    LWholeNumberType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }
}
