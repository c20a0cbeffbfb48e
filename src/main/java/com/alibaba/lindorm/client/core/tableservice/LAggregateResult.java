/*
 * Carries the single Row an aggregate returns; writeTo appends that row after the superclass part,
 * and readFrom reads both back in the same order into a new Row, so result must be set before
 * writing.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.dml.Row;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LAggregateResult extends VersionedObjectWithAttributes {

    private Row result;

    /** For deserialization */
    public LAggregateResult() {
    }

    public LAggregateResult(Row result) {
        this.result = result;
    }

    public Row getResult() {
        return result;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        result.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        result = new Row();
        result.readFrom(in);
    }
}
