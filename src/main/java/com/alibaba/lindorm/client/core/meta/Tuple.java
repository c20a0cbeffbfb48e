package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;

/**
 * One row as a condition sees it when it is evaluated: its primary key values and its cells.
 */
public interface Tuple {

    PrimaryKeyValueAccessor.ParsedPKValueAccessor getPrimaryKeys();

    /**
     * Points ptr at the value of the given cell, or at {@code Bytes.EMPTY_BYTE_ARRAY} itself when
     * the row has no such cell.
     */
    void getKeyValue(byte[] family, byte[] qualifier, ImmutableBytesPtr ptr);
}
