/*
 * A stand-in for the database server's API, which can't be had: the base of the server-side
 * filters, with the answers of a filter that passes everything.
 */
package com.alibaba.lindorm.server.filter;

import com.alibaba.lindorm.server.KeyValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A filter that keeps every row and cell and has no fields; subclasses override what they decide
 * on.
 */
public abstract class FilterBase extends Filter {

    public FilterBase() {
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException {
        return false;
    }

    @Override
    public boolean filterAllRemaining() throws IOException {
        return false;
    }

    @Override
    public Filter.ReturnCode filterKeyValue(KeyValue v) throws IOException {
        return ReturnCode.INCLUDE;
    }

    @Override
    public KeyValue transform(KeyValue v) throws IOException {
        return v;
    }

    @Override
    public void filterRow(List<KeyValue> kvs) throws IOException {
    }

    @Override
    public boolean hasFilterRow() {
        return false;
    }

    @Override
    public boolean filterRow() throws IOException {
        return false;
    }

    @Override
    public void write(DataOutput out) throws IOException {
    }

    @Override
    public void readFields(DataInput in) throws IOException {
    }
}
