package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;

/**
 * The result slot of a mutation that succeeded and has nothing to return, e.g. one row of an
 * upsert or one put of a batch. It carries only the base header.
 */
public class EmptyResult extends VersionedObjectWithAttributes {

    public EmptyResult() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EmptyResult && equalsAttributes((EmptyResult) obj);
    }

    @Override
    public int hashCode() {
        return EmptyResult.class.hashCode();
    }

    @Override
    public String toString() {
        return "EmptyResult";
    }
}
