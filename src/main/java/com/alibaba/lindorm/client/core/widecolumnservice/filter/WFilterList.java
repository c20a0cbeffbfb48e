/*
 * Combines several filters into one node of a filter tree and serializes that tree. Constructors
 * copy into a mutable ArrayList and addFilter appends to it. writeTo records the operator name,
 * the count and each child, and readFrom rebuilds a fresh list in that same order, going into
 * nested lists through WFilter.read.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of filters evaluated as one: with {@link Operator#MUST_PASS_ALL} (the default) a
 * cell passes when every filter passes it (AND), with {@link Operator#MUST_PASS_ONE} when at least
 * one does (OR). Lists nest.
 */
public class WFilterList extends WFilter {

    /**
     * How the filters of the list combine. The operator goes on the wire by its name.
     */
    public enum Operator {
        /** !AND */
        MUST_PASS_ALL,
        /** !OR */
        MUST_PASS_ONE
    }

    /**
     * MUST_PASS_ALL unless a constructor or readFrom sets another; writeTo calls name() on it, so
     * it must not be null when written.
     */
    private Operator      operator = Operator.MUST_PASS_ALL;
    private List<WFilter> filters  = new ArrayList<WFilter>();

    public WFilterList() {
    }

    public WFilterList(final Operator operator) {
        this.operator = operator;
    }

    public WFilterList(final List<WFilter> filters) {
        this(Operator.MUST_PASS_ALL, filters);
    }

    public WFilterList(final Operator operator, final List<WFilter> filters) {
        this.operator = operator;
        // Copying means later changes to the caller's list do not reach this filter. It also means
        // the fixed-size list from Arrays.asList in the varargs constructors does not stop
        // addFilter from growing it.
        this.filters = new ArrayList<WFilter>(filters);
    }

    public WFilterList(final WFilter... filters) {
        this(Operator.MUST_PASS_ALL, Arrays.asList(filters));
    }

    public WFilterList(final Operator operator, final WFilter... filters) {
        this(operator, Arrays.asList(filters));
    }

    public Operator getOperator() {
        return operator;
    }

    public List<WFilter> getFilters() {
        // Returns the live list, not a copy, so changes made through it are serialized.
        return filters;
    }

    public void addFilter(WFilter filter) {
        this.filters.add(filter);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeUTF(operator.name());
        WritableUtils.writeVInt(out, filters.size());
        for (WFilter filter : filters) {
            WFilter.write(out, filter);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.operator = Operator.valueOf(in.readUTF());
        int size = WritableUtils.readVInt(in);
        this.filters = new ArrayList<WFilter>(size);
        for (int i = 0; i < size; i++) {
            this.filters.add(WFilter.read(in));
        }
    }

    @Override
    public Type getType() {
        return Type.WFilterList;
    }

    @Override
    public String toString() {
        // Caps the listing at DEFAULT_MAX_COLS while the header still shows the full count; with
        // two filters under the cap, max is 2 and the text reads "WFilterList AND (2/2): [...]".
        int max = Math.min(filters.size(), DEFAULT_MAX_COLS);
        return String.format("%s %s (%d/%d): %s", getClass().getSimpleName(),
            operator == Operator.MUST_PASS_ALL ? "AND" : "OR", max, filters.size(),
            filters.subList(0, max).toString());
    }
}
