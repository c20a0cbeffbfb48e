/*
 * Carries the page size limit and serializes it after the base filter fields with writeVLong.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes at most pageSize rows; every row after them is filtered out.
 */
public class WPageFilter extends WFilter {

    /**
     * Long.MAX_VALUE for the no-arg constructor, so such a filter sets no practical limit until
     * readFrom replaces it.
     */
    private long pageSize = Long.MAX_VALUE;

    public WPageFilter() {
        super();
    }

    /**
     * @param pageSize most rows to pass, zero or more
     */
    public WPageFilter(final long pageSize) {
        // Zero is accepted and passes no rows; a negative size fails this argument check.
        Preconditions.checkArgument(pageSize >= 0, "must be positive %s", pageSize);
        this.pageSize = pageSize;
    }

    public long getPageSize() {
        return pageSize;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVLong(out, pageSize);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Must mirror writeTo, reading the value with the matching readVLong right after the base
        // fields.
        this.pageSize = WritableUtils.readVLong(in);
    }

    @Override
    public Type getType() {
        return Type.WPageFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + pageSize;
    }
}
