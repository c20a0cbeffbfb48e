/*
 * Carries a per-row column limit to the server as a filter; the limit is checked when built, then
 * travels as a variable-length int after the base filter's fields.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes the first limit columns of a row and nothing after them; meant for gets.
 */
public class WColumnCountGetFilter extends WFilter {

    private int limit = 0;

    public WColumnCountGetFilter() {
        super();
    }

    public WColumnCountGetFilter(final int limit) {
        // Zero passes the check, so a limit of 0 is allowed; only a negative limit is rejected.
        Preconditions.checkArgument(limit >= 0, "limit be positive %s", limit);
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, limit);
    }

    /**
     * Must read in the same order writeTo writes: the base fields first, then the limit.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.limit = WritableUtils.readVInt(in);
    }

    @Override
    public Type getType() {
        return Type.WColumnCountGetFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + limit;
    }
}
