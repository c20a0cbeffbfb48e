/*
 * Carries one chance value and writes it after the base filter fields as a 4-byte float, which
 * readFrom reads back.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes each row at random with the given chance: 0 passes no row, 1 every row.
 */
public class WRandomRowFilter extends WFilter {

    /**
     * Zero with the no-arg constructor, so until readFrom sets it such a filter passes no row.
     */
    protected float chance;

    public WRandomRowFilter() {
        super();
    }

    public WRandomRowFilter(float chance) {
        this.chance = chance;
    }

    public float getChance() {
        return chance;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeFloat(chance);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.chance = in.readFloat();
    }

    @Override
    public Type getType() {
        return Type.WRandomRowFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + chance;
    }
}
