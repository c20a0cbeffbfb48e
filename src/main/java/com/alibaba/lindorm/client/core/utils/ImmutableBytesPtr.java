package com.alibaba.lindorm.client.core.utils;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;

/**
 * A pointer into a byte array: the array, an offset and a length.
 */
public class ImmutableBytesPtr extends ImmutableBytesWritable {

    public ImmutableBytesPtr() {
        super();
    }

    public ImmutableBytesPtr(byte[] bytes) {
        super(bytes);
    }
}
