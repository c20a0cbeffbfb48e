package com.alibaba.lindorm.client.core.expression;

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
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * A column compared with a value: {@code column op value}.
 * <p>
 * The value is either a plain Java value (from ConditionFactory or a ColumnValue), encoded for the
 * column by {@link #evaluateRHS(LColumn)}, or, when built from an LColumn, bytes already encoded
 * for that column (as the compiler's intervals hold them).
 * <p>
 * Evaluation compares the stored bytes of the bound column with the encoded value. Key encodings
 * keep the value order in ascending columns and reverse it in descending ones, so the operator is
 * mirrored for descending columns as the compiler does. Ordinary operators never match a null
 * value; IS and IS_NOT compare nulls.
 * <p>
 * Wire layout after the (empty) Expression part: column key, VInt operator ordinal, boolean
 * "value is encoded", VInt data type ordinal (-1 for none), boolean "has value" and the value as
 * a byte array (the encoded bytes, or the data type's transfer bytes), boolean "has column" and
 * the column.
 */
public class ComparisonExpression extends Condition {

    /** Length of the hash written before a hashed key column's value. */
    private static final int HASH_KEY_LENGTH = 8;

    private ColumnKey columnKey;
    private CompareOp op;
    private Object    value;
    private DataType  dataType;
    /** The value holds bytes already encoded for {@link #column}. */
    private boolean   encoded;
    private LColumn   column;

    /** Encoded value as stored, cached for the bound column. */
    private transient byte[]  storedRHS;
    private transient boolean storedRHSReady;

    /** For the wire. */
    public ComparisonExpression() {
    }

    public ComparisonExpression(byte[] columnName, CompareOp op, Object value) throws LindormException {
        this(null, columnName, op, value);
    }

    public ComparisonExpression(byte[] familyName, byte[] columnName, CompareOp op, Object value)
                                                                                                 throws LindormException {
        this.columnKey = new ColumnKey(familyName, columnName);
        this.op = op;
        this.value = value;
        // As in ColumnValue, a null value is taken as VARBINARY.
        this.dataType = value == null ? DataType.VARBINARY : LDataTypeFactory.INSTANCE
            .getTypeByClass(value.getClass()).getClientType();
    }

    /**
     * Compares the column of the ColumnValue with its value, under its declared type.
     */
    public ComparisonExpression(ColumnValue columnValue, CompareOp op) {
        this.columnKey = columnValue.getColumnKey();
        this.op = op;
        this.value = columnValue.getValueObject();
        this.dataType = columnValue.getType();
    }

    /**
     * A comparison bound to the column, with a value already encoded for it (null for a null
     * value).
     */
    public ComparisonExpression(LColumn column, CompareOp op, byte[] encodedValue) {
        this.columnKey = column.getColumnKey();
        this.op = op;
        this.value = encodedValue;
        this.dataType = column.getDataType().getClientType();
        this.encoded = true;
        this.column = column;
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public CompareOp getOp() {
        return op;
    }

    /**
     * The value: a Java value, or the encoded bytes for an expression built from an LColumn.
     */
    public Object getValue() {
        return value;
    }

    /**
     * The client type of the value.
     */
    public DataType getDataType() {
        return dataType;
    }

    public LColumn getColumn() {
        return column;
    }

    /**
     * Sets the column this expression is evaluated against.
     */
    public void setColumn(LColumn column) {
        this.column = column;
        this.storedRHS = null;
        this.storedRHSReady = false;
    }

    /**
     * The value encoded as the given column stores it (for a key column: with the null flag,
     * separator and hash as in the row key); null for a null value of a non-key column.
     */
    public byte[] evaluateRHS(LColumn column) throws IllegalDataException {
        if (encoded) {
            return (byte[]) value;
        }
        LDataType actualType = value == null ? column.getDataType() : LDataTypeFactory.INSTANCE
            .getTypeInstance(dataType);
        return LDataType.toBytes(column, value, actualType);
    }

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr ptr) throws LindormException {
        assert (this.column != null);
        ImmutableBytesPtr stored = new ImmutableBytesPtr();
        if (!readStoredValue(column, tuple, stored)) {
            return false;
        }
        if (!storedRHSReady) {
            storedRHS = (!encoded && value == null) ? null : toStoredForm(column, evaluateRHS(column));
            storedRHSReady = true;
        }
        boolean result = compare(column, op, stored, storedRHS);
        ptr.set(result ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
        return true;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public String toParseableString() {
        Object shown = value;
        if (encoded && value != null && column != null) {
            try {
                shown = LDataType.toObject(column, (byte[]) value);
            } catch (IllegalDataException e) {
                // keep the bytes
            }
        }
        return columnKey.getFullNameAsString() + " " + SchemaUtils.getReadableOperator(op).toUpperCase()
               + " " + toParseableValue(shown);
    }

    @Override
    public String toString() {
        return "(" + toParseableString() + ")";
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
        WritableUtils.writeVInt(out, op.ordinal());
        out.writeBoolean(encoded);
        WritableUtils.writeVInt(out, dataType == null ? -1 : dataType.ordinal());
        out.writeBoolean(value != null);
        if (value != null) {
            Bytes.writeByteArray(out, encoded ? (byte[]) value : LDataTypeFactory.INSTANCE
                .getTypeInstance(dataType).toTransferBytes(value));
        }
        out.writeBoolean(column != null);
        if (column != null) {
            column.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        columnKey = new ColumnKey();
        columnKey.readFrom(in);
        op = CompareOp.valueOf(WritableUtils.readVInt(in));
        encoded = in.readBoolean();
        int typeOrdinal = WritableUtils.readVInt(in);
        dataType = typeOrdinal < 0 ? null : LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(typeOrdinal);
        value = null;
        if (in.readBoolean()) {
            byte[] bytes = Bytes.readByteArray(in);
            value = encoded ? bytes : LDataTypeFactory.INSTANCE.getTypeInstance(dataType)
                .fromTransferBytes(bytes);
        }
        column = null;
        if (in.readBoolean()) {
            column = new LColumn();
            column.readFrom(in);
        }
        storedRHS = null;
        storedRHSReady = false;
    }

    /**
     * Equal when column key, operator, value (byte arrays by content), value type and form agree;
     * the bound column is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComparisonExpression)) {
            return false;
        }
        ComparisonExpression other = (ComparisonExpression) obj;
        return columnKey.equals(other.columnKey) && op == other.op && encoded == other.encoded
               && dataType == other.dataType && valueEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        int result = columnKey.hashCode();
        result = 31 * result + op.hashCode();
        result = 31 * result + valueHashCode(value);
        return result;
    }

    // -----------------------------------------------------------------------------------------
    // Helpers shared by the column expressions of this package
    // -----------------------------------------------------------------------------------------

    /**
     * Points ptr at the stored value of the column in the tuple: for a key column the part of the
     * row key without the hash, otherwise the cell. Returns false when the tuple has no such cell.
     */
    static boolean readStoredValue(LColumn column, Tuple tuple, ImmutableBytesPtr ptr) {
        if (column.isPrimaryKey()) {
            tuple.getPrimaryKeys().getPKValue(column.getPosition(), ptr);
            return true;
        }
        tuple.getKeyValue(column.getFamilyName(), column.getColumnName(), ptr);
        return ptr.get() != Bytes.EMPTY_BYTE_ARRAY;
    }

    /**
     * Whether a stored value (as read by readStoredValue) is null.
     */
    static boolean isNullStored(LColumn column, ImmutableBytesPtr stored) {
        if (stored.getLength() == 0) {
            return true;
        }
        return column.isPrimaryKey() && SchemaUtils.storePkNulls(column)
               && SchemaUtils.isNullValueByte(stored.get()[stored.getOffset()], column.getSortOrder());
    }

    /**
     * Brings an encoded value into the form readStoredValue gives: a hashed key column loses the
     * hash in front. Null stays null, and so does the encoding of a null key value.
     */
    static byte[] toStoredForm(LColumn column, byte[] encodedValue) {
        if (encodedValue == null) {
            return null;
        }
        byte[] v = encodedValue;
        if (column.isPrimaryKey() && column.isHashed() && v.length > HASH_KEY_LENGTH) {
            v = Arrays.copyOfRange(v, HASH_KEY_LENGTH, v.length);
        }
        if (v.length == 0) {
            return null;
        }
        if (column.isPrimaryKey() && SchemaUtils.storePkNulls(column)
            && SchemaUtils.isNullValueByte(v[0], column.getSortOrder())) {
            return null;
        }
        return v;
    }

    /**
     * Three-way comparison of a stored value with a value in stored form, in byte order; null
     * values are handled by the caller.
     */
    static int compareBytes(ImmutableBytesPtr stored, byte[] rhs) {
        return Bytes.compareTo(stored.get(), stored.getOffset(), stored.getLength(), rhs, 0,
            rhs.length);
    }

    /**
     * {@code stored op rhs} for the column, where rhs is in stored form and null stands for a null
     * value.
     */
    static boolean compare(LColumn column, CompareOp op, ImmutableBytesPtr stored, byte[] rhs) {
        boolean storedNull = isNullStored(column, stored);
        int compareResult;
        if (rhs == null) {
            compareResult = storedNull ? 0 : 1;
        } else if (storedNull) {
            compareResult = -1;
        } else {
            compareResult = compareBytes(stored, rhs);
        }
        return CompilerUtils.compare(CompilerUtils.transformCompareOp(column.getSortOrder(), op),
            compareResult, storedNull);
    }

    /**
     * Encodes a plain value for the column, in stored form.
     */
    static byte[] encodeForColumn(LColumn column, Object value) throws LindormException {
        if (value == null) {
            return null;
        }
        LDataType actualType = LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass());
        return toStoredForm(column, LDataType.toBytes(column, value, actualType));
    }

    /**
     * Writes a plain value: boolean "present", then the VInt ordinal of the type of its class and
     * the transfer bytes of that type.
     */
    static void writeValue(DataOutput out, Object value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            LDataType type = LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass());
            WritableUtils.writeVInt(out, type.getOrdinal());
            Bytes.writeByteArray(out, type.toTransferBytes(value));
        }
    }

    static Object readValue(DataInput in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        DataType type = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(WritableUtils.readVInt(in));
        return LDataTypeFactory.INSTANCE.getTypeInstance(type).fromTransferBytes(
            Bytes.readByteArray(in));
    }

    static boolean valueEquals(Object v1, Object v2) {
        if (v1 instanceof byte[] && v2 instanceof byte[]) {
            return Bytes.equals((byte[]) v1, (byte[]) v2);
        }
        return v1 == null ? v2 == null : v1.equals(v2);
    }

    static int valueHashCode(Object v) {
        if (v == null) {
            return 0;
        }
        return v instanceof byte[] ? Bytes.hashCode((byte[]) v) : v.hashCode();
    }

    static boolean valuesEqual(List<Object> l1, List<Object> l2) {
        if (l1 == null || l2 == null) {
            return l1 == l2;
        }
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            if (!valueEquals(l1.get(i), l2.get(i))) {
                return false;
            }
        }
        return true;
    }

    static int valuesHashCode(List<Object> values) {
        if (values == null) {
            return 0;
        }
        int result = 1;
        for (Object v : values) {
            result = 31 * result + valueHashCode(v);
        }
        return result;
    }

    /**
     * A value as ConditionParser reads it back: integers plain, decimals with a period and no
     * exponent, strings in single quotes with quotes doubled, byte arrays as x'...' of
     * Bytes.toStringBinary, booleans and null as words. Other values are written as quoted
     * strings.
     */
    static String toParseableValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return quote((String) value);
        }
        if (value instanceof byte[]) {
            return "x" + quote(Bytes.toStringBinary((byte[]) value));
        }
        if (value instanceof Boolean || value instanceof Long || value instanceof Integer
            || value instanceof Short || value instanceof Byte) {
            return value.toString();
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            try {
                String plain = new BigDecimal(value.toString()).toPlainString();
                return plain.indexOf('.') >= 0 ? plain : plain + ".";
            } catch (NumberFormatException e) {
                // NaN and infinities have no numeric literal
                return quote(value.toString());
            }
        }
        return quote(value.toString());
    }

    static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    static String toParseableValues(List<Object> values) {
        StringBuilder builder = new StringBuilder("(");
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(toParseableValue(values.get(i)));
            }
        }
        return builder.append(")").toString();
    }
}
