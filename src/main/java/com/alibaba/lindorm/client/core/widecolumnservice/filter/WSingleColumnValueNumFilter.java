package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Like {@link WSingleColumnValueFilter}, but the column value and the comparator value are
 * compared as numbers of the given type instead of as bytes. Both hold the number as
 * {@code Bytes.toBytes} writes it (big-endian), for example 8 bytes for a LONG.
 */
public class WSingleColumnValueNumFilter extends WSingleColumnValueFilter {

    /**
     * How the bytes of a value are read as a number. The type goes on the wire by its name.
     */
    public enum NumberType {
        /** 2 bytes, Bytes.toShort */
        SHORT,
        /** 4 bytes, Bytes.toInt */
        INT,
        /** 8 bytes, Bytes.toLong */
        LONG,
        /** 4 bytes, Bytes.toFloat */
        FLOAT,
        /** 8 bytes, Bytes.toDouble */
        DOUBLE
    }

    private NumberType numberType = NumberType.LONG;

    public WSingleColumnValueNumFilter() {
        super();
    }

    /**
     * @param value the number to compare with, as Bytes.toBytes writes it
     * @param numberType the type both numbers are read as
     */
    public WSingleColumnValueNumFilter(final byte[] family, final byte[] qualifier,
                                       final WCompareFilter.CompareOp compareOp,
                                       final byte[] value, final NumberType numberType) {
        super(family, qualifier, compareOp, value);
        this.numberType = numberType;
    }

    public NumberType getNumberType() {
        return numberType;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeUTF(numberType.name());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.numberType = NumberType.valueOf(in.readUTF());
    }

    @Override
    public Type getType() {
        return Type.WSingleColumnValueNumFilter;
    }

    @Override
    public String toString() {
        return super.toString() + " as " + numberType;
    }
}
