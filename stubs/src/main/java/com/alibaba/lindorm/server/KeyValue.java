/*
 * A stand-in for the database server's API, which can't be had: the cell that server-side filters
 * (com.alibaba.lindorm.server.filter.Filter) are asked about. The stand-in server
 * (com.alibaba.lindorm.standin) hands its cells to filters as these.
 */
package com.alibaba.lindorm.server;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * One version of one cell: row, family, qualifier, timestamp and value. The row is read through
 * {@link #getRowArray()}, {@link #getRowOffset()} and {@link #getRowLength()}, as it may lie inside a
 * larger array.
 */
public class KeyValue {

    private final byte[] rowArray;
    private final int    rowOffset;
    private final int    rowLength;
    private final byte[] family;
    private final byte[] qualifier;
    private final long   timestamp;
    private final byte[] value;

    public KeyValue(byte[] rowArray, int rowOffset, int rowLength, byte[] family, byte[] qualifier,
                    long timestamp, byte[] value) {
        this.rowArray = rowArray;
        this.rowOffset = rowOffset;
        this.rowLength = rowLength;
        this.family = family;
        this.qualifier = qualifier;
        this.timestamp = timestamp;
        this.value = value;
    }

    /** The array the row key lies in, from {@link #getRowOffset()} for {@link #getRowLength()} bytes. */
    public byte[] getRowArray() {
        return rowArray;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public int getRowLength() {
        return rowLength;
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getValue() {
        return value;
    }

    /** The same cell with another value. */
    public KeyValue withValue(byte[] newValue) {
        return new KeyValue(rowArray, rowOffset, rowLength, family, qualifier, timestamp, newValue);
    }

    @Override
    public String toString() {
        return Bytes.toStringBinary(rowArray, rowOffset, rowLength) + "/" + Bytes.toStringBinary(family) + ":"
               + Bytes.toStringBinary(qualifier) + "/" + timestamp + "/vlen=" + value.length;
    }
}
