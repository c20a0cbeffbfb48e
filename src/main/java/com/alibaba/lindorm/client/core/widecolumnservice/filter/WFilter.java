/*
 * Base class for filters sent with wide-column requests, plus the enum that maps each concrete
 * filter class to a numeric wire tag. write() emits the Type's ordinal as a variable-length int
 * and then the filter's own fields. read() reads that tag, instantiates the matching class by
 * reflection, and lets the new instance read its fields. A null filter travels as the UNKNOWN tag.
 * Because the tag is the enum ordinal, the order of the constants is part of the wire format
 * shared with the reader.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.ReflectionUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class WFilter extends VersionedObjectWithAttributes {

    protected static final int    DEFAULT_MAX_COLS                      = 5;

    public enum Type {
        /**
         * Ordinal 0 stands for "no filter"; it has no class, so it maps to null in both
         * directions.
         */
        UNKNOWN(null),
        WColumnCountGetFilter(WColumnCountGetFilter.class),
        WColumnPaginationFilter(WColumnPaginationFilter.class),
        WColumnPrefixFilter(WColumnPrefixFilter.class),
        WColumnRangeFilter(WColumnRangeFilter.class),
        WDependentColumnFilter(WDependentColumnFilter.class),
        WFamilyFilter(WFamilyFilter.class),
        WQualifierFilter(WQualifierFilter.class),
        WRowFilter(WRowFilter.class),
        WValueFilter(WValueFilter.class),
        WFilterList(WFilterList.class),
        WFirstKeyOnlyFilter(WFirstKeyOnlyFilter.class),
        WFuzzyRowFilter(WFuzzyRowFilter.class),
        WInclusiveStopFilter(WInclusiveStopFilter.class),
        WKeyOnlyFilter(WKeyOnlyFilter.class),
        WMultipleColumnPrefixFilter(WMultipleColumnPrefixFilter.class),
        WNonPrefixFilter(WNonPrefixFilter.class),
        WPageFilter(WPageFilter.class),
        WPrefixFilter(WPrefixFilter.class),
        WRandomRowFilter(WRandomRowFilter.class),
        WSingleColumnTimestampFilter(WSingleColumnTimestampFilter.class),
        WSingleColumnValueFilter(WSingleColumnValueFilter.class),
        WSingleColumnValueExcludeFilter(WSingleColumnValueExcludeFilter.class),
        WSingleColumnValueNumFilter(WSingleColumnValueNumFilter.class),
        WSkipFilter(WSkipFilter.class),
        WTimestampsFilter(WTimestampsFilter.class),
        WWhileMatchFilter(WWhileMatchFilter.class),
        WFirstKeyValueMatchingQualifiersFilter(WFirstKeyValueMatchingQualifiersFilter.class),
        WColumnValueFilter(WColumnValueFilter.class),
        WUserDefinedFilter(WUserDefinedFilter.class),
        WMultiRowRangeFilter(WMultiRowRangeFilter.class);

        Type(Class<? extends WFilter> clazz) {
            this.clazz = clazz;
        }

        // add new wFilter at the end
        private final Class<? extends WFilter> clazz;

        /**
         * Filled by the static block below. The UNKNOWN constant adds a null key, which HashMap
         * allows.
         */
        private static final Map<Class<? extends WFilter>, Type> classToEnumMap =
                                                                                new HashMap<Class<? extends WFilter>, Type>();

        /**
         * The lookup uses the exact runtime class, so a subclass of a listed filter that is not
         * itself listed throws RuntimeException.
         */
        public static int getOrdinal(WFilter wFilter) {
            Type type = classToEnumMap.get(wFilter.getClass());
            if (type == null) {
                throw new RuntimeException("Unknown wFilter type " + wFilter.getClass());
            } else {
                return type.ordinal();
            }
        }

        /**
         * An ordinal outside the constants' range throws ArrayIndexOutOfBoundsException from
         * values().
         */
        public static WFilter fromOrdinal(int ordinal) {
            if (ordinal == UNKNOWN_WFILTER_ORDINAL) {
                return null;
            } else {
                return ReflectionUtils.newInstance(Type.values()[ordinal].clazz);
            }
        }

        public static WFilter fromType(Type type) {
            if (type == WFilter.Type.UNKNOWN) {
                return null;
            } else {
                return ReflectionUtils.newInstance(type.clazz);
            }
        }

        public static final int UNKNOWN_WFILTER_ORDINAL = UNKNOWN.ordinal();

        static {
            // This runs after all enum constants exist, so every clazz field is already set.
            for (Type type : Type.values()) {
                classToEnumMap.put(type.clazz, type);
            }
        }
    }

    public abstract Type getType();

    public static void write(DataOutput out, WFilter wFilter) throws IOException {
        if (wFilter == null) {
            WritableUtils.writeVInt(out, Type.UNKNOWN.ordinal());
        } else {
            // The tag comes from getType(), not from the class map, so each subclass must return
            // its own constant or read() will build the wrong class.
            WritableUtils.writeVInt(out, wFilter.getType().ordinal());
            wFilter.writeTo(out);
        }
    }

    public static WFilter read(DataInput in) throws IOException {
        int ordinal = WritableUtils.readVInt(in);
        if (ordinal == Type.UNKNOWN.ordinal()) {
            return null;
        } else {
            // The UNKNOWN case was handled above, so fromOrdinal returns a real filter here.
            WFilter wFilter = Type.fromOrdinal(ordinal);
            wFilter.readFrom(in);
            return wFilter;
        }
    }
}
