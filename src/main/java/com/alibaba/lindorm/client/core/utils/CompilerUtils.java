/*
 * Turns WHERE conditions into primary-key row-key intervals and filter lists, and supplies the
 * byte-level key helpers those steps need. A condition is put in disjunctive normal form and
 * compiled into interval queries. The column slots of each conjunctive clause become a
 * PrefixQuery: a key range built from the leading equality-bound PK columns plus an optional range
 * column, with the remaining slots kept as QueryFilterInfo filters. Range building reuses one
 * mutable values array per call and derives exclusive upper bounds by incrementing, or
 * zero-padding, the last value that can still grow. A Codec picked from the table's data codec
 * post-processes those bounds, and further helpers rewrite clauses onto index columns, split
 * filters between index and data tables, and classify sort order and query type.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.compile.ColumnSlot;
import com.alibaba.lindorm.client.core.compile.ConjunctiveClause;
import com.alibaba.lindorm.client.core.compile.DNFCompiler;
import com.alibaba.lindorm.client.core.compile.DisjunctiveNormalForm;
import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.compile.IntervalQuery;
import com.alibaba.lindorm.client.core.compile.PrefixQuery;
import com.alibaba.lindorm.client.core.compile.QueryFilterInfo;
import com.alibaba.lindorm.client.core.compile.TransformIntoDNFVisitor;
import com.alibaba.lindorm.client.core.compile.WhereCompiler;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CompilerUtils {
    /**
     * Shared factory instance; transformColumnSlot uses it to get the type instance that encodes a
     * null value for the new column.
     */
    private static final LDataTypeFactory TYPE_FACTORY = LDataTypeFactory.INSTANCE;

    /**
     * Result of getQueryType: INVALID when there are no intervals, POINT_LOOK_UP when every
     * interval is a single value, SCAN otherwise.
     */
    public enum QueryType {
        INVALID,

        POINT_LOOK_UP,

        SCAN,
    }

    /**
     * 排序的结果：
     * - 排序的结果就是ASC或DESC的返回。
     */
    public enum QuerySortType {
        FORWARD(0),
        REVERSE(1),
        EXTRA(2), // 只要一个字段需要二次排序，则认为需要二次排序
        SEARCH_INDEX(3),
        SEARCH_INDEX_EXTRA(4);

        /**
         * Integer form of the constant, mapped back to the constant by codeToType.
         */
        private final int code;

        QuerySortType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over the constants; an unknown code returns null rather than throwing, so
         * callers must handle null.
         */
        public static QuerySortType codeToType(int code) {
            for (QuerySortType type : QuerySortType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return null;
        }

        /**
         * True only for EXTRA and SEARCH_INDEX_EXTRA, the two kinds whose results still need a
         * second sort after reading.
         */
        public static boolean needExtraSort(QuerySortType type) {
            return type == EXTRA || type == SEARCH_INDEX_EXTRA;
        }
    }

    /**
     * ASC columns keep the operator. For any other sort order the ordering operators are mirrored,
     * so a predicate can be matched against a column whose key bytes sort in reverse; for example
     * LESS becomes GREATER and LESS_OR_EQUAL becomes GREATER_OR_EQUAL. EQUAL, NOT_EQUAL, IS and
     * IS_NOT are direction-free and pass through unchanged.
     */
    public static ConditionFactory.CompareOp transformCompareOp(SortOrder sortOrder,
                                                                ConditionFactory.CompareOp originOp) {
        if (sortOrder == SortOrder.ASC) {
            return originOp;
        }

        switch (originOp) {
            case LESS:
                return ConditionFactory.CompareOp.GREATER;
            case LESS_OR_EQUAL:
                return ConditionFactory.CompareOp.GREATER_OR_EQUAL;
            case EQUAL:
                return originOp;
            case NOT_EQUAL:
                return originOp;
            case GREATER_OR_EQUAL:
                return ConditionFactory.CompareOp.LESS_OR_EQUAL;
            case GREATER:
                return ConditionFactory.CompareOp.LESS;
            case IS:
                return ConditionFactory.CompareOp.IS;
            case IS_NOT:
                return ConditionFactory.CompareOp.IS_NOT;
            default:
                throw new IllegalArgumentException("Unknown compare op " + originOp);
        }
    }

    /**
     * Turns a comparator result into the outcome of op. The ordering operators, EQUAL and
     * NOT_EQUAL are false whenever the value is null, even if the comparison would hold. IS and
     * IS_NOT ignore the null flag. Example: LESS with compareResult -1 gives true, but the same
     * call with isNullValue true gives false.
     */
    public static boolean compare(ConditionFactory.CompareOp op, int compareResult, boolean isNullValue) {
        switch (op) {
            case LESS:
                return compareResult < 0 && !isNullValue;
            case LESS_OR_EQUAL:
                return compareResult <= 0 && !isNullValue;
            case EQUAL:
                return compareResult == 0 && !isNullValue;
            case NOT_EQUAL:
                return compareResult != 0 && !isNullValue;
            case GREATER_OR_EQUAL:
                return compareResult >= 0 && !isNullValue;
            case GREATER:
                return compareResult > 0 && !isNullValue;
            case IS:
                return compareResult == 0;
            case IS_NOT:
                return compareResult != 0;
            default:
                throw new RuntimeException("Unknown Compare op " + op.name());
        }
    }

    /**
     * Evaluates the right-hand side to key bytes for this column, mirrors the operator for the
     * column's sort order, and asks the column's data type to build the interval. Example: on a
     * DESC column, a LESS predicate becomes GREATER and yields (key exclusive, unbounded).
     * NOT_EQUAL must go through getKeyIntervalForNotEqual; IS and IS_NOT reach the default branch
     * and throw.
     */
    public static Interval getKeyInterval(LColumn column, ComparisonExpression expr) throws LindormException {
        LDataType metaType = column.getDataType();
        byte[] key = expr.evaluateRHS(column);
        ConditionFactory.CompareOp op = transformCompareOp(column.getSortOrder(), expr.getOp());

        switch (op) {
            case LESS:
                return metaType.getKeyInterval(Interval.UNBOUND, false,
                        key, false);
            case LESS_OR_EQUAL:
                return metaType.getKeyInterval(Interval.UNBOUND, false,
                        key, true);
            case EQUAL:
                return metaType.getKeyInterval(key, true,
                        key, true);
            case NOT_EQUAL:
                throw new IllegalArgumentException("Please call getKeyIntervalForNotEqual for NOT_EQUAL operator.");
            case GREATER_OR_EQUAL:
                return metaType.getKeyInterval(key, true,
                        Interval.UNBOUND, false);
            case GREATER:
                return metaType.getKeyInterval(key, false,
                        Interval.UNBOUND, false);
            default:
                throw new IllegalArgumentException("Unknown compare operator " + expr.getOp());
        }
    }

    /**
     * Builds the two intervals on either side of the value: (unbounded, key) and (key, unbounded),
     * both exclusive at key. The intervals come from Interval.create directly, without the
     * column's data type or the operator mirroring used by getKeyInterval.
     */
    public static List<Interval> getKeyIntervalForNotEqual(LColumn column,
                                                           ComparisonExpression expr) throws LindormException {
        byte[] key = expr.evaluateRHS(column);
        if (expr.getOp() == ConditionFactory.CompareOp.NOT_EQUAL) {
            List<Interval> ret = CollectionUtils.newArrayListWithCapacity(2);
            ret.add(Interval.create(Interval.UNBOUND, false, key, false));
            ret.add(Interval.create(key, false, Interval.UNBOUND, false));
            return ret;
        } else {
            throw new IllegalArgumentException("Please call getKeyInterval for operator " + expr.getOp());
        }
    }

    /**
     * 获取Routing所需的RowKey：
     * 取编译后第一个区间的下界，下界为空时返回null
     */
    public static byte[] getRowKeyForRouting(TableMeta table, Condition where) throws LindormException {
        assert table != null;

        byte[] rowKey = null;
        // A null where gives a null DNF, which is handed to DNFCompiler as is.
        DisjunctiveNormalForm dnf = CompilerUtils.transformIntoDNF(table, where);
        DNFCompiler dnfCompiler = new DNFCompiler(table, dnf);
        List<IntervalQuery> intervalQueries = dnfCompiler.compile();
        // Only the lower bound of the first compiled interval is used for routing; any later
        // intervals are ignored.
        if (intervalQueries != null && !intervalQueries.isEmpty()) {
            rowKey = intervalQueries.get(0).getInterval().getLower();
        }

        // A lower bound equal to the empty byte array is reported as null, so the caller gets no
        // routing key instead of an empty one.
        if (Bytes.equals(rowKey, Bytes.EMPTY_BYTE_ARRAY)) {
            return null;
        }

        return rowKey;
    }

    /**
     * @param slots
     * @return RowKey
     * @throws LindormException
     */
    public static byte[] getMinKey(WhereCompiler.SingleIntervalKeySlot[] slots) throws LindormException {
        // Builds the smallest row key covered by the slots by concatenating their lower bounds.
        // Each slot before the last must hold a single value; only the last may be a range, or a
        // LindormException is thrown. The first loop sums the lower-bound lengths to size the
        // buffer.
        int length = 0;
        Interval[] ranges = new Interval[slots.length];
        for (int i = 0; i < slots.length; i++) {
            WhereCompiler.SingleIntervalKeySlot slot = slots[i];
            Interval range = slot.interval;
            ranges[i] = range;
            if (range.isSingleValue() || i == slots.length - 1) {
                length += range.getLower().length;
            } else {
                throw new LindormException("Only the last pk column in WHERE clause can be a range");
            }
        }
        // An exclusive VARBINARY last bound reserves one extra byte, because nextVarBinaryKey
        // writes a 0x00 just past the copied value.
        Interval lastInterval = ranges[ranges.length - 1];
        DataType lastSlotDataType = slots[ranges.length - 1].column.getDataType().getClientType();
        if (!lastInterval.isLowerInclusive() && DataType.VARBINARY == lastSlotDataType) {
            length++;
        }
        byte[] key = new byte[length];
        int offset = 0;
        // Copying stops at the first unbounded lower bound, so the key then holds only the prefix
        // written so far and is trimmed at the end.
        for (Interval range : ranges) {
            if (range.isLowerUnbound()) {
                break;
            }
            int keyLength = range.getLower().length;
            System.arraycopy(range.getLower(), 0, key,
                    offset, keyLength);
            // An exclusive lower bound is moved to its successor so the key becomes inclusive.
            // VARBINARY appends 0x00 and grows keyLength by one. Other types increment the bytes
            // in place; for example, slots a=[01] and b exclusive at [05] give [01 06].
            if (!range.isLowerInclusive()) {
                if (DataType.VARBINARY == lastSlotDataType) {
                    nextVarBinaryKey(key, offset, keyLength);
                    keyLength++;
                } else {
                    nextKey(key, offset, keyLength);
                }

            }
            offset += keyLength;
        }
        // When copying stopped early, offset is smaller than the reserved length and the key is
        // cut down to the bytes actually written.
        if (offset == length) {
            return key;
        } else {
            byte[] copy = new byte[offset];
            System.arraycopy(key, 0, copy, 0, offset);
            return copy;
        }
    }

    /**
     * @param slots
     * @return RowKey
     * @throws LindormException
     */
    public static byte[] getMaxKey(WhereCompiler.SingleIntervalKeySlot[] slots) throws LindormException {
        // Mirror of getMinKey for upper bounds: every slot but the last must be single-valued, and
        // the buffer is sized from the upper-bound lengths. The key it builds works as an
        // exclusive stop.
        int length = 0;
        Interval[] ranges = new Interval[slots.length];
        for (int i = 0; i < slots.length; i++) {
            WhereCompiler.SingleIntervalKeySlot slot = slots[i];
            Interval range = slot.interval;
            ranges[i] = range;
            if (range.isSingleValue() || i == slots.length - 1) {
                length += range.getUpper().length;
            } else {
                throw new LindormException("Only the last pk column in WHERE clause can be a range");
            }
        }
        Interval lastInterval = ranges[ranges.length - 1];
        DataType lastSlotDataType = slots[ranges.length - 1].column.getDataType().getClientType();
        // An inclusive VARBINARY last bound needs one more byte for the 0x00 appended by
        // nextVarBinaryKey.
        if (lastInterval.isUpperInclusive() && DataType.VARBINARY.equals(lastSlotDataType)) {
            length++;
        }
        byte[] key = new byte[length];
        int offset = 0;
        for (int i = 0; i < slots.length; i++) {
            Interval range = ranges[i];
            // An unbounded upper bound on the last slot increments everything already written,
            // giving the first key past every row with that prefix. Example: a=[01] and b
            // unbounded above: after a is copied, offset is 1, nextKey turns key[0] into 02, and
            // the trimmed result is [02].
            if (range.isUpperUnbound()) {
                if (i == slots.length - 1) {
                    nextKey(key, 0, offset);
                }
                break;
            } else {
                System.arraycopy(range.getUpper(), 0, key, offset, range.getUpper().length);
                int keyLength = range.getUpper().length;
                // An inclusive upper bound on the last slot is advanced to its successor so the
                // key can serve as an exclusive stop: VARBINARY gains a 0x00 byte, other types are
                // incremented.
                if (range.isUpperInclusive() && i == slots.length - 1) {
                    if (DataType.VARBINARY.equals(lastSlotDataType)) {
                        nextVarBinaryKey(key, offset, keyLength);
                        keyLength++;
                    } else {
                        nextKey(key, offset, keyLength);
                    }
                }
                offset += keyLength;
            }
        }
        if (offset == length) {
            return key;
        } else {
            byte[] copy = new byte[offset];
            System.arraycopy(key, 0, copy, 0, offset);
            return copy;
        }
    }

    /**
     * next rowKey from input
     *
     * @param key
     * @return
     */
    public static byte[] nextKey(byte[] key) {
        // Works on a copy, so the caller's array is not changed. Returns null when the key cannot
        // be advanced, that is when it is empty or every byte is 0xff.
        byte[] ret = new byte[key.length];
        System.arraycopy(key, 0, ret, 0, key.length);
        if (!nextKey(ret, 0, ret.length)) {
            return null;
        } else {
            return ret;
        }
    }

    /**
     * next rowkey from input. just make rowkey appears bigger than original. Irrelevant with real schema
     *
     * @param key
     * @param offset
     * @param length
     * @return
     */
    public static boolean nextKey(byte[] key, int offset, int length) {
        // Treats the slice as an unsigned big-endian counter and adds one, carrying through 0xff
        // bytes. Example: [01 FF] becomes [02 00]. When every byte is 0xff the carry runs past
        // offset; the loop below then puts each byte back to 0xff and returns false, so a failed
        // call leaves the slice as it was. A zero length returns false without touching the array.
        if (length == 0) {
            return false;
        }
        int i = offset + length - 1;
        while (key[i] == (byte) 0xff) {
            key[i] = 0x00;
            i--;
            if (i < offset) {
                do {
                    i++;
                    key[i] = (byte) 0xff;
                } while (i < offset + length - 1);
                return false;
            }
        }
        key[i]++;
        return true;
    }

    /**
     * Gives the immediate successor of a variable-length value by writing 0x00 at index
     * offset+length, one byte past the slice, so no value lies strictly between the old and new
     * key. The array must have room for that byte. A zero length returns false and writes nothing.
     */
    public static boolean nextVarBinaryKey(byte[] key, int offset, int length) {
        if (length == 0) {
            return false;
        }
        key[offset + length] = 0x00;
        return true;
    }

    /**
     * concat rowkey from input
     *
     * @param bytes
     * @param totalLength
     * @return
     */
    public static byte[] concatRowKey(byte[][] bytes, int totalLength) {
        // Copies parts in order and stops at the first null part. Later parts are ignored, and
        // unused tail bytes stay zero when totalLength is larger than the copied total.
        // totalLength must cover the copied parts, or arraycopy throws.
        byte[] ret = new byte[totalLength];
        int offset = 0;
        for (byte[] v : bytes) {
            if (v == null) {
                break;
            }
            System.arraycopy(v, 0, ret, offset, v.length);
            offset += v.length;
        }
        return ret;
    }

    /**
     * Sizes the result from the parts themselves, so every part must be non-null; a null part
     * fails when its length is read.
     */
    public static byte[] concatRowKey(byte[]... bytes) {
        int totalLength = 0;
        for (byte[] part : bytes) {
            totalLength += part.length;
        }
        byte[] ret = new byte[totalLength];
        int offset = 0;
        for (byte[] v : bytes) {
            System.arraycopy(v, 0, ret, offset, v.length);
            offset += v.length;
        }
        return ret;
    }

    /**
     * Same as the byte[][] overload but copies each pointer's slice (array, offset, length); it
     * also stops at the first null pointer.
     */
    public static byte[] concatRowKey(ImmutableBytesPtr[] bytes, int totalLength) {
        byte[] ret = new byte[totalLength];
        int offset = 0;
        for (ImmutableBytesPtr v : bytes) {
            if (v == null) {
                break;
            }
            System.arraycopy(v.get(), v.getOffset(), ret, offset, v.getLength());
            offset += v.getLength();
        }
        return ret;
    }

    /**
     * Only the first pkSchema.size() entries are used, one per PK column. A missing value throws
     * IllegalDataException naming the column instead of producing a short key.
     */
    public static byte[] concatRowKey(byte[][] bytes, int totalLength,
                                      List<LColumn> pkSchema) throws IllegalDataException {
        byte[] ret = new byte[totalLength];
        int offset = 0;
        for (int i = 0; i < pkSchema.size(); i++) {
            byte[] v = bytes[i];
            if (v == null) {
                throw new IllegalDataException("Not enough PK column values in UPSERT, [" +
                        pkSchema.get(i).toString() + "] is missing.");
            }
            System.arraycopy(v, 0, ret, offset, v.length);
            offset += v.length;
        }
        return ret;
    }

    /**
     * 把Where表达式转换成Disjunctive normal form.
     *
     * @param condition
     * @return DisjunctiveNormalForm，这是一个Conjunctive clause的集合。
     */
    public static DisjunctiveNormalForm transformIntoDNF(TableMeta table, Condition condition) throws
            LindormException {
        // A null condition gives a null DNF, not an empty one; otherwise the visitor builds the
        // DNF for this table.
        if (condition == null) {
            return null;
        }
        TransformIntoDNFVisitor visitor = new TransformIntoDNFVisitor(table);
        return condition.accept(visitor);
    }

    /**
     * 将ColumnSlot列表转换成PrefixQuery
     * 处理前缀类查询，
     * 1.能利用主键全部/前缀的查询就是前缀查询。
     * 2.查询分为两段
     * - 比如a==1&b==2&c==3&d=true，那么就是a,b,c全部等值，d存过滤条件
     * - 比如a==1&b==2&c==3&d>4&d<10&e==111，那么就是a,b,c全部等值，d存过滤条件，e存过滤条件
     *
     * @param table
     * @param columnSlots
     */
    public static PrefixQuery generatePrefixQuery(TableMeta table, List<ColumnSlot> columnSlots,
                                                  List<ColumnSlot> consecutivePKColumns) {
        // Expects columnSlots to start with the consecutive equality-bound PK slots, since the
        // slot at index numConsecutivePKColumns is read as the first slot after them. It is a
        // point lookup when those slots cover every PK column of the table.
        Codec codec = getTableCodec(table.getTableAttributes().getDataCodec());
        int numConsecutivePKColumns = consecutivePKColumns.size();
        boolean isPointLookUp = numConsecutivePKColumns == table.getPkColumns().size();
        // 1、如果连续主键引导列的列数不小于全部列数，则认为不存在过滤
        if (numConsecutivePKColumns >= columnSlots.size()) {
            return new PrefixQuery(createRowKeyRange(codec, consecutivePKColumns, isPointLookUp), null);
        }
        // 2、判断消除掉连续主键引导列后，下一列是不是可范围查询的主键列
        ColumnSlot lastColumnSlot = columnSlots.get(numConsecutivePKColumns);
        LColumn lastColumn = lastColumnSlot.getColumn();
        // The next slot can narrow the key range only when it is the PK column at exactly the next
        // position. Example: a=1 and b=2 as consecutive slots with c at position 2 builds the
        // range from a, b and c. The range slot is left out of the filter unless it has
        // similarities, in which case filtering starts at that slot.
        if (lastColumn.isPrimaryKey() && lastColumn.getPosition() == numConsecutivePKColumns) {
            // 2.1 如果是主键，需要确定消除连续的主键引导列和范围主键列。在filter中去掉范围主键列
            return new PrefixQuery(
                    createRowKeyRange(codec, consecutivePKColumns, lastColumnSlot),
                    QueryFilterInfo
                            .create(columnSlots,
                                    !lastColumnSlot.hasSimilarities() ? numConsecutivePKColumns + 1 :
                                            numConsecutivePKColumns)
            );
        }
        // 2.2 如果是普通列，确定全部是过滤条件。消除掉有效主键引导部分，然后得出范围
        return new PrefixQuery(createRowKeyRange(codec,
                consecutivePKColumns,
                isPointLookUp),
                QueryFilterInfo
                        .create(columnSlots,
                                numConsecutivePKColumns)
        );
    }

    /**
     * 处理主键为key query的情况
     * - pk1=123&pk2=456
     *
     * @param codec
     * @param consecutivePKColumns
     * @return
     */
    private static List<Interval> createRowKeyRange(Codec codec, //
                                                    List<ColumnSlot> consecutivePKColumns, //
                                                    boolean isPointLookUp) {
        // The last consecutive PK column is what the codec looks at to decide whether to trim a
        // trailing byte; it stays null when the list is null or empty.
        LColumn lastPK = null;
        if (consecutivePKColumns != null && !consecutivePKColumns.isEmpty()) {
            lastPK = consecutivePKColumns.get(consecutivePKColumns.size() - 1).getColumn();
        }
        // For a point lookup the single values are joined into one row key, passed through the
        // codec, and returned as a single-value interval.
        if (isPointLookUp) {
            byte[] pointLookupRowkey = createPointLookUpRowKey(consecutivePKColumns);
            byte[] actualRowkey = codec.processSingleRowkey(consecutivePKColumns, pointLookupRowkey);
            return Collections.singletonList(Interval.create(actualRowkey));
        } else if (consecutivePKColumns.isEmpty()) {
            // 如果一个主键都没有查到，则全范围
            return Collections.singletonList(Interval.EVERYTHING_RANGE);
        }

        // 1、计算最小key
        int numConsecutivePKColumns = consecutivePKColumns.size();
        // The lower bound joins the lower value of each consecutive slot; these slots are
        // equality-bound, so lower equals the value.
        byte[][] values = new byte[numConsecutivePKColumns][];
        for (int i = 0; i < numConsecutivePKColumns; i++) {
            values[i] = consecutivePKColumns.get(i).getInterval().getLower();
        }
        byte[] lower = concatRowKey(values);
        lower = codec.processLowerInclusive(lastPK, lower);
        // 2、计算最大key
        int lastConsecutivePKColumnIndex = numConsecutivePKColumns - 1;
        byte[] lastValue = consecutivePKColumns.get(lastConsecutivePKColumnIndex).getInterval().getLower();
        values[lastConsecutivePKColumnIndex] = lastValue;
        // The upper bound is the exclusive key just past the prefix. Example with fixed-length
        // values [01] and [05]: lower is [01 05] and upper is [01 06]. The upper bound does not go
        // through the codec.
        byte[] upper = createNextRowKey(values, consecutivePKColumns);

        return Collections.singletonList(Interval.create(lower, upper));
    }

    private static byte[] createPointLookUpRowKey(List<ColumnSlot> consecutivePKColumns) {
        byte[][] values = new byte[consecutivePKColumns.size()][];
        int keyLength = 0;
        for (int i = 0; i < consecutivePKColumns.size(); i++) {
            values[i] = consecutivePKColumns.get(i).getInterval().getLower();
            keyLength += values[i].length;
        }
        return concatRowKey(values, keyLength);
    }

    /**
     * Walks from the last column back to the first and advances the first value that can be
     * advanced, dropping every column after it. Example: fixed-length values [01] and [FF]: [FF]
     * cannot grow, so [01] becomes [02] and the result is [02]. When no value can be advanced the
     * range is open above and Interval.UNBOUND is returned.
     */
    private static byte[] createNextRowKey(byte[][] values,
                                           List<ColumnSlot> consecutivePKColumns) {
        for (int i = consecutivePKColumns.size() - 1; i >= 0; i--) {
            LColumn column = consecutivePKColumns.get(i).getColumn();

            byte[] next = getNextValue(column, values[i]);
            if (next != null) {
                return concatRowKey(values, 0, i - 1, next);
            }
        }
        return Interval.UNBOUND;
    }

    /**
     * A value equal to Interval.UNBOUND cannot be advanced and returns null. VARBINARY values get
     * a 0x00 appended in a one-byte-longer copy; other types are incremented in a same-size copy
     * and give null when every byte is 0xff. A zero-length VARBINARY value also returns null.
     */
    private static byte[] getNextValue(LColumn column, byte[] value) {
        // 1.1、处理最大值的情况
        if (Bytes.compareTo(value, Interval.UNBOUND) == 0) {
            return null;
        }
        boolean isVarBinary = DataType.VARBINARY.equals(column.getDataType().getClientType());
        int length = isVarBinary ? value.length + 1 : value.length;
        byte[] next = new byte[length];
        System.arraycopy(value, 0, next, 0, value.length);
        if (isVarBinary) {
            return nextVarBinaryKey(next, 0, value.length) ? next : null;
        } else {
            return nextKey(next, 0, length) ? next : null;
        }
    }

    /**
     * Joins values[fromIndex..toIndex] and then lastValue. When toIndex is below fromIndex, as
     * createNextRowKey passes for the first column, only lastValue is copied.
     */
    private static byte[] concatRowKey(byte[][] values, int fromIndex, int toIndex,
                                       byte[] lastValue) {
        int offset = 0;
        int totalLength = 0;
        for (int i = fromIndex; i <= toIndex; i++) {
            totalLength += values[i].length;
        }
        totalLength += lastValue.length;
        byte[] ret = new byte[totalLength];
        for (int i = fromIndex; i <= toIndex; i++) {
            System.arraycopy(values[i], 0, ret, offset, values[i].length);
            offset += values[i].length;
        }
        System.arraycopy(lastValue, 0, ret, offset, lastValue.length);
        return ret;
    }

    /**
     * 处理成前缀查询的情景
     * 确定上届和下届
     * - pk1=123&pk2=456&pk3>=720
     * - pk1=123&pk2=456&pk3 in(720, 810)
     * - pk1=123&pk2=456&pk3!=100
     * 还有一种情况是
     * - pk1=x&pk2=x&pk3!=100&pk4>1
     *
     * @param codec
     * @param consecutivePKColumns
     * @param lastColumnSlot
     * @return
     */
    private static List<Interval> createRowKeyRange(Codec codec, //
                                                    List<ColumnSlot> consecutivePKColumns, //
                                                    ColumnSlot lastColumnSlot) {
        // values has one extra entry at the end for the range column; the helpers below keep
        // overwriting that entry before each concatenation, so the order of the steps matters.
        int numConsecutivePKColumns = consecutivePKColumns.size();
        byte[][] values = new byte[numConsecutivePKColumns + 1][];
        for (int i = 0; i < numConsecutivePKColumns; i++) {
            values[i] = consecutivePKColumns.get(i).getInterval().getLower();
        }
        LColumn column = lastColumnSlot.getColumn();
        Interval interval = lastColumnSlot.getInterval();
        // Exclusion points are values removed from the range, such as a not-equal value or IN
        // gaps; each one splits the range into two intervals.
        SortedSet<ColumnSlot.Point> points = lastColumnSlot.getExclusions();

        // The capacity allows one interval per exclusion plus the final one.
        List<Interval> intervals = new ArrayList<Interval>(1 + (points == null ? 0 : points.size()));

        byte[] lower = createRowKeyForLower(codec, values, consecutivePKColumns, column, interval);

        // 如果当前下界不是-∞，但是当前下界是无穷大，说明该排序要的是fixed_length类型表示-∞。由于没有-∞可以用，就直接返回
        // is NULL和is not NULL，这种查询应该被视作无效查询。
        if (!interval.isLowerUnbound() && Bytes.compareTo(lower, Interval.UNBOUND) == 0) {
            return intervals;
        }

        if (points != null) {
            // Points are taken in the set's sorted order. Each one closes the current interval
            // just before the point (exclusive, through the codec) and opens the next one just
            // after it. Example: pk3 != 100 gives [prefix+lower, prefix+100) and
            // [prefix+successor(100), upper).
            for (ColumnSlot.Point point : points) {
                values[numConsecutivePKColumns] = point.getValue();
                byte[] upper = concatRowKey(values);
                upper = codec.processUpperExclusive(column, upper);

                addToIntervals(intervals, lower, upper);

                lower = createNextRowKey(values, consecutivePKColumns, column, point.getValue());
                // Nothing can follow the point within the key space, so the intervals collected so
                // far are final.
                if (Bytes.compareTo(lower, Interval.UNBOUND) == 0) {
                    return intervals;
                }
            }
        }

        // The upper bound of the last interval comes from the slot's own upper bound after all
        // exclusions have been used.
        byte[] upper = createRowKeyForUpper(codec, values, consecutivePKColumns, column, interval);

        addToIntervals(intervals, lower, upper);
        return intervals;
    }

    private static byte[] createRowKeyForLower(Codec codec, //
                                               byte[][] values, //
                                               List<ColumnSlot> consecutivePKColumns, //
                                               LColumn lastColumn, //
                                               Interval lastInterval) {
        // An inclusive lower bound is written into the last entry, joined and passed through the
        // codec.
        int lastIndex = values.length - 1;
        // 1、处理边界是包含的情况
        if (lastInterval.isLowerInclusive()) {
            values[lastIndex] = lastInterval.getLower();
            byte[] lower = concatRowKey(values);
            return codec.processLowerInclusive(lastColumn, lower);
        }
        // 2、处理边界是不包含且无界情况
        if (lastInterval.isLowerUnbound()) {
            // 2.1、如果是ASC且存储NULL，那么应该补上前缀
            if (SchemaUtils.storePkNulls(lastColumn) && lastColumn.getSortOrder() == SortOrder.ASC) {
                values[lastIndex] = SchemaUtils.VALUE_PREFIX_BYTES;
            }
            // 2.2、其他情况，使用原始的下届
            else {
                values[lastIndex] = lastInterval.getLower();
            }
            return concatRowKey(values);
        }
        // 3、处理边界是不包含且有界情况
        return createNextRowKey(values, consecutivePKColumns, lastColumn, lastInterval.getLower());
    }

    private static byte[] createNextRowKey(byte[][] values, //
                                           List<ColumnSlot> consecutivePKColumns, //
                                           LColumn lastColumn, //
                                           byte[] lastValue) {
        // Writes the successor of lastValue into the last entry. If lastValue has no successor,
        // for example it is UNBOUND or all 0xff, the other overload advances an earlier prefix
        // column instead; that overload walks only the consecutive PK columns, not the extra range
        // entry. With an empty prefix the result is UNBOUND.
        int lastIndex = values.length - 1;
        byte[] next = getNextValue(lastColumn, lastValue);
        if (next != null) {
            values[lastIndex] = next;
            return concatRowKey(values);
        }
        // 3.3、如果到了最大值，再减一位
        return createNextRowKey(values, consecutivePKColumns);
    }

    private static byte[] createRowKeyForUpper(Codec codec, //
                                               byte[][] values, //
                                               List<ColumnSlot> consecutivePKColumns, //
                                               LColumn lastColumn, //
                                               Interval lastInterval) {
        // Produces an exclusive stop key. An inclusive or unbounded upper bound is advanced past
        // the value; an unbounded one falls back to advancing the prefix, because UNBOUND has no
        // successor, so the range ends after every row sharing the prefix.
        int lastIndex = values.length - 1;
        // 1、处理边界是包含和无界情况
        if (lastInterval.isUpperInclusive() || lastInterval.isUpperUnbound()) {
            // 1.1、如果是DESC且存储NULL，那么应该补上前缀
            if (lastInterval.isUpperUnbound() && //
                    SchemaUtils.storePkNulls(lastColumn) && //
                    lastColumn.getSortOrder() == SortOrder.DESC) {
                values[lastIndex] = SchemaUtils.VALUE_PREFIX_BYTES;
                return concatRowKey(values);
            } else {
                return createNextRowKey(values, consecutivePKColumns, lastColumn, lastInterval.getUpper());
            }
        }
        // 2、处理边界是不包含情况
        values[lastIndex] = lastInterval.getUpper();
        byte[] upper = concatRowKey(values);
        return codec.processUpperExclusive(lastColumn, upper);
    }

    /**
     * Intervals equal to EMPTY_RANGE are dropped so callers get no empty scans.
     */
    private static void addToIntervals(List<Interval> intervals, byte[] lower, byte[] upper) {
        Interval newInterval = Interval.create(lower, upper);
        if (!newInterval.equals(Interval.EMPTY_RANGE)) {
            intervals.add(newInterval);
        }
    }

    /**
     * 主要就是两种。有id的，按照id的值排列，没有id的，按照fullname的二进制排列。
     *
     * @param column
     * @param otherColumn
     * @return
     */
    public static int compareColumnPosition(LColumn column, LColumn otherColumn) {
        // Columns with a non-negative position come first, in position order. Columns with a
        // negative position come after them, ordered by full-name bytes. Example: positions 2 and
        // -1 compare as -1, so the positioned column comes first.
        int position = column.getPosition();
        int otherPosition = otherColumn.getPosition();
        if (position >= 0 && otherPosition >= 0) {
            return position == otherPosition ? 0 : position > otherPosition ? 1 : -1;
        } else if (position >= 0) {
            return -1;
        } else if (otherPosition >= 0) {
            return 1;
        }
        byte[] columnFullName = column.getFullName();
        byte[] otherColumnFullName = otherColumn.getFullName();
        return Bytes.compareTo(columnFullName, otherColumnFullName);
    }

    public static DisjunctiveNormalForm rewriteDNF(TableMeta table,
                                                   DisjunctiveNormalForm dnf) throws IllegalDataException {
        // For each clause, every slot is moved onto the table's column resolved through
        // IndexUtils.getIndexColumnKey, its bytes are re-encoded where needed, and the slots are
        // sorted by compareColumnPosition. That puts positioned columns first in key order, which
        // generatePrefixQuery depends on when it reads slots by index.
        List<ConjunctiveClause> clauses = dnf.getConjunctiveClauses();
        List<ConjunctiveClause> newClauses = new ArrayList<ConjunctiveClause>(clauses.size());
        for (ConjunctiveClause clause : clauses) {
            List<ColumnSlot> columnSlots = clause.getColumnSlots();
            List<ColumnSlot> transformedColumnSlots = new ArrayList<ColumnSlot>(columnSlots.size());
            for (ColumnSlot columnSlot : columnSlots) {
                ColumnKey columnKey = IndexUtils.getIndexColumnKey(columnSlot.getColumn().getColumnKey(), table);

                LColumn lColumn;
                try {
                    lColumn = table.resolveColumn(columnKey);
                } catch (ColumnNotFoundException e) {
                    // A column the table cannot resolve is deep-copied with position -1, which
                    // sorts it after every positioned column.
                    lColumn = columnSlot.getColumn().deepCopy(-1, false);
                }

                transformedColumnSlots.add(
                        transformColumnSlot(columnSlot, // ColumnSlot要转换
                                lColumn // 转换成LColumn
                        )
                );
            }
            Collections.sort(transformedColumnSlots, new Comparator<ColumnSlot>() {
                @Override
                public int compare(ColumnSlot slot, ColumnSlot otherSlot) {
                    return compareColumnPosition(slot.getColumn(), otherSlot.getColumn());
                }
            });
            newClauses.add(new ConjunctiveClause(transformedColumnSlots));
        }
        return new DisjunctiveNormalForm(newClauses);
    }

    private static ColumnSlot transformColumnSlot(ColumnSlot columnSlot, LColumn newLColumn) throws
    IllegalDataException {
        // Rebuilds a slot for newLColumn and re-encodes its bytes only when needTransformValue
        // reports a difference. A slot that doesNotExist is returned unchanged.
        if (columnSlot.doesNotExist()) {
            // 如果原始ColumnSlot就不存在，则返回原始ColumnSlot
            return columnSlot;
        }

        LColumn oldLColumn = columnSlot.getColumn();
        Interval oldInterval = columnSlot.getInterval();
        Interval interval = null;
        SortedSet<ColumnSlot.Point> oldExclusions = columnSlot.getExclusions();
        SortedSet<ColumnSlot.Point> exclusions = null;

        boolean sortOrderChanged = !newLColumn.getSortOrder().equals(oldLColumn.getSortOrder());

        // 1、如果需要转换数据
        if (needTransformValue(oldLColumn, newLColumn)) {
            // Unbounded bounds are kept as the old markers; bounded values are decoded with the
            // old column and encoded with the new one.
            if (oldInterval != null) {
                // 1.1 转换Interval
                byte[] lower =
                        oldInterval.isLowerUnbound() ? //
                                oldInterval.getLower() : // -∞类型匹配
                                transformValue(oldInterval.getLower(), oldLColumn, newLColumn); // 其他类型

                byte[] upper =
                        oldInterval.isUpperUnbound() ? //
                                oldInterval.getUpper() : // -∞类型匹配
                                transformValue(oldInterval.getUpper(), oldLColumn, newLColumn); // 其他类型

                // When the sort order flips, the byte order flips too, so the bounds swap along
                // with their inclusive flags. Example: old [5, 10) becomes lower t(10) exclusive
                // and upper t(5) inclusive.
                if (sortOrderChanged) {
                    interval = Interval.create(
                            upper, oldInterval.isUpperInclusive(),//
                            lower, oldInterval.isLowerInclusive());
                } else {
                    interval = Interval.create(
                            lower, oldInterval.isLowerInclusive(), //
                            upper, oldInterval.isUpperInclusive());
                }
                // 1.2 转换exclusions
                if (oldExclusions != null) {
                    // Exclusions are re-encoded one by one into a new TreeSet, so they are
                    // re-sorted under the new encoding.
                    exclusions = new TreeSet<ColumnSlot.Point>();
                    for (ColumnSlot.Point point : oldExclusions) {
                        exclusions.add(new ColumnSlot.Point(transformValue(point.getValue(), oldLColumn, newLColumn)));
                    }
                }
            } else {
                // A slot without an interval becomes a single-value interval holding the new
                // column's encoding of null; its exclusions stay null.
                byte[] nullValueBytes = LDataType.toBytes(newLColumn, null,
                        TYPE_FACTORY.getTypeInstance(newLColumn.getDataType().getClientType()));
                interval = Interval.create(nullValueBytes);
            }
        } else { // 2、如果不需要转换数据
            interval = oldInterval;
            exclusions = oldExclusions;
        }

        // Similarities are carried over unchanged.
        return ColumnSlot.create(newLColumn, interval, exclusions, columnSlot.getSimilarities());
    }

    /**
     * 判断newLColumn和oldLColumn是否有差别：
     * - 数据类型不同
     * - 变为主键
     * - SortOrder不同
     * - 存储NULL的方式不同
     *
     * @param oldLColumn
     * @param newLColumn
     * @return
     */
    public static boolean needTransformValue(LColumn oldLColumn, LColumn newLColumn) {
        // Any one of the four differences forces a re-encode. Becoming a primary key counts, but a
        // column that stops being a primary key does not trigger it on its own.
        boolean changeDataType = !newLColumn.getDataType().equals(oldLColumn.getDataType());
        boolean changeStorePkNulls = SchemaUtils.storePkNulls(oldLColumn) != SchemaUtils.storePkNulls(newLColumn);
        boolean changeToPrimaryKey = newLColumn.isPrimaryKey() && !oldLColumn.isPrimaryKey();
        boolean sortOrderChanged = !newLColumn.getSortOrder().equals(oldLColumn.getSortOrder());
        return changeDataType
                || changeToPrimaryKey
                || sortOrderChanged
                || changeStorePkNulls;
    }

    /**
     * value存储格式的转换
     *
     * @param value
     * @param oldLColumn
     * @param newLColumn
     * @return
     * @throws IllegalDataException
     */
    private static byte[] transformValue(byte[] value, LColumn oldLColumn, //
                                         LColumn newLColumn) throws IllegalDataException {
        // Round-trips through the object form: decode with the old column's layout, then encode
        // with the new column and its client type.
        Object object = LDataType.toObject(oldLColumn, value);
        DataType type = newLColumn.getDataType().getClientType();
        return LDataType.toBytes(newLColumn, object, LDataTypeFactory.INSTANCE.getTypeInstance(type));
    }

    public static Condition convertToExpression(DisjunctiveNormalForm dnf) throws IllegalDataException,
    IllegalRequestException {
        // Each clause with slots becomes an AND of its slot expressions, joined under one OR. When
        // exactly one clause contributes, that single condition is returned unwrapped. At least
        // one clause must have non-null slots for get(0) to succeed.
        ConditionList orExpression = ConditionFactory.or();
        List<ConjunctiveClause> clauses = dnf.getConjunctiveClauses();
        for (ConjunctiveClause clause : clauses) {
            List<ColumnSlot> columnSlots = clause.getColumnSlots();
            if (columnSlots != null) {
                orExpression.add(convertToAndExpression(columnSlots));
            }
        }
        return orExpression.getConditions().size() > 1 ? orExpression : orExpression.getConditions().get(0);
    }

    public static Condition convertToAndExpression(List<ColumnSlot> columnSlots) throws IllegalRequestException,
    IllegalDataException {
        // A single slot is returned as its own expression without an AND wrapper; an empty list
        // gives an empty AND list.
        if (columnSlots.size() == 1) {
            return columnSlots.get(0).toExpression();
        }
        ConditionList andExpression = ConditionFactory.and();
        for (ColumnSlot columnSlot : columnSlots) {
            andExpression.add(columnSlot.toExpression());
        }
        return andExpression;
    }

    public static DisjunctiveNormalForm convertToDNF(List<QueryFilterInfo> filters) {
        // Null or empty input gives an empty DNF, and filters without slots are skipped rather
        // than becoming empty clauses.
        if (filters == null || filters.isEmpty()) {
            return new DisjunctiveNormalForm();
        } else {
            List<ConjunctiveClause> conjunctiveClauses = new ArrayList<ConjunctiveClause>(filters.size());
            for (QueryFilterInfo filter : filters) {
                List<ColumnSlot> columnSlots = filter.getColumnSlots();
                if (columnSlots != null && !columnSlots.isEmpty()) {
                    conjunctiveClauses.add(new ConjunctiveClause(columnSlots));
                }
            }
            return new DisjunctiveNormalForm(conjunctiveClauses);
        }
    }

    /**
     * 哈希主键不支持对第一个主键做非等值的扫描查询
     *
     * @param table
     * @param column
     * @param node
     * @throws LindormException
     */
    public static void throwIfHashScan(TableMeta table, LColumn column, ComparisonExpression node) throws
    LindormException {
        // Only the table's first PK, and only when it is hashed, is checked. Any operator other
        // than EQUAL is rejected, IS and IS_NOT included; other columns pass.
        if (column.isHashed() && column.equals(table.getFirstPK())) {
            if (node.getOp() != ConditionFactory.CompareOp.EQUAL) {
                throw new LindormException("Do not support scan for hashed table, hashed primary key:" + column);
            }
        }
    }

    public static QuerySortType getQuerySortType(TableMeta table,
                                                 List<OrderedColumnKey> orderByColumns) throws LindormException {
        // The ORDER BY list can follow the stored key order only if each column is a PK, the
        // positions are consecutive, and every column has the same relation to its stored order.
        // Example with PK a ASC, b DESC: ORDER BY a DESC, b ASC gives REVERSE, while ORDER BY a
        // ASC, b ASC gives EXTRA. An empty list returns null.
        Integer lastPosition = null;
        QuerySortType sortType = null;
        for (OrderedColumnKey orderByColumn : orderByColumns) {
            ColumnKey columnKey;
            LColumn lColumn;
            try {
                // Index tables map the ORDER BY column to the index's column key before resolving
                // it.
                columnKey = !table.isIndex() ? //
                        new ColumnKey(orderByColumn.getFamily(), orderByColumn.getQualifier()) : //
                        IndexUtils.getIndexColumnKey(orderByColumn.getColumnKey(), table);
                lColumn = table.resolveColumn(columnKey);
            } catch (ColumnNotFoundException e) {
                // Order By中存在表中没有的列时，需要二次排序
                sortType = QuerySortType.EXTRA;
                break;
            }

            // The first column may sit at any PK position; lastPosition only checks that later
            // columns follow it.
            if (!lColumn.isPrimaryKey() //
                    || (lastPosition != null && lastPosition + 1 != lColumn.getPosition())) {
                return QuerySortType.EXTRA;
            }
            lastPosition = lColumn.getPosition();
            boolean sortOrderMatched = lColumn.getSortOrder().equals(orderByColumn.getSortOrder());
            // The first column fixes FORWARD or REVERSE; any later column that disagrees makes the
            // whole result EXTRA.
            if (sortType != null) {
                if (!sortType.equals(sortOrderMatched ? QuerySortType.FORWARD : QuerySortType.REVERSE)) {
                    return QuerySortType.EXTRA;
                }
            } else {
                sortType = sortOrderMatched ? QuerySortType.FORWARD : QuerySortType.REVERSE;
            }
        }
        return sortType;
    }

    /**
     * 获取末尾增加00字节后产生的新值，满足原值与新值之间没有其他值
     *
     * @param value
     * @return
     */
    public static byte[] getNextValueByPaddingZeroByte(byte[] value) {
        // Returns a new array one byte longer with 0x00 appended; the input is not modified.
        byte[] nextValue = new byte[value.length + 1];
        System.arraycopy(value, 0, nextValue, 0, value.length);
        nextValue[nextValue.length - 1] = 0x00;
        return nextValue;
    }

    public static void separateFilters(List<QueryFilterInfo> filtersForIndexTable, //
                                       List<QueryFilterInfo> filtersForDataTable, //
                                       TableMeta indexTable, //
                                       TableMeta dataTable, //
                                       List<QueryFilterInfo> filters) throws LindormException {
        // Index-side filters go into a HashSet, so filters equal under QueryFilterInfo's equality
        // are added only once, and their order in filtersForIndexTable is not defined.
        Set<QueryFilterInfo> filterInfoSet = new HashSet<QueryFilterInfo>();
        for (QueryFilterInfo filter : filters) {
            // 由于不同过滤器之间有OR关系，因此，如果一个过滤器部分位于索引，部分位于数据表。
            // 则对于索引表，则会过滤掉数据表中所有相关数据。
            // 因此如果过滤器涉及多张表，则必须将数据表过滤器设置为null
            List<ColumnSlot> columnSlots = filter.getColumnSlots();
            List<ColumnSlot> columnSlotsForIndexTable = new ArrayList<ColumnSlot>(columnSlots.size());
            // The data-table slot list exists only when there is a single filter; with several
            // OR'ed filters the whole filter is mapped to the data table instead.
            List<ColumnSlot> columnSlotsForDataTable = filters.size() == 1 ? //
            new ArrayList<ColumnSlot>(columnSlots.size()) : //
            null;
            for (ColumnSlot columnSlot : columnSlots) {
                ColumnKey columnKey = IndexUtils.getIndexColumnKey(columnSlot.getColumn().getColumnKey(), indexTable);
                // A slot goes to the index side when the index table can resolve its column;
                // otherwise it goes to the data side, when that list exists.
                try {
                    indexTable.resolveColumn(columnKey);
                    columnSlotsForIndexTable.add(columnSlot);
                } catch (ColumnNotFoundException e) {
                    if (columnSlotsForDataTable != null) {
                        columnSlotsForDataTable.add(columnSlot);
                    }
                }
            }

            if (!columnSlotsForIndexTable.isEmpty()) {
                filterInfoSet.add(QueryFilterInfo.create(columnSlotsForIndexTable));
            }

            // With one filter, the data table gets only the slots the index cannot resolve. With
            // several, each filter is copied in full onto data-table columns.
            if (filters.size() == 1) {
                filtersForDataTable.add(QueryFilterInfo.create(columnSlotsForDataTable));
            } else {
                filtersForDataTable.add(transformFilter(dataTable, filter));
            }
        }
        filtersForIndexTable.addAll(filterInfoSet);
    }

    /**
     * 将索引上的过滤器条件转换为基表上的条件。
     * - 主键需要转换
     * - 非主键则直接原样拷贝并返回
     *
     * @param dataTable
     * @param filter
     * @return
     * @throws IllegalDataException
     */
    private static QueryFilterInfo transformFilter(TableMeta dataTable,
                                                   QueryFilterInfo filter) throws IllegalDataException {
        // columnSlots里面存储的LColumn是对应的索引表的LColumn
        List<ColumnSlot> columnSlotsForDataTable = new ArrayList<ColumnSlot>(filter.getColumnSlots().size());
        // Only PK slots are re-resolved on the data table, through their data column key, and
        // re-encoded by transformColumnSlot; non-PK slots are reused as they are.
        List<ColumnSlot> columnSlots = filter.getColumnSlots();
        for (ColumnSlot columnSlot : columnSlots) {
            if (columnSlot.getColumn().isPrimaryKey()) {
                // 在数据表上解析对应的列，不抛出ColumnNotFoundException
                LColumn newColumn = dataTable.resolveColumnNoThrow(columnSlot.getColumn().getDataColumnKey());
                columnSlotsForDataTable.add(transformColumnSlot(columnSlot, newColumn));
            } else {
                columnSlotsForDataTable.add(columnSlot);
            }
        }
        return QueryFilterInfo.create(columnSlotsForDataTable);
    }

    public static QueryType getQueryType(List<IntervalQuery> intervalQueries) {
        if (intervalQueries == null || intervalQueries.isEmpty()) {
            return QueryType.INVALID;
        }

        // 是否是全部的点查找
        boolean isPointLookUp = true;
        // Every interval is checked; a single range that is not a single value makes the result
        // SCAN.
        for (IntervalQuery intervalQuery : intervalQueries) {
            Interval interval = intervalQuery.getInterval();
            if (!interval.isSingleValue()) {
                isPointLookUp = false;
            }
        }

        if (isPointLookUp) {
            return QueryType.POINT_LOOK_UP;
        } else {
            return QueryType.SCAN;
        }
    }

    public static Codec getTableCodec(DataCodec codecConfig) {
        // PHOENIX selects the Phoenix codec and every other value the default one; a null config
        // fails in the switch.
        switch (codecConfig) {
            case PHOENIX:
                return PHOENIX_CODEC;
            default:
                return DEFAULT_CODEC;
        }
    }

    /**
     * Shared codec instances; neither implementation has fields, so one instance of each is
     * reused.
     */
    public static final Codec DEFAULT_CODEC = new DefaultCodec();
    public static final Codec PHOENIX_CODEC = new PhoenixCodec();

    public static interface Codec {
        /**
         * Process the lower interval bound for the given primary keys values.
         *
         * @param lastConsecutivePK the last pk column involved in the query, may be null
         * @param originalRowkey must be row key. instead of varbinary or other types.
         * @return the new lower bound which has been processed for the table codec,
         * right inclusive. If codec does not care, just return original rowkey
         */
        byte[] processLowerInclusive(LColumn lastConsecutivePK, byte[] originalRowkey);

        /**
         * Process the upper interval bound for the given primary keys values.
         *
         * @param lastConsecutivePK the last pk column involved in the query, may be null
         * @param originalRowkey must be row key. instead of varbinary or other types.
         * @return the new upper bound which has been processed for the table codec,
         * right exclusive. If codec does not care, just return original rowkey
         */
        byte[] processUpperExclusive(LColumn lastConsecutivePK, byte[] originalRowkey);

        /**
         * Process the single row key for the given primary keys values.
         *
         * @param consecutivePKValues: the pks with values of the table
         * @param originalRowkey       original rowkey
         * @return a row key which has been processed for the table codec.
         * If codec does not care, just return originalRowkey
         */
        byte[] processSingleRowkey(List<ColumnSlot> consecutivePKValues, byte[] originalRowkey);

        /**
         * Same job as the ColumnSlot variant, with values given as an array parallel to
         * pksWithValues.
         */
        byte[] processSingleRowkey(List<LColumn> pksWithValues, byte[][] values, byte[] originalRowkey);

        /**
         * Same as above, with each value held as an ImmutableBytesPtr slice.
         */
        byte[] processSingleRowkey(List<LColumn> pksWithValues, ImmutableBytesPtr[] values, byte[] originalRowkey);
    }

    /**
     * Identity codec: every method returns the row key it was given.
     */
    private static class DefaultCodec implements Codec {

        @Override
        public byte[] processLowerInclusive(LColumn lastConsecutivePK, byte[] originalRowkey) {
            return originalRowkey;
        }

        @Override
        public byte[] processUpperExclusive(LColumn lastConsecutivePK, byte[] originalRowkey) {
            return originalRowkey;
        }

        @Override
        public byte[] processSingleRowkey(List<ColumnSlot> consecutivePKValues, byte[] originalRowkey) {
            return originalRowkey;
        }

        @Override
        public byte[] processSingleRowkey(List<LColumn> pksWithValues, byte[][] values, byte[] originalRowkey) {
            return originalRowkey;
        }

        @Override
        public byte[] processSingleRowkey(List<LColumn> pksWithValues, ImmutableBytesPtr[] values,
                byte[] originalRowkey) {
            return originalRowkey;
        }
    }

    /**
     * Trims the final byte after the last PK when that column's type has a separator byte, both
     * for range bounds and for single row keys.
     */
    private static class PhoenixCodec implements Codec {

        @Override
        public byte[] processLowerInclusive(LColumn lastConsecutivePK, byte[] originalRowkey) {
            return removeLastSeparatorIfNecessaryForPhx(lastConsecutivePK, originalRowkey);
        }

        @Override
        public byte[] processUpperExclusive(LColumn lastConsecutivePK, byte[] originalRowkey) {
            return removeLastSeparatorIfNecessaryForPhx(lastConsecutivePK, originalRowkey);
        }

        @Override
        public byte[] processSingleRowkey(List<ColumnSlot> consecutivePKValues, byte[] originalRowkey) {
            // Collects each slot's lower value and column so the shared routine can work on plain
            // lists.
            byte[][] values = new byte[consecutivePKValues.size()][];
            for (int i = 0; i < consecutivePKValues.size(); i++) {
                values[i] = consecutivePKValues.get(i).getInterval().getLower();
            }
            PKValueList pkValues = new ByteArrayListImpl(values);
            List<LColumn> pkColumns = new ArrayList<LColumn>(consecutivePKValues.size());
            for (ColumnSlot cs : consecutivePKValues) {
                pkColumns.add(cs.getColumn());
            }

            return doProcessSingleRowkey(pkColumns, pkValues, originalRowkey);
        }

        @Override
        public byte[] processSingleRowkey(List<LColumn> pksWithValues, byte[][] values, byte[] originalRowkey) {
            PKValueList pkValues = new ByteArrayListImpl(values);

            return doProcessSingleRowkey(pksWithValues, pkValues, originalRowkey);
        }

        @Override
        public byte[] processSingleRowkey(List<LColumn> pksWithValues, ImmutableBytesPtr[] values,
                byte[] originalRowkey) {
            PKValueList pkValues = new PtrByteArrayListImpl(values);

            return doProcessSingleRowkey(pksWithValues, pkValues, originalRowkey);
        }

        /**
         * Scans backward for the last PK with a non-null, non-empty value, then rebuilds the key
         * from the values up to it. Trailing empty PKs are dropped, and the final byte of that
         * last value is removed when its type has a separator byte. The returned key comes from
         * the values, not from originalRowkey.
         */
        private byte[] doProcessSingleRowkey(List<LColumn> pkColumns, PKValueList values, byte[] originalRowkey) {
            int lastNonNullPKIndex = -1;
            boolean removeSeparator = true;
            for (int i = pkColumns.size() - 1; i >= 0; i--) {
                LColumn columnMeta = pkColumns.get(i);
                if (!values.isNullOrEmpty(i, columnMeta)) {
                    lastNonNullPKIndex = i;

                    LColumn c = pkColumns.get(lastNonNullPKIndex);
                    removeSeparator = SchemaUtils.hasSeparatorByte(c.getDataType());
                    break;
                }
            }
            // Every PK value is null or empty, so no key can be formed.
            if (lastNonNullPKIndex < 0) {
                throw new RuntimeException(
                        "All PK columns are null or empty," + " there must be at least one non-null PK value.");
            } else if (lastNonNullPKIndex >= pkColumns.size() && !removeSeparator) {
                return originalRowkey;
            }

            byte[][] nonNullValues = new byte[lastNonNullPKIndex + 1][];
            for (int i = 0; i <= lastNonNullPKIndex; i++) {
                byte[] pkValue = values.get(i);

                if (i == lastNonNullPKIndex) {
                    // Only the last kept value is copied and shortened; earlier values are reused
                    // as returned by values.get.
                    int copiedLength = removeSeparator ? pkValue.length - 1 : pkValue.length;
                    pkValue = Arrays.copyOf(pkValue, copiedLength);
                }

                nonNullValues[i] = pkValue;
            }

            byte[] newRowkey = concatRowKey(nonNullValues);

            return newRowkey;
        }
    }

    /**
     * Null or zero-length values count as empty; for types with a separator byte, a one-byte value
     * also counts as empty.
     */
    private static boolean isNullOrEmptyValue(byte[] value, int offset, int length, LColumn meta) {
        // The offset is not used. The check looks at the given length of the slice.
        if (value == null || length == 0) {
            return true;
        } else if (SchemaUtils.hasSeparatorByte(meta.getDataType()) && length == 1) {
            return true;
        }
        return false;
    }

    /**
     * With no last PK the key is unchanged; otherwise one trailing byte is cut when the column's
     * type has a separator byte. The key must then be non-empty, because copyOf with a negative
     * length throws.
     */
    private static byte[] removeLastSeparatorIfNecessaryForPhx(LColumn lastPK, byte[] originalRowkey) {
        if (lastPK == null) {
            return originalRowkey;
        }
        if (SchemaUtils.hasSeparatorByte(lastPK.getDataType())) {
            return Arrays.copyOf(originalRowkey, originalRowkey.length - 1);
        }
        return originalRowkey;
    }

    /**
     * Lets doProcessSingleRowkey read PK values held either as byte arrays or as ImmutableBytesPtr
     * slices.
     */
    private static interface PKValueList {
        boolean isNullOrEmpty(int index, LColumn meta);

        byte[] get(int index);
    }

    private static class ByteArrayListImpl implements PKValueList {
        /**
         * Holds the caller's array without copying it; get returns the stored element itself.
         */
        byte[][] values;

        ByteArrayListImpl(byte[][] values) {
            this.values = values;
        }

        @Override
        public boolean isNullOrEmpty(int index, LColumn meta) {
            byte[] v = this.values[index];
            return isNullOrEmptyValue(v, 0, v == null ? 0 : v.length, meta);
        }

        @Override
        public byte[] get(int index) {
            return this.values[index];
        }
    }

    private static class PtrByteArrayListImpl implements PKValueList {
        /**
         * Holds the caller's pointer array; isNullOrEmpty checks each pointer's slice length, and
         * a null pointer element fails when accessed.
         */
        ImmutableBytesPtr[] values;

        PtrByteArrayListImpl(ImmutableBytesPtr[] values) {
            this.values = values;
        }

        @Override
        public boolean isNullOrEmpty(int index, LColumn meta) {
            ImmutableBytesPtr ptr = this.values[index];

            return isNullOrEmptyValue(ptr.get(), ptr.getOffset(), ptr.getLength(), meta);
        }

        @Override
        public byte[] get(int index) {
            return this.values[index].copyBytes();
        }
    }
}
