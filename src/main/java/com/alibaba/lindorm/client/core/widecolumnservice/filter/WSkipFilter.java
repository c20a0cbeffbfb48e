/*
 * Keeps only a reference to the inner filter and sends it on the wire after the base filter
 * fields, so readFrom must consume the same order that writeTo produces.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps a filter and drops a whole row when the wrapped filter filters out any cell of it.
 */
public class WSkipFilter extends WFilter {

    private WFilter filter;

    /**
     * For deserialization; readFrom fills in the wrapped filter.
     */
    public WSkipFilter() {
        super();
    }

    public WSkipFilter(WFilter filter) {
        this.filter = filter;
    }

    public WFilter getFilter() {
        return filter;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WFilter.write(out, filter);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Replaces whatever inner filter this object held with the one decoded from the stream.
        this.filter = WFilter.read(in);
    }

    @Override
    public Type getType() {
        return Type.WSkipFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + filter;
    }
}
