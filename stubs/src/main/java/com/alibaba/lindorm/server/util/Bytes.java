/*
 * A stand-in for the database server's API, which can't be had: the byte array helpers that
 * server-side filters write and read their fields with.
 */
package com.alibaba.lindorm.server.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Byte arrays on a data stream: a variable-length int length, then the bytes.
 */
public class Bytes {

    private Bytes() {
    }

    /**
     * Writes the length and the bytes; null is written as an empty array.
     */
    public static void writeByteArray(DataOutput out, byte[] b) throws IOException {
        org.apache.hadoop.hbase.util.Bytes.writeByteArray(out, b == null ? new byte[0] : b);
    }

    /**
     * Reads an array written by {@link #writeByteArray(DataOutput, byte[])}.
     */
    public static byte[] readByteArray(DataInput in) throws IOException {
        return org.apache.hadoop.hbase.util.Bytes.readByteArray(in);
    }
}
