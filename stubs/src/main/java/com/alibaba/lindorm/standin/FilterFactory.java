/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WByteArrayComparable;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnCountGetFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPaginationFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WDependentColumnFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyValueMatchingQualifiersFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFuzzyRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WInclusiveStopFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultiRowRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultipleColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WNonPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRandomRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnTimestampFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueExcludeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueNumFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSkipFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WTimestampsFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WUserDefinedFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WWhileMatchFilter;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.server.filter.Filter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the server filter that does what a client's {@link WFilter} says (see {@link FilterBuiltins}),
 * or, for a {@link WUserDefinedFilter}, loads the named server filter class and reads it from the
 * filter's bytes.
 */
final class FilterFactory {

    private FilterFactory() {
    }

    /**
     * @param filter the client's filter, or null
     * @param reversed whether the rows are read in descending order
     * @return the server filter, or null for no filter
     */
    static Filter of(WFilter filter, boolean reversed) throws IOException {
        if (filter == null) {
            return null;
        }
        switch (filter.getType()) {
            case WRowFilter:
                return new FilterBuiltins.RowCompare((WCompareFilter) filter);
            case WFamilyFilter:
                return new FilterBuiltins.FamilyCompare((WCompareFilter) filter);
            case WQualifierFilter:
                return new FilterBuiltins.QualifierCompare((WCompareFilter) filter);
            case WValueFilter:
                return new FilterBuiltins.ValueCompare((WCompareFilter) filter);
            case WDependentColumnFilter:
                return new FilterBuiltins.DependentColumn((WDependentColumnFilter) filter);
            case WSingleColumnValueFilter:
                return new FilterBuiltins.SingleColumnValue((WSingleColumnValueFilter) filter, false);
            case WSingleColumnValueExcludeFilter:
                return new FilterBuiltins.SingleColumnValue((WSingleColumnValueExcludeFilter) filter, true);
            case WSingleColumnValueNumFilter:
                return new FilterBuiltins.SingleColumnValueNum((WSingleColumnValueNumFilter) filter);
            case WSingleColumnTimestampFilter:
                return new FilterBuiltins.SingleColumnTimestamp((WSingleColumnTimestampFilter) filter);
            case WColumnValueFilter:
                return new FilterBuiltins.ColumnValue((WColumnValueFilter) filter);
            case WColumnCountGetFilter:
                return new FilterBuiltins.ColumnCountGet(((WColumnCountGetFilter) filter).getLimit());
            case WColumnPaginationFilter:
                return new FilterBuiltins.ColumnPagination((WColumnPaginationFilter) filter);
            case WColumnPrefixFilter:
                return new FilterBuiltins.ColumnPrefix(((WColumnPrefixFilter) filter).getPrefix());
            case WMultipleColumnPrefixFilter:
                return new FilterBuiltins.MultipleColumnPrefix(((WMultipleColumnPrefixFilter) filter).getPrefix());
            case WColumnRangeFilter:
                return new FilterBuiltins.ColumnRange((WColumnRangeFilter) filter);
            case WFirstKeyOnlyFilter:
                return new FilterBuiltins.FirstKeyOnly();
            case WFirstKeyValueMatchingQualifiersFilter:
                return new FilterBuiltins.FirstKeyValueMatchingQualifiers(
                    ((WFirstKeyValueMatchingQualifiersFilter) filter).getQualifiers());
            case WKeyOnlyFilter:
                return new FilterBuiltins.KeyOnly(((WKeyOnlyFilter) filter).isLenAsVal());
            case WTimestampsFilter:
                return new FilterBuiltins.Timestamps(((WTimestampsFilter) filter).getTimestamps());
            case WPrefixFilter:
                return new FilterBuiltins.Prefix(((WPrefixFilter) filter).getPrefix(), reversed);
            case WNonPrefixFilter:
                return new FilterBuiltins.NonPrefix(((WNonPrefixFilter) filter).getPrefix());
            case WInclusiveStopFilter:
                return new FilterBuiltins.InclusiveStop(((WInclusiveStopFilter) filter).getStopRowKey(), reversed);
            case WFuzzyRowFilter:
                return new FilterBuiltins.FuzzyRow(((WFuzzyRowFilter) filter).getFuzzyKeysData());
            case WMultiRowRangeFilter:
                return new FilterBuiltins.MultiRowRange(((WMultiRowRangeFilter) filter).getRowRanges());
            case WRandomRowFilter:
                return new FilterBuiltins.RandomRow(((WRandomRowFilter) filter).getChance());
            case WPageFilter:
                return new FilterBuiltins.Page(((WPageFilter) filter).getPageSize());
            case WSkipFilter:
                return new FilterBuiltins.Skip(of(((WSkipFilter) filter).getFilter(), reversed));
            case WWhileMatchFilter:
                return new FilterBuiltins.WhileMatch(of(((WWhileMatchFilter) filter).getFilter(), reversed));
            case WFilterList: {
                WFilterList list = (WFilterList) filter;
                List<Filter> filters = new ArrayList<Filter>();
                for (WFilter sub : list.getFilters()) {
                    if (sub != null) {
                        filters.add(of(sub, reversed));
                    }
                }
                return list.getOperator() == WFilterList.Operator.MUST_PASS_ONE
                    ? new FilterBuiltins.ListOr(filters) : new FilterBuiltins.ListAnd(filters);
            }
            case WUserDefinedFilter:
                return userDefined((WUserDefinedFilter) filter);
            default:
                throw new DoNotRetryIOException("Unknown filter " + filter);
        }
    }

    /**
     * Loads the named class, which must extend the server's {@link Filter}. A class with a public
     * static {@code parseFrom(byte[])} returning a Filter is made by it; any other is made by its
     * no-argument constructor and reads its fields from the bytes with
     * {@link Filter#readFields(java.io.DataInput)}.
     */
    static Filter userDefined(WUserDefinedFilter filter) throws IOException {
        Class<?> clazz;
        try {
            clazz = Class.forName(filter.getClassName(), true, FilterFactory.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new DoNotRetryIOException("Filter class " + filter.getClassName() + " can't be loaded: " + e);
        }
        if (!Filter.class.isAssignableFrom(clazz)) {
            throw new DoNotRetryIOException(filter.getClassName() + " is not a " + Filter.class.getName());
        }
        byte[] bytes = filter.getFilterBytes() == null ? Bytes.EMPTY_BYTE_ARRAY : filter.getFilterBytes();
        try {
            Method parseFrom = parseFrom(clazz);
            if (parseFrom != null) {
                return (Filter) parseFrom.invoke(null, (Object) bytes);
            }
            Filter made = (Filter) clazz.getConstructor().newInstance();
            made.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
            return made;
        } catch (InvocationTargetException e) {
            throw new DoNotRetryIOException("Filter " + filter.getClassName() + " can't be read: " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DoNotRetryIOException("Filter " + filter.getClassName() + " can't be read: " + e);
        }
    }

    private static Method parseFrom(Class<?> clazz) {
        try {
            Method method = clazz.getMethod("parseFrom", byte[].class);
            if (Modifier.isStatic(method.getModifiers()) && Filter.class.isAssignableFrom(method.getReturnType())) {
                return method;
            }
        } catch (NoSuchMethodException e) {
            // read with readFields
        }
        return null;
    }

    /**
     * Whether "cell bytes OP comparator value" holds; NO_OP holds for nothing.
     */
    static boolean matches(WCompareFilter.CompareOp op, WByteArrayComparable comparator, byte[] buffer,
                           int offset, int length) {
        if (op == null || op == WCompareFilter.CompareOp.NO_OP || comparator == null) {
            return false;
        }
        // the comparator compares its value with the cell's bytes; the sign is turned round
        return holds(op, -Integer.signum(comparator.compareTo(buffer, offset, length)));
    }

    static boolean matches(WCompareFilter.CompareOp op, WByteArrayComparable comparator, byte[] bytes) {
        byte[] b = bytes == null ? Bytes.EMPTY_BYTE_ARRAY : bytes;
        return matches(op, comparator, b, 0, b.length);
    }

    /**
     * Whether the operator holds for a comparison of the left side with the right side that gave
     * cmp (less than 0, 0 or more than 0).
     */
    static boolean holds(WCompareFilter.CompareOp op, int cmp) {
        switch (op) {
            case LESS:
                return cmp < 0;
            case LESS_OR_EQUAL:
                return cmp <= 0;
            case EQUAL:
                return cmp == 0;
            case NOT_EQUAL:
                return cmp != 0;
            case GREATER_OR_EQUAL:
                return cmp >= 0;
            case GREATER:
                return cmp > 0;
            default:
                return false;
        }
    }
}
