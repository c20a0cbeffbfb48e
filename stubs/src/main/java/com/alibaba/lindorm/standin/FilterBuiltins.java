/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WByteArrayComparable;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPaginationFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter.CompareOp;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WDependentColumnFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultiRowRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnTimestampFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueNumFilter;
import com.alibaba.lindorm.server.KeyValue;
import com.alibaba.lindorm.server.filter.Filter;
import com.alibaba.lindorm.server.filter.FilterBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * The server filters that the client's filter classes (core.widecolumnservice.filter) name, one
 * class each, made by {@link FilterFactory}. Each does what its client class's Javadoc says; where
 * HBase has a filter of the same name (without the W) it answers as that filter does, except that
 * a seek to a hinted cell is a plain skip here (the cells are in memory).
 */
final class FilterBuiltins {

    private FilterBuiltins() {
    }

    private static byte[] orEmpty(byte[] bytes) {
        return bytes == null ? Bytes.EMPTY_BYTE_ARRAY : bytes;
    }

    private static boolean isColumn(KeyValue kv, byte[] family, byte[] qualifier) {
        return Bytes.equals(kv.getFamily(), orEmpty(family)) && Bytes.equals(kv.getQualifier(), orEmpty(qualifier));
    }

    private static boolean startsWith(byte[] buffer, int offset, int length, byte[] prefix) {
        return length >= prefix.length && Bytes.compareTo(buffer, offset, prefix.length, prefix, 0, prefix.length) == 0;
    }

    /* ============ compare filters: "cell part OP value" ============ */

    /** WRowFilter: keeps the rows whose key compares as the operator says. */
    static final class RowCompare extends FilterBase {
        private final CompareOp            op;
        private final WByteArrayComparable comparator;
        private boolean                    filterOutRow;

        RowCompare(WCompareFilter filter) {
            this.op = filter.getOperator();
            this.comparator = filter.getComparator();
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            filterOutRow = !FilterFactory.matches(op, comparator, buffer, offset, length);
            return filterOutRow;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return filterOutRow ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public void reset() {
            filterOutRow = false;
        }
    }

    /**
     * A compare filter on one part of each cell: a cell whose part compares as the operator says is
     * kept, any other gets the miss code.
     */
    abstract static class CellCompare extends FilterBase {
        private final CompareOp            op;
        private final WByteArrayComparable comparator;
        private final Filter.ReturnCode    miss;

        CellCompare(WCompareFilter filter, Filter.ReturnCode miss) {
            this.op = filter.getOperator();
            this.comparator = filter.getComparator();
            this.miss = miss;
        }

        abstract byte[] part(KeyValue v);

        @Override
        public Filter.ReturnCode filterKeyValue(KeyValue v) {
            return FilterFactory.matches(op, comparator, part(v)) ? ReturnCode.INCLUDE : miss;
        }
    }

    /** WFamilyFilter: keeps the cells whose family compares as the operator says. */
    static final class FamilyCompare extends CellCompare {
        FamilyCompare(WCompareFilter filter) {
            // a failing family fails for all its cells
            super(filter, ReturnCode.NEXT_ROW);
        }

        @Override
        byte[] part(KeyValue v) {
            return v.getFamily();
        }
    }

    /** WQualifierFilter: keeps the cells whose qualifier compares as the operator says. */
    static final class QualifierCompare extends CellCompare {
        QualifierCompare(WCompareFilter filter) {
            super(filter, ReturnCode.SKIP);
        }

        @Override
        byte[] part(KeyValue v) {
            return v.getQualifier();
        }
    }

    /** WValueFilter: keeps the cells whose value compares as the operator says. */
    static final class ValueCompare extends CellCompare {
        ValueCompare(WCompareFilter filter) {
            super(filter, ReturnCode.SKIP);
        }

        @Override
        byte[] part(KeyValue v) {
            return v.getValue();
        }
    }

    /**
     * WDependentColumnFilter: keeps the cells whose timestamp is one of the reference column's (the
     * reference cells whose value matches, when an operator other than NO_OP and a comparator are
     * given); a row without the reference column keeps nothing.
     */
    static final class DependentColumn extends FilterBase {
        private final byte[]               family;
        private final byte[]               qualifier;
        private final boolean              dropDependentColumn;
        private final CompareOp            op;
        private final WByteArrayComparable comparator;
        private final Set<Long>            stamps = new HashSet<Long>();

        DependentColumn(WDependentColumnFilter filter) {
            this.family = filter.getFamily();
            this.qualifier = filter.getQualifier();
            this.dropDependentColumn = filter.getDropDependentColumn();
            this.op = filter.getOperator();
            this.comparator = filter.getComparator();
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (!isColumn(v, family, qualifier)) {
                return ReturnCode.INCLUDE;
            }
            // NO_OP or a null operator here means no value test, so every reference cell adds its
            // timestamp; HBase's DependentColumnFilter instead treats NO_OP with a comparator as a
            // failed test and skips every reference cell, so its rows keep nothing.
            if (op != null && op != CompareOp.NO_OP && comparator != null
                && !FilterFactory.matches(op, comparator, v.getValue())) {
                return ReturnCode.SKIP;
            }
            stamps.add(v.getTimestamp());
            return dropDependentColumn ? ReturnCode.SKIP : ReturnCode.INCLUDE;
        }

        @Override
        public void filterRow(List<KeyValue> kvs) {
            kvs.removeIf(kv -> !stamps.contains(kv.getTimestamp()));
        }

        @Override
        public boolean hasFilterRow() {
            return true;
        }

        @Override
        public void reset() {
            stamps.clear();
        }
    }

    /**
     * A row filter on one column: the row passes when the column's (latest) cell passes
     * {@link #test(KeyValue)}; a row without the column passes unless filterIfMissing. With
     * latestVersionOnly false any version that passes lets the row pass.
     */
    abstract static class SingleColumn extends FilterBase {
        private final byte[]  family;
        private final byte[]  qualifier;
        private final boolean filterIfMissing;
        private final boolean latestVersionOnly;
        private final boolean excludeColumn;
        private boolean       foundColumn;
        private boolean       matchedColumn;

        SingleColumn(byte[] family, byte[] qualifier, boolean filterIfMissing, boolean latestVersionOnly,
                     boolean excludeColumn) {
            this.family = family;
            this.qualifier = qualifier;
            this.filterIfMissing = filterIfMissing;
            this.latestVersionOnly = latestVersionOnly;
            this.excludeColumn = excludeColumn;
        }

        abstract boolean test(KeyValue v);

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (matchedColumn) {
                return ReturnCode.INCLUDE;
            } else if (latestVersionOnly && foundColumn) {
                return ReturnCode.NEXT_ROW;
            }
            if (!isColumn(v, family, qualifier)) {
                return ReturnCode.INCLUDE;
            }
            foundColumn = true;
            if (!test(v)) {
                return latestVersionOnly ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
            }
            matchedColumn = true;
            return ReturnCode.INCLUDE;
        }

        @Override
        public void filterRow(List<KeyValue> kvs) {
            if (excludeColumn) {
                kvs.removeIf(kv -> isColumn(kv, family, qualifier));
            }
        }

        @Override
        public boolean filterRow() {
            return foundColumn ? !matchedColumn : filterIfMissing;
        }

        @Override
        public boolean hasFilterRow() {
            return true;
        }

        @Override
        public void reset() {
            foundColumn = false;
            matchedColumn = false;
        }
    }

    /** WSingleColumnValueFilter and, excluding the tested column, WSingleColumnValueExcludeFilter. */
    static final class SingleColumnValue extends SingleColumn {
        private final CompareOp            op;
        private final WByteArrayComparable comparator;

        SingleColumnValue(WSingleColumnValueFilter filter, boolean excludeColumn) {
            super(filter.getFamily(), filter.getQualifier(), filter.getFilterIfMissing(),
                filter.getLatestVersionOnly(), excludeColumn);
            this.op = filter.getOperator();
            this.comparator = filter.getComparator();
        }

        @Override
        boolean test(KeyValue v) {
            return FilterFactory.matches(op, comparator, v.getValue());
        }
    }

    /**
     * WSingleColumnValueNumFilter: as WSingleColumnValueFilter, but the cell's value and the
     * filter's value are read as numbers of the given type and compared as numbers. A cell whose
     * value has not the type's length does not match.
     */
    static final class SingleColumnValueNum extends SingleColumn {
        private final CompareOp                              op;
        private final byte[]                                 value;
        private final WSingleColumnValueNumFilter.NumberType type;

        SingleColumnValueNum(WSingleColumnValueNumFilter filter) {
            super(filter.getFamily(), filter.getQualifier(), filter.getFilterIfMissing(),
                filter.getLatestVersionOnly(), false);
            this.op = filter.getOperator();
            this.value = filter.getComparator() == null ? null : filter.getComparator().getValue();
            this.type = filter.getNumberType();
        }

        @Override
        boolean test(KeyValue v) {
            Number cell = number(v.getValue());
            Number operand = number(value);
            if (cell == null || operand == null || op == null) {
                return false;
            }
            int cmp = cell instanceof Long ? Long.compare(cell.longValue(), operand.longValue())
                : Double.compare(cell.doubleValue(), operand.doubleValue());
            return FilterFactory.holds(op, cmp);
        }

        /** The number the bytes hold, as a Long for the whole types and a Double for the others. */
        private Number number(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            switch (type) {
                case SHORT:
                    return bytes.length == Bytes.SIZEOF_SHORT ? Long.valueOf(Bytes.toShort(bytes)) : null;
                case INT:
                    return bytes.length == Bytes.SIZEOF_INT ? Long.valueOf(Bytes.toInt(bytes)) : null;
                case LONG:
                    return bytes.length == Bytes.SIZEOF_LONG ? Long.valueOf(Bytes.toLong(bytes)) : null;
                case FLOAT:
                    return bytes.length == Bytes.SIZEOF_FLOAT ? Double.valueOf(Bytes.toFloat(bytes)) : null;
                case DOUBLE:
                    return bytes.length == Bytes.SIZEOF_DOUBLE ? Double.valueOf(Bytes.toDouble(bytes)) : null;
                default:
                    return null;
            }
        }
    }

    /**
     * WSingleColumnTimestampFilter: as WSingleColumnValueFilter, but "cell timestamp OP timestamp"
     * is tested.
     */
    static final class SingleColumnTimestamp extends SingleColumn {
        private final CompareOp op;
        private final long      timestamp;

        SingleColumnTimestamp(WSingleColumnTimestampFilter filter) {
            super(filter.getFamily(), filter.getQualifier(), filter.getFilterIfMissing(),
                filter.getLatestVersionOnly(), false);
            this.op = filter.getOperator();
            this.timestamp = filter.getTimestamp();
        }

        @Override
        boolean test(KeyValue v) {
            return op != null && FilterFactory.holds(op, Long.compare(v.getTimestamp(), timestamp));
        }
    }

    /**
     * WColumnValueFilter: keeps only the cells of the column whose value compares as the operator
     * says; every other cell is left out.
     */
    static final class ColumnValue extends FilterBase {
        private final byte[]               family;
        private final byte[]               qualifier;
        private final CompareOp            op;
        private final WByteArrayComparable comparator;
        private boolean                    columnFound;

        ColumnValue(WColumnValueFilter filter) {
            this.family = filter.getFamily();
            this.qualifier = filter.getQualifier();
            this.op = filter.getOperator();
            this.comparator = filter.getComparator();
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (!isColumn(v, family, qualifier)) {
                return columnFound ? ReturnCode.NEXT_ROW : ReturnCode.NEXT_COL;
            }
            columnFound = true;
            return FilterFactory.matches(op, comparator, v.getValue()) ? ReturnCode.INCLUDE : ReturnCode.SKIP;
        }

        @Override
        public void reset() {
            columnFound = false;
        }
    }

    /* ============ column filters ============ */

    /** WColumnCountGetFilter: the first limit columns; a scan ends once a row has more. */
    static final class ColumnCountGet extends FilterBase {
        private final int limit;
        private int       count;

        ColumnCountGet(int limit) {
            this.limit = limit;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            return filterAllRemaining();
        }

        @Override
        public boolean filterAllRemaining() {
            return count > limit;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            count++;
            return filterAllRemaining() ? ReturnCode.NEXT_COL : ReturnCode.INCLUDE_AND_NEXT_COL;
        }

        @Override
        public void reset() {
            count = 0;
        }
    }

    /** WColumnPaginationFilter: limit columns of each row, after the first offset columns. */
    static final class ColumnPagination extends FilterBase {
        private final int limit;
        private final int offset;
        private int       count;

        ColumnPagination(WColumnPaginationFilter filter) {
            this.limit = filter.getLimit();
            this.offset = filter.getOffset();
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (count >= offset + limit) {
                return ReturnCode.NEXT_ROW;
            }
            ReturnCode code = count < offset ? ReturnCode.NEXT_COL : ReturnCode.INCLUDE_AND_NEXT_COL;
            count++;
            return code;
        }

        @Override
        public void reset() {
            count = 0;
        }
    }

    /** WColumnPrefixFilter: the columns whose qualifier starts with the prefix. */
    static final class ColumnPrefix extends FilterBase {
        private final byte[] prefix;

        ColumnPrefix(byte[] prefix) {
            this.prefix = prefix;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (prefix == null) {
                return ReturnCode.INCLUDE;
            }
            byte[] q = v.getQualifier();
            int length = Math.min(q.length, prefix.length);
            int cmp = Bytes.compareTo(q, 0, length, prefix, 0, length);
            if (cmp == 0 && q.length >= prefix.length) {
                return ReturnCode.INCLUDE;
            }
            // before the prefix: later qualifiers may match; after it: none of this family will
            return cmp <= 0 ? ReturnCode.SKIP : ReturnCode.NEXT_ROW;
        }
    }

    /** WMultipleColumnPrefixFilter: the columns whose qualifier starts with any of the prefixes. */
    static final class MultipleColumnPrefix extends FilterBase {
        private final TreeSet<byte[]> prefixes = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);

        MultipleColumnPrefix(byte[][] prefixes) {
            this.prefixes.addAll(Arrays.asList(prefixes));
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (prefixes.isEmpty()) {
                return ReturnCode.INCLUDE;
            }
            byte[] q = v.getQualifier();
            byte[] floor = prefixes.floor(q);
            if (floor != null && Bytes.startsWith(q, floor)) {
                return ReturnCode.INCLUDE;
            }
            // past the last prefix: no later qualifier of this family can match
            return floor != null && prefixes.higher(floor) == null ? ReturnCode.NEXT_ROW : ReturnCode.SKIP;
        }
    }

    /** WColumnRangeFilter: the columns whose qualifier lies between the bounds. */
    static final class ColumnRange extends FilterBase {
        private final byte[]  min;
        private final boolean minInclusive;
        private final byte[]  max;
        private final boolean maxInclusive;

        ColumnRange(WColumnRangeFilter filter) {
            this.min = filter.getMinColumn();
            this.minInclusive = filter.isMinColumnInclusive();
            this.max = filter.getMaxColumn();
            this.maxInclusive = filter.isMaxColumnInclusive();
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            byte[] q = v.getQualifier();
            int cmpMin = min == null ? 1 : Bytes.compareTo(q, min);
            if (cmpMin < 0) {
                return ReturnCode.SKIP;
            }
            if (!minInclusive && cmpMin == 0) {
                return ReturnCode.NEXT_COL;
            }
            if (max == null) {
                return ReturnCode.INCLUDE;
            }
            int cmpMax = Bytes.compareTo(q, max);
            if (maxInclusive ? cmpMax <= 0 : cmpMax < 0) {
                return ReturnCode.INCLUDE;
            }
            return ReturnCode.NEXT_ROW;
        }
    }

    /** WFirstKeyOnlyFilter: the first cell of each row. */
    static class FirstKeyOnly extends FilterBase {
        protected boolean foundKV;

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (foundKV) {
                return ReturnCode.NEXT_ROW;
            }
            foundKV = true;
            return ReturnCode.INCLUDE;
        }

        @Override
        public void reset() {
            foundKV = false;
        }
    }

    /**
     * WFirstKeyValueMatchingQualifiersFilter: the cells of each row up to and including the first
     * whose qualifier is one of the qualifiers.
     */
    static final class FirstKeyValueMatchingQualifiers extends FirstKeyOnly {
        private final Set<byte[]> qualifiers = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);

        FirstKeyValueMatchingQualifiers(Set<byte[]> qualifiers) {
            this.qualifiers.addAll(qualifiers);
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (foundKV) {
                return ReturnCode.NEXT_ROW;
            }
            if (qualifiers.contains(v.getQualifier())) {
                foundKV = true;
            }
            return ReturnCode.INCLUDE;
        }
    }

    /** WKeyOnlyFilter: every cell, its value emptied or replaced by its 4-byte length. */
    static final class KeyOnly extends FilterBase {
        private final boolean lenAsVal;

        KeyOnly(boolean lenAsVal) {
            this.lenAsVal = lenAsVal;
        }

        @Override
        public KeyValue transform(KeyValue v) {
            return v.withValue(lenAsVal ? Bytes.toBytes(v.getValue().length) : Bytes.EMPTY_BYTE_ARRAY);
        }
    }

    /** WTimestampsFilter: the cells whose timestamp is one of the timestamps. */
    static final class Timestamps extends FilterBase {
        private final TreeSet<Long> timestamps;

        Timestamps(List<Long> timestamps) {
            this.timestamps = new TreeSet<Long>(timestamps);
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            if (timestamps.contains(v.getTimestamp())) {
                return ReturnCode.INCLUDE;
            }
            // versions come newest first: below the smallest timestamp no later one matches
            return timestamps.isEmpty() || v.getTimestamp() < timestamps.first() ? ReturnCode.NEXT_COL
                : ReturnCode.SKIP;
        }
    }

    /* ============ row key filters ============ */

    /** WPrefixFilter: the rows whose key starts with the prefix; the read ends past them. */
    static final class Prefix extends FilterBase {
        private final byte[]  prefix;
        private final boolean reversed;
        private boolean       passedPrefix;
        private boolean       filterOutRow = true;

        Prefix(byte[] prefix, boolean reversed) {
            // A null prefix becomes empty here, so every row key matches; HBase's PrefixFilter
            // instead filters out every row when its prefix is null.
            this.prefix = orEmpty(prefix);
            this.reversed = reversed;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            if (passedPrefix) {
                return true;
            }
            if (length < prefix.length) {
                filterOutRow = true;
                return true;
            }
            int cmp = Bytes.compareTo(buffer, offset, prefix.length, prefix, 0, prefix.length);
            passedPrefix = reversed ? cmp < 0 : cmp > 0;
            filterOutRow = cmp != 0;
            return filterOutRow;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return filterOutRow ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public boolean filterAllRemaining() {
            return passedPrefix;
        }

        @Override
        public void reset() {
            filterOutRow = true;
        }
    }

    /**
     * WNonPrefixFilter: the rows whose key does not start with the prefix. The rows that do are
     * skipped one by one; the read goes on past them.
     */
    static final class NonPrefix extends FilterBase {
        private final byte[] prefix;
        private boolean      filterOutRow;

        NonPrefix(byte[] prefix) {
            this.prefix = orEmpty(prefix);
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            filterOutRow = startsWith(buffer, offset, length, prefix);
            return filterOutRow;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return filterOutRow ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public void reset() {
            filterOutRow = false;
        }
    }

    /** WInclusiveStopFilter: the rows up to and including the stop row; the read ends after it. */
    static final class InclusiveStop extends FilterBase {
        private final byte[]  stopRow;
        private final boolean reversed;
        private boolean       done;

        InclusiveStop(byte[] stopRow, boolean reversed) {
            this.stopRow = orEmpty(stopRow);
            this.reversed = reversed;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            if (done) {
                return true;
            }
            int cmp = Bytes.compareTo(buffer, offset, length, stopRow, 0, stopRow.length);
            done = reversed ? cmp < 0 : cmp > 0;
            return done;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return done ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterAllRemaining() {
            return done;
        }
    }

    /**
     * WFuzzyRowFilter: the rows whose key matches a fuzzy key: where the mask holds 0 the key byte
     * must be equal, where it holds anything else any byte matches; the key must be at least as long.
     */
    static final class FuzzyRow extends FilterBase {
        private final List<Pair<byte[], byte[]>> fuzzyKeys;
        private boolean                          filterOutRow;

        FuzzyRow(List<Pair<byte[], byte[]>> fuzzyKeys) {
            this.fuzzyKeys = fuzzyKeys;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            filterOutRow = true;
            for (Pair<byte[], byte[]> fuzzy : fuzzyKeys) {
                if (fuzzyMatch(buffer, offset, length, fuzzy.getFirst(), fuzzy.getSecond())) {
                    filterOutRow = false;
                    break;
                }
            }
            return filterOutRow;
        }

        private static boolean fuzzyMatch(byte[] buffer, int offset, int length, byte[] key, byte[] mask) {
            if (length < key.length) {
                return false;
            }
            for (int i = 0; i < key.length; i++) {
                if (mask[i] == 0 && buffer[offset + i] != key[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return filterOutRow ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public void reset() {
            filterOutRow = false;
        }
    }

    /** WMultiRowRangeFilter: the rows whose key lies in any of the ranges. */
    static final class MultiRowRange extends FilterBase {
        private final List<WMultiRowRangeFilter.RowRange> ranges;
        private boolean                                   filterOutRow;

        MultiRowRange(List<WMultiRowRangeFilter.RowRange> ranges) {
            this.ranges = ranges;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            filterOutRow = true;
            for (WMultiRowRangeFilter.RowRange range : ranges) {
                if (inRange(buffer, offset, length, range)) {
                    filterOutRow = false;
                    break;
                }
            }
            return filterOutRow;
        }

        private static boolean inRange(byte[] buffer, int offset, int length, WMultiRowRangeFilter.RowRange range) {
            byte[] start = orEmpty(range.getStartRow());
            byte[] stop = orEmpty(range.getStopRow());
            if (start.length > 0) {
                int cmp = Bytes.compareTo(buffer, offset, length, start, 0, start.length);
                if (cmp < 0 || (cmp == 0 && !range.isStartRowInclusive())) {
                    return false;
                }
            }
            if (stop.length > 0) {
                int cmp = Bytes.compareTo(buffer, offset, length, stop, 0, stop.length);
                if (cmp > 0 || (cmp == 0 && !range.isStopRowInclusive())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return filterOutRow ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public void reset() {
            filterOutRow = false;
        }
    }

    /** WRandomRowFilter: each row with the given chance. */
    static final class RandomRow extends FilterBase {
        private static final Random RANDOM = new Random();
        private final float         chance;
        private boolean             filterOutRow;

        RandomRow(float chance) {
            this.chance = chance;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            if (chance <= 0) {
                filterOutRow = true;
            } else if (chance >= 1) {
                filterOutRow = false;
            } else {
                filterOutRow = !(RANDOM.nextFloat() < chance);
            }
            return filterOutRow;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) {
            return filterOutRow ? ReturnCode.NEXT_ROW : ReturnCode.INCLUDE;
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public boolean hasFilterRow() {
            return true;
        }

        @Override
        public void reset() {
            filterOutRow = false;
        }
    }

    /** WPageFilter: at most pageSize rows; the read ends after them. */
    static final class Page extends FilterBase {
        private final long pageSize;
        private long       rowsAccepted;

        Page(long pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) {
            return filterAllRemaining();
        }

        @Override
        public boolean filterAllRemaining() {
            return rowsAccepted >= pageSize;
        }

        @Override
        public boolean filterRow() {
            rowsAccepted++;
            return rowsAccepted > pageSize;
        }

        @Override
        public boolean hasFilterRow() {
            return true;
        }
    }

    /* ============ filters over filters ============ */

    /** WSkipFilter: a row passes only if the wrapped filter keeps every cell of it. */
    static final class Skip extends FilterBase {
        private final Filter filter;
        private boolean      filterOutRow;

        Skip(Filter filter) {
            this.filter = filter;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) throws IOException {
            ReturnCode code = filter.filterKeyValue(v);
            filterOutRow = filterOutRow || code != ReturnCode.INCLUDE;
            return code;
        }

        @Override
        public KeyValue transform(KeyValue v) throws IOException {
            return filter.transform(v);
        }

        @Override
        public boolean filterRow() {
            return filterOutRow;
        }

        @Override
        public boolean hasFilterRow() {
            return true;
        }

        @Override
        public void reset() throws IOException {
            filter.reset();
            filterOutRow = false;
        }
    }

    /** WWhileMatchFilter: the read ends at the first row or cell the wrapped filter leaves out. */
    static final class WhileMatch extends FilterBase {
        private final Filter filter;
        private boolean      filterAllRemaining;

        WhileMatch(Filter filter) {
            this.filter = filter;
        }

        @Override
        public boolean filterAllRemaining() throws IOException {
            return filterAllRemaining || filter.filterAllRemaining();
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException {
            if (filterAllRemaining()) {
                return true;
            }
            boolean value = filter.filterRowKey(buffer, offset, length);
            filterAllRemaining = filterAllRemaining || value;
            return value;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) throws IOException {
            ReturnCode code = filter.filterKeyValue(v);
            filterAllRemaining = filterAllRemaining || code != ReturnCode.INCLUDE;
            return code;
        }

        @Override
        public KeyValue transform(KeyValue v) throws IOException {
            return filter.transform(v);
        }

        @Override
        public boolean filterRow() throws IOException {
            boolean value = filter.filterRow();
            filterAllRemaining = filterAllRemaining || value;
            return value;
        }

        @Override
        public boolean hasFilterRow() {
            return true;
        }

        @Override
        public void reset() throws IOException {
            filter.reset();
        }
    }

    /** The filters of a WFilterList. */
    abstract static class ListBase extends FilterBase {
        protected final List<Filter> filters;

        ListBase(List<Filter> filters) {
            this.filters = filters;
        }

        @Override
        public void filterRow(List<KeyValue> kvs) throws IOException {
            for (Filter filter : filters) {
                filter.filterRow(kvs);
            }
        }

        @Override
        public boolean hasFilterRow() {
            for (Filter filter : filters) {
                if (filter.hasFilterRow()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void reset() throws IOException {
            for (Filter filter : filters) {
                filter.reset();
            }
        }

        static boolean isIn(ReturnCode code, ReturnCode... codes) {
            for (ReturnCode c : codes) {
                if (c == code) {
                    return true;
                }
            }
            return false;
        }
    }

    /** WFilterList MUST_PASS_ALL: a cell or row passes when every filter passes it. */
    static final class ListAnd extends ListBase {

        ListAnd(List<Filter> filters) {
            super(filters);
        }

        @Override
        public boolean filterAllRemaining() throws IOException {
            for (Filter filter : filters) {
                if (filter.filterAllRemaining()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException {
            boolean filterOut = false;
            // every filter sees the key, so each keeps its own row state
            for (Filter filter : filters) {
                if (filter.filterAllRemaining() || filter.filterRowKey(buffer, offset, length)) {
                    filterOut = true;
                }
            }
            return filterOut;
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) throws IOException {
            ReturnCode rc = ReturnCode.INCLUDE;
            for (Filter filter : filters) {
                if (filter.filterAllRemaining()) {
                    return ReturnCode.NEXT_ROW;
                }
                rc = merge(rc, filter.filterKeyValue(v));
            }
            return rc;
        }

        /** The stronger of two answers: the most that either leaves out. */
        private static ReturnCode merge(ReturnCode rc, ReturnCode local) {
            switch (local) {
                case INCLUDE:
                    return rc;
                case INCLUDE_AND_NEXT_COL:
                    if (isIn(rc, ReturnCode.INCLUDE, ReturnCode.INCLUDE_AND_NEXT_COL)) {
                        return ReturnCode.INCLUDE_AND_NEXT_COL;
                    }
                    return rc == ReturnCode.NEXT_ROW ? ReturnCode.NEXT_ROW : ReturnCode.NEXT_COL;
                case SKIP:
                    if (isIn(rc, ReturnCode.INCLUDE, ReturnCode.SKIP)) {
                        return ReturnCode.SKIP;
                    }
                    return rc == ReturnCode.NEXT_ROW ? ReturnCode.NEXT_ROW : ReturnCode.NEXT_COL;
                case NEXT_COL:
                    return rc == ReturnCode.NEXT_ROW ? ReturnCode.NEXT_ROW : ReturnCode.NEXT_COL;
                default:
                    return ReturnCode.NEXT_ROW;
            }
        }

        @Override
        public KeyValue transform(KeyValue v) throws IOException {
            KeyValue transformed = v;
            for (Filter filter : filters) {
                transformed = filter.transform(transformed);
            }
            return transformed;
        }

        @Override
        public boolean filterRow() throws IOException {
            for (Filter filter : filters) {
                if (filter.filterRow()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * WFilterList MUST_PASS_ONE: a cell or row passes when any filter passes it. A filter that asked
     * to skip the rest of a column (or of a family) is not asked again about its cells.
     */
    static final class ListOr extends ListBase {
        private final ReturnCode[] previousCodes;
        private final KeyValue[]   previousCells;
        private final boolean[]    included;

        ListOr(List<Filter> filters) {
            super(filters);
            this.previousCodes = new ReturnCode[filters.size()];
            this.previousCells = new KeyValue[filters.size()];
            this.included = new boolean[filters.size()];
        }

        @Override
        public boolean filterAllRemaining() throws IOException {
            if (filters.isEmpty()) {
                return false;
            }
            for (Filter filter : filters) {
                if (!filter.filterAllRemaining()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException {
            if (filters.isEmpty()) {
                return false;
            }
            boolean filterOut = true;
            for (Filter filter : filters) {
                if (!filter.filterAllRemaining() && !filter.filterRowKey(buffer, offset, length)) {
                    filterOut = false;
                }
            }
            return filterOut;
        }

        private boolean asks(int i, KeyValue v) {
            ReturnCode code = previousCodes[i];
            KeyValue previous = previousCells[i];
            if (code == null || previous == null) {
                return true;
            }
            switch (code) {
                case NEXT_COL:
                case INCLUDE_AND_NEXT_COL:
                    return !isColumn(v, previous.getFamily(), previous.getQualifier());
                case NEXT_ROW:
                    return !Bytes.equals(v.getFamily(), previous.getFamily());
                default:
                    return true;
            }
        }

        @Override
        public ReturnCode filterKeyValue(KeyValue v) throws IOException {
            if (filters.isEmpty()) {
                return ReturnCode.INCLUDE;
            }
            ReturnCode rc = null;
            for (int i = 0; i < filters.size(); i++) {
                Filter filter = filters.get(i);
                included[i] = false;
                if (filter.filterAllRemaining() || !asks(i, v)) {
                    continue;
                }
                ReturnCode local = filter.filterKeyValue(v);
                previousCodes[i] = local;
                previousCells[i] = local == ReturnCode.INCLUDE || local == ReturnCode.SKIP ? null : v;
                rc = merge(rc, local);
                included[i] = isIn(local, ReturnCode.INCLUDE, ReturnCode.INCLUDE_AND_NEXT_COL);
            }
            return rc == null ? ReturnCode.SKIP : rc;
        }

        /** The weaker of two answers: the least that both leave out. */
        private static ReturnCode merge(ReturnCode rc, ReturnCode local) {
            if (rc == null) {
                return local;
            }
            switch (local) {
                case INCLUDE:
                    return ReturnCode.INCLUDE;
                case INCLUDE_AND_NEXT_COL:
                    if (isIn(rc, ReturnCode.INCLUDE, ReturnCode.SKIP)) {
                        return ReturnCode.INCLUDE;
                    }
                    return ReturnCode.INCLUDE_AND_NEXT_COL;
                case SKIP:
                    if (isIn(rc, ReturnCode.INCLUDE, ReturnCode.INCLUDE_AND_NEXT_COL)) {
                        return ReturnCode.INCLUDE;
                    }
                    return ReturnCode.SKIP;
                case NEXT_COL:
                    if (rc == ReturnCode.NEXT_ROW) {
                        return ReturnCode.NEXT_COL;
                    }
                    return rc;
                default:
                    return rc;
            }
        }

        @Override
        public KeyValue transform(KeyValue v) throws IOException {
            KeyValue transformed = v;
            for (int i = 0; i < filters.size(); i++) {
                if (included[i]) {
                    transformed = filters.get(i).transform(transformed);
                }
            }
            return transformed;
        }

        @Override
        public boolean filterRow() throws IOException {
            if (filters.isEmpty()) {
                return false;
            }
            for (Filter filter : filters) {
                if (!filter.filterRow()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            Arrays.fill(previousCodes, null);
            Arrays.fill(previousCells, null);
            Arrays.fill(included, false);
        }
    }
}
