package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * Base of every numeric type, whole or real; isCastableTo checks test against it to accept any
 * number.
 */
public abstract class LNumericType<T> extends LDataType<T> {

    LNumericType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }
}
