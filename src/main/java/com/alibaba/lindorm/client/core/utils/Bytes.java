package com.alibaba.lindorm.client.core.utils;

import java.io.DataInput;
import java.io.IOException;

/**
 * Byte array helpers. Everything comes from HBase's Bytes; this class adds the nullable reader
 * and a comparison that takes null.
 * <p>
 * {@link #writeByteArray(java.io.DataOutput, byte[])} writes a null array as length 0, so
 * {@link #readByteArray(DataInput)} reads it back as an empty array and
 * {@link #readByteArrayNullable(DataInput)} as null.
 */
public class Bytes extends org.apache.hadoop.hbase.util.Bytes {

    /**
     * The shared empty array (HBase's own is private).
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Bytes() {
    }

    /**
     * Compares as HBase's Bytes does, with null equal to null and before every array: a column
     * without a family has a null family name.
     */
    public static int compareTo(final byte[] left, final byte[] right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        return org.apache.hadoop.hbase.util.Bytes.compareTo(left, right);
    }

    /**
     * Reads an array written by writeByteArray; an empty array, which is also how null is
     * written, comes back as null.
     */
    public static byte[] readByteArrayNullable(DataInput in) throws IOException {
        byte[] bytes = readByteArray(in);
        return bytes.length == 0 ? null : bytes;
    }
}
