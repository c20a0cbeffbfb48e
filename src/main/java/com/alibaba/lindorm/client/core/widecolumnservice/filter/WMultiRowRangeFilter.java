/*
 * Holds a list of row ranges and serializes it as a count followed by, per range, the start row,
 * its inclusive flag, the stop row and its flag. readFrom reads those four fields back in the same
 * order into new RowRange objects. The ranges keep the order given; nothing here sorts, merges or
 * checks them.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes the rows whose key lies in any of the row ranges.
 */
public class WMultiRowRangeFilter extends WFilter {

    /**
     * Starts empty, so a filter made with the no-arg constructor writes a zero count until
     * readFrom fills it.
     */
    private List<RowRange> rangeList = new ArrayList<RowRange>();

    public WMultiRowRangeFilter() {
        super();
    }

    public WMultiRowRangeFilter(List<RowRange> list) {
        // A copy, so later changes to the caller's list do not alter this filter; getRowRanges
        // still hands out this copy itself.
        this.rangeList = new ArrayList<RowRange>(list);
    }

    public List<RowRange> getRowRanges() {
        return rangeList;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, rangeList.size());
        for (RowRange range : rangeList) {
            Bytes.writeByteArray(out, range.startRow);
            out.writeBoolean(range.startRowInclusive);
            Bytes.writeByteArray(out, range.stopRow);
            out.writeBoolean(range.stopRowInclusive);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        this.rangeList = new ArrayList<RowRange>(size);
        for (int i = 0; i < size; i++) {
            byte[] startRow = Bytes.readByteArray(in);
            boolean startRowInclusive = in.readBoolean();
            byte[] stopRow = Bytes.readByteArray(in);
            boolean stopRowInclusive = in.readBoolean();
            this.rangeList.add(new RowRange(startRow, startRowInclusive, stopRow, stopRowInclusive));
        }
    }

    @Override
    public Type getType() {
        return Type.WMultiRowRangeFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + rangeList;
    }

    /**
     * A range of row keys. An empty (or null) start row means no lower bound, an empty (or null)
     * stop row no upper bound.
     */
    public static class RowRange {
        private byte[]  startRow;
        /**
         * These defaults make the start bound inclusive and the stop bound exclusive for a
         * RowRange built with the no-arg constructor. That constructor leaves both rows null
         * rather than empty.
         */
        private boolean startRowInclusive = true;
        private byte[]  stopRow;
        private boolean stopRowInclusive  = false;

        public RowRange() {
        }

        public RowRange(String startRow, boolean startRowInclusive, String stopRow,
                        boolean stopRowInclusive) {
            // Null strings stay null so that the byte-array constructor turns them into empty
            // arrays, the unbounded case.
            this(startRow == null ? null : Bytes.toBytes(startRow), startRowInclusive,
                stopRow == null ? null : Bytes.toBytes(stopRow), stopRowInclusive);
        }

        /**
         * Null rows are kept as empty arrays.
         */
        public RowRange(byte[] startRow, boolean startRowInclusive, byte[] stopRow,
                        boolean stopRowInclusive) {
            this.startRow = startRow == null ? new byte[0] : startRow;
            this.startRowInclusive = startRowInclusive;
            this.stopRow = stopRow == null ? new byte[0] : stopRow;
            this.stopRowInclusive = stopRowInclusive;
        }

        public byte[] getStartRow() {
            return startRow;
        }

        public byte[] getStopRow() {
            return stopRow;
        }

        public boolean isStartRowInclusive() {
            return startRowInclusive;
        }

        public boolean isStopRowInclusive() {
            return stopRowInclusive;
        }

        @Override
        public String toString() {
            // Square brackets mark inclusive bounds and parentheses exclusive ones: start "a"
            // inclusive and stop "c" exclusive print as "[a, c)".
            return (startRowInclusive ? "[" : "(") + Bytes.toStringBinary(startRow) + ", "
                   + Bytes.toStringBinary(stopRow) + (stopRowInclusive ? "]" : ")");
        }
    }
}
