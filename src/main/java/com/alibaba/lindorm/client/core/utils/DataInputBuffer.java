package com.alibaba.lindorm.client.core.utils;

/**
 * A DataInputStream over a byte array that can be reset to new data; see Hadoop's
 * DataInputBuffer.
 */
public class DataInputBuffer extends org.apache.hadoop.io.DataInputBuffer {

    public DataInputBuffer() {
        super();
    }
}
