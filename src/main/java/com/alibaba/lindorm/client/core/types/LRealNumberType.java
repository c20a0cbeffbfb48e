package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Base of the types that can hold a fraction (FLOAT, DOUBLE, the decimals, their unsigned forms
 * and ACC_DOUBLE).
 */
public abstract class LRealNumberType<T> extends LNumericType<T> {

    LRealNumberType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }
}
