/*
 * Orders a filter's held bytes against a slice of cell bytes, with the held value as the left side
 * of Bytes.compareTo.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

/**
 * Compares bytes lexicographically, as unsigned bytes.
 */
public class WBinaryComparator extends WByteArrayComparable {

    /**
     * Leaves value null until readFrom fills it from the wire.
     */
    public WBinaryComparator() {
    }

    public WBinaryComparator(byte[] value) {
        super(value);
    }

    @Override
    public int compareTo(byte[] value, int offset, int length) {
        return Bytes.compareTo(this.value, 0, this.value.length, value, offset, length);
    }
}
