/*
 * Tests a column value against a pattern that can contain wildcards and an optional escape
 * character, acting as a row `Condition`. Subclasses supply `getName` for error messages and
 * `getExpectedResult`, which states whether a pattern match should count as true or false.
 * `getPrefix` turns the literal text before the first wildcard into a key `Interval`, so a scan
 * can be narrowed before rows are tested. `match` and `evaluate` compile the pattern into
 * `likePattern` on first use and reuse it until `resetCompiledStatus` is called. `evaluate` needs
 * `column` to be set, through the `LColumn` constructor, `setColumn` or `readFrom`, and `writeTo`
 * and `readFrom` must keep the same field order.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.compile.LikePattern;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 表达式实现（代表匹配样式）
 */
public abstract class SimilarityExpression extends Condition {

    /**
     * Identifies the column by family and qualifier; `hashCode` is built from this key, `pattern`
     * and `escapeCharacter`, never from `column`.
     */
    protected ColumnKey     columnKey;
    protected String        pattern;
    protected Character     escapeCharacter;
    protected LColumn       column;
    /**
     * Shared by `match` and `evaluate`: whichever compiles first decides which compiled form stays
     * cached until `resetCompiledStatus`, and `evaluate` passes a flag for a non-default sort
     * order while `match` passes none.
     */
    protected boolean       compiled;
    protected LikePattern   likePattern;
    /**
     * Cache for `hashCode()`; zero means not yet computed.
     */
    private int             hashCode;

    /**
     * Leaves every field unset so that `readFrom` can fill the object.
     */
    SimilarityExpression() {}

    protected SimilarityExpression(byte[] columnName, String pattern) {
        this(columnName, pattern, null);
    }

    protected SimilarityExpression(byte[] columnName, String pattern,
                                   Character escapeCharacter) {
        // Family name is null here, so the column key carries only the qualifier.
        this(null, columnName, pattern, escapeCharacter);
    }

    protected SimilarityExpression(byte[] familyName, byte[] columnName, String pattern) {
        this(familyName, columnName, pattern, null);
    }

    protected SimilarityExpression(byte[] familyName, byte[] columnName,
                                   String pattern, Character escapeCharacter) {
        this(new ColumnKey(familyName, columnName), pattern, escapeCharacter);
    }

    protected SimilarityExpression(ColumnKey columnKey, String pattern,
                                   Character escapeCharacter) {
        this.columnKey = columnKey;
        this.pattern = pattern;
        this.escapeCharacter = escapeCharacter;
    }

    protected SimilarityExpression(LColumn column, String pattern,
                                   Character escapeCharacter) {
        // Also keeps the column itself, so `evaluate` can run without a later `setColumn`.
        this.columnKey = column.getColumnKey();
        this.pattern = pattern;
        this.escapeCharacter = escapeCharacter;
        this.column = column;
    }

    /**
     * Checks if the pattern contains any unescaped wildcard characters.
     *
     * @return {@code true} if the pattern does contain any wildcards
     * @throws LindormException if the pattern ends with the escape character
     */
    public boolean containsWildcards() throws LindormException {
        // Scans left to right; an escape character consumes the character after it, so an escaped
        // wildcard is not counted. With escape `\`, the pattern `ab\` followed by a wildcard
        // returns false, and the same pattern without `\` returns true.
        int len = pattern.length();
        for (int i = 0; i < len; i++) {
            char c = pattern.charAt(i);
            if (escapeCharacter != null && escapeCharacter.equals(c)) {
                i++;
                if (i >= len) {
                    throw new LindormException(getName()
                                               + " pattern must not end with escape character");
                }
            } else if (LikePattern.isWildcard(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines (if possible) the minimum and maximum values that can be generated from this pattern.
     *
     * @param column from which to get the range
     * @return range of values
     * @throws LindormException if the pattern ends with the escape character
     */
    public Interval getPrefix(LColumn column) throws LindormException {
        // Builds the literal prefix by copying characters up to the first unescaped wildcard, and
        // unescapes escaped characters along the way.
        int len = pattern.length();
        int pos = 0;
        StringBuilder prefix = new StringBuilder();

        while (pos < len) {
            char c = pattern.charAt(pos);
            if (escapeCharacter != null && escapeCharacter.equals(c)) {
                pos++;
                if (pos >= len) {
                    throw new LindormException(getName()
                                               + " pattern must not end with escape character");
                }
                c = pattern.charAt(pos);
            } else if (LikePattern.isWildcard(c)) {
                break;
            }
            prefix.append(c);
            pos++;
        }
        String prefixStr = prefix.toString();
        DataType dt = column.getDataType().getClientType();
        // A STRING client type keeps the prefix as a String; every other type receives the
        // prefix's bytes.
        Object prefixValue = dt.equals(DataType.STRING) ? prefixStr : Bytes.toBytes(prefixStr);
        LDataType type = null;
        // No wildcard was found, so the whole pattern is a literal and the range is a single
        // value.
        if (pos >= len) {
            type = LDataTypeFactory.INSTANCE.getTypeInstance(dt);
            byte[] ptr = LDataType.toBytes(column, prefixValue, type);
            return Interval.create(ptr);
        }
        // A wildcard in the first position leaves no prefix to bound the scan, so the full range
        // is returned.
        if (pos == 0) {
            return Interval.EVERYTHING_RANGE;
        } else {
            type = LDataTypeFactory.INSTANCE.getTypeInstance(dt);
            byte[] startPtr = LDataType.toBytes(column, prefixValue, type, false);
            // The stop key is the first value past every key that starts with the prefix, in the
            // column's sort order; it is `UNBOUND` when no such value exists.
            byte[] stopPtr = getNextValue(startPtr, column.getSortOrder());
            // Primary-key values of separator-terminated types are stored with a trailing
            // separator, so it is appended to both bounds, but never to an `UNBOUND` stop.
            if (column.isPrimaryKey() && SchemaUtils.hasSeparatorByte(column.getDataType())) {
                startPtr = Bytes.add(startPtr,
                    SchemaUtils.getSeparatorBytes(column.getSortOrder()));
                stopPtr = stopPtr == Interval.UNBOUND
                    ? stopPtr
                    : Bytes.add(stopPtr, SchemaUtils.getSeparatorBytes(column.getSortOrder()));
            }
            // For the non-default order `getNextValue` produced a smaller key, so the bounds are
            // swapped to keep the lower key first.
            if (column.getSortOrder().equals(SortOrder.getDefault())) {
                return Interval.create(startPtr, stopPtr);
            } else {
                return Interval.create(stopPtr, startPtr);
            }
        }
    }

    /**
     * In the default order `CompilerUtils.nextKey` gives the successor. Otherwise trailing zero
     * bytes are dropped and the last non-zero byte is decremented, e.g. {0x05, 0x03, 0x00} becomes
     * {0x05, 0x02}. An empty or all-zero key, or a null result from `nextKey`, yields `UNBOUND`.
     */
    private byte[] getNextValue(byte[] ptr, SortOrder order) {
        byte[] stopPtr = null;
        if (order.equals(SortOrder.getDefault())) {
            stopPtr = CompilerUtils.nextKey(ptr);
        } else {
            int len = ptr.length - 1;
            while (len >= 0 && ptr[len] == 0)
                len--;
            if (len >= 0) {
                stopPtr = new byte[len + 1];
                System.arraycopy(ptr, 0, stopPtr, 0, len + 1);
                stopPtr[len]--;
            }
        }
        return stopPtr == null ? Interval.UNBOUND : stopPtr;

    }

    /**
     * 对输入字符串进行匹配
     *
     * @param input 待匹配的字符串
     * @return
     */
    public boolean match(byte[] input) throws LindormException {
        if (!compiled) {
            likePattern = LikePattern.compile(pattern, escapeCharacter);
            compiled = true;
        }

        // Comparing with `getExpectedResult` lets a subclass that expects false invert the
        // outcome, so a non-match then returns true.
        return (likePattern.matcher(input).matches()) == getExpectedResult();
    }

    /**
     * 对输入字符串进行匹配
     * 
     * @param input 待匹配的字符串
     * @return
     */
    public boolean match(String input) throws LindormException {
        if (!compiled) {
            likePattern = LikePattern.compile(pattern, escapeCharacter);
            compiled = true;
        }

        return (likePattern.matcher(input).matches()) == getExpectedResult();
    }

    /**
     * Forces the next `match` or `evaluate` call to compile the pattern again.
     */
    public void resetCompiledStatus() {
        likePattern = null;
        compiled = false;
    }

    /**
     * Set which column to evaluate againest this expression
     *
     * @param column
     */
    public void setColumn(LColumn column) {
        this.column = column;
    }

    /** Name of the expression.  Used for exception messages */
    protected abstract String getName();

    protected abstract boolean getExpectedResult();

    /**
     * Evaluate whether or not the select row is included
     *
     * @param tuple the tuple
     * @param ptr pointer value to store result in
     * @return false if the tuple has no value for the matched column
     */
    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr ptr) throws LindormException {
        assert (this.column != null);
        ImmutableBytesPtr tPtr = new ImmutableBytesPtr();
        // A primary-key value is sliced out of the row key by the column's position, not looked up
        // by name.
        if (column.isPrimaryKey()) {
            tuple.getPrimaryKeys().getPKValue(column.getPosition(), tPtr);
            int offset = tPtr.getOffset(), length = tPtr.getLength();
            // When nulls are stored in the key, the first byte is a null marker. An empty value or
            // a null marker is reported as a definite false result, and otherwise the marker byte
            // is skipped.
            if (SchemaUtils.storePkNulls(column)) {
                if (tPtr.getLength() == 0
                    || SchemaUtils.isNullValueByte(tPtr.get()[tPtr.getOffset()],
                        column.getSortOrder())) {
                    // a null primary key value never matches
                    ptr.set(DataTypeUtils.FALSE_BYTES);
                    return true;
                } else {
                    offset = offset + 1;
                    length = length - 1;
                }
            }

            // Drops the trailing separator byte so that it is not part of the matched text.
            if (SchemaUtils.hasSeparatorByte(column.getDataType())) {
                length--;
            }
            tPtr.set(tPtr.get(), offset, length);
        } else {
            tuple.getKeyValue(column.getFamilyName(), column.getColumnName(), tPtr);
            // The identity check against the shared empty array means that the cell is absent;
            // returning false leaves `ptr` unset.
            if (tPtr.get() == Bytes.EMPTY_BYTE_ARRAY) {
                return false;
            }
        }
        if (!compiled) {
            // The extra flag is true only for columns with a non-default sort order.
            likePattern = LikePattern.compile(pattern, escapeCharacter, !column.getSortOrder()
                .equals(SortOrder.getDefault()));
            compiled = true;
        }
        boolean matched = false;
        // ENCODED_VARBINARY values go through the bytes matcher's `matchesEncodedVarbinary`
        // instead of plain `matches`.
        if (!column.getDataType().getClientType().equals(DataType.ENCODED_VARBINARY)) {
            matched = (likePattern.matcher(tPtr.get(), tPtr.getOffset(), tPtr.getLength())
                .matches()) == getExpectedResult();
        } else {
            matched = (((LikePattern.BytesLikeMatcher)
            likePattern.matcher(tPtr.get(), tPtr.getOffset(), tPtr.getLength())).matchesEncodedVarbinary()) == getExpectedResult();
        }

        if (matched) {
            ptr.set(DataTypeUtils.TRUE_BYTES);
        } else {
            ptr.set(DataTypeUtils.FALSE_BYTES);
        }
        // True means `ptr` now holds TRUE_BYTES or FALSE_BYTES.
        return true;
    }

    /**
     * Reset filter for tuples
     *
     */
    @Override
    public void reset() {}

    @Override
    public void writeTo(DataOutput output) throws IOException {
        // Writes, in order: parent state, column key, pattern, an escape flag and the escape char,
        // and a column flag and the column; `readFrom` reads them back in the same order.
        super.writeTo(output);
        columnKey.writeTo(output);
        WritableUtils.writeString(output, pattern);

        boolean hasEscapeCharacter = (escapeCharacter != null);
        output.writeBoolean(hasEscapeCharacter);
        if (hasEscapeCharacter) {
            output.writeChar(escapeCharacter);
        }

        boolean hasColumn = (column != null);
        output.writeBoolean(hasColumn);
        if (hasColumn) {
            column.writeTo(output);
        }
    }

    @Override
    public void readFrom(DataInput input) throws IOException {
        super.readFrom(input);
        columnKey = new ColumnKey();
        columnKey.readFrom(input);
        pattern = WritableUtils.readString(input);

        // When a flag is false the field is left as it was, so an object that is being reused
        // keeps its old escape character or column.
        boolean hasEscapeCharacter = input.readBoolean();
        if (hasEscapeCharacter) {
            escapeCharacter = input.readChar();
        }

        boolean hasColumn = input.readBoolean();
        if (hasColumn) {
            column = new LColumn();
            column.readFrom(input);
        }
    }

    @Override
    public int hashCode() {
        // A hash that is actually zero is recomputed on every call; the escape character adds a
        // term only when present.
        if (hashCode == 0) {
            int h = columnKey.hashCode();
            h = 31 * h + pattern.hashCode();
            if (escapeCharacter != null) {
                h = 31 * h + escapeCharacter.hashCode();
            }
            hashCode = h;
        }
        return hashCode;
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public String getPattern() {
        return pattern;
    }

    public Character getEscapeCharacter() {
        return escapeCharacter;
    }
}
