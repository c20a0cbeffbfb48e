/*
 * Defines the shared base for column value types: each subclass converts Java values to and from
 * bytes, optionally ordered by a SortOrder, while the static helpers add the row-key layout on
 * top. For a primary key column, toBytes converts the value to the column's declared type, pads
 * fixed-length types, appends a separator for separator-terminated types, prefixes a value or null
 * marker when storePkNulls holds, and prepends a hash key for hashed columns. toObject strips the
 * marker and separator again before decoding. Non-key values get only conversion and padding.
 * asBytes and fromBytes write and read a type itself, as its ordinal byte or as a collection
 * type's own encoding.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.KeyHashFunction;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.exception.DataExceedsCapacityException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;

/**
 * T is the Java type that randomData produces for this column type.
 */
public abstract class LDataType<T> {
    protected final DataType clientType;
    protected final String name;
    protected final Class clazz;
    /**
     * Copied from the client enum's ordinal; LDataTypeFactory sorts instances by it and indexes
     * its ordered array with it.
     */
    protected int ordinal;

    LDataType(DataType clientType, Class clazz) {
        this.clientType = clientType;
        this.name = clientType.toString();
        this.ordinal = clientType.ordinal();
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public DataType getClientType() {
        return clientType;
    }

    public Class getJavaClass() {
        return this.clazz;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public static byte[] toBytes(LColumn meta, ColumnValue data) throws IllegalDataException {
        Preconditions.checkNotNull(data);
        // The source type comes from the value's own DataType, not from the column; the column's
        // type then converts from that source type in the three-argument toBytes.
        LDataType actualType = LDataTypeFactory.INSTANCE.getTypeInstance(data.getType());
        return toBytes(meta, data.getValueObject(), actualType);
    }

    public static byte[] toBytes(LColumn meta, Object val, LDataType actualType) throws IllegalDataException {
        return toBytes(meta, val, actualType, true);
    }

    /**
     * Encodes a column value; for primary key columns, paddingSeparator controls whether
     * the separator byte is appended after the value.
     */
    public static byte[] toBytes(LColumn meta, Object val, LDataType actualType, boolean paddingSeparator) throws IllegalDataException {

        if (meta.isPrimaryKey()) {
            // A null key can only be stored when storePkNulls holds for the column; it is then
            // written as the type's default null value behind a null marker.
            if (val == null) {
                if (SchemaUtils.storePkNulls(meta)) {
                    byte[] ret = getDefaultNullValue(meta, actualType);
                    if (meta.isHashed()) {
                        // The hash is computed over the whole encoded value, marker included, and
                        // placed in front of it.
                        byte[] hashKey = KeyHashFunction.computeHashKeyFromRow(ret, 0, ret.length);
                        return Bytes.add(hashKey, ret);
                    }
                    return ret;
                } else {
                    throw new IllegalDataException(new StringBuilder().append("Cannot parse null value for key ").append(meta.toString()).append(", primary key of data table or index column of index table can't be null.").append(" Index column value can be null by specified parameter: storePkNulls=true").toString());
                }
            }
            try {
                LDataType metaType = meta.getDataType();
                // The value passes through DataTypeUtils rounding first, so the encoded bytes come
                // from the adjusted value and not the raw input.
                val = DataTypeUtils.roundForDecimalIfNecessary(val, actualType, meta);

                // The column's type converts from actualType and then encodes in the column's sort
                // order.
                byte[] ret = metaType.toBytes(val, actualType, meta.getSortOrder());
                // Padding, then separator, then the value marker, then the hash prefix: toObject
                // undoes the marker and separator steps in reverse order.
                ret = addSuffixIfNecessary(meta, ret, paddingSeparator);
                if (SchemaUtils.storePkNulls(meta)) {
                    ret = Bytes.add(SchemaUtils.getValuePrefixBytes(meta.getSortOrder()), ret);
                }
                if (!meta.isHashed()) {
                    return ret;
                }
                byte[] hashKey =
                        KeyHashFunction.computeHashKeyFromRow(ret, 0, ret.length);
                return Bytes.add(hashKey, ret);
            } catch (IllegalDataException e) {
                throw new IllegalDataException("Failed processing column value for " + meta.toString(), e);
            }
        } else {
            if (val == null) {
                // A null non-key value yields null bytes, and toObject turns zero-length input
                // back into null.
                return null;
            }
            try {
                LDataType metaType = meta.getDataType();
                // The comparisons are by identity, since each type is a singleton. An empty string
                // is written as the separator bytes rather than as zero bytes, so that toObject
                // can tell it apart from null and return "".
                if (metaType == actualType && metaType == LString.INSTANCE && ((String) val).isEmpty()) {
                    return SchemaUtils.SEPARATOR_BYTES;
                }
                val = DataTypeUtils.roundForDecimalIfNecessary(val, actualType, meta);
                byte[] ret = metaType.toBytes(val, actualType, meta.getSortOrder());
                // Non-key values are padded to the column's length but never get a separator.
                return doPaddingIfNecessary(meta, ret);
            } catch (IllegalDataException e) {
                throw new IllegalDataException("Failed processing column value for " + meta.toString(), e);
            }
        }
    }

    /**
     * Always appends the separator when the type has one. getDefaultNullValue relies on this, so
     * null keys end the same way as non-null keys.
     */
    private static byte[] addSuffixIfNecessary(LColumn meta, byte[] bytes) throws IllegalDataException {
        return addSuffixIfNecessary(meta, bytes, true);

    }

    private static byte[] addSuffixIfNecessary(LColumn meta, byte[] bytes, boolean paddingSeparator) throws IllegalDataException {
        LDataType metaType = meta.getDataType();
        bytes = doPaddingIfNecessary(meta, bytes);
        if (paddingSeparator && SchemaUtils.hasSeparatorByte(metaType)) {
            bytes = Bytes.add(bytes, SchemaUtils.getSeparatorBytes(meta.getSortOrder()));
        }
        return bytes;
    }

    /**
     * Applies only to types that DataTypeUtils says need padding. For example, with maxLength 4, a
     * 6-byte value throws DataExceedsCapacityException, and a 2-byte value is widened to 4 bytes
     * by the type's own pad.
     */
    private static byte[] doPaddingIfNecessary(LColumn meta, byte[] bytes) throws DataExceedsCapacityException {
        Integer maxLength = meta.getMaxLength();
        if (DataTypeUtils.needPadding(meta.getDataType().getClientType())) {
            if (maxLength < bytes.length) {
                throw new DataExceedsCapacityException(meta.getDataType().getClientType(), maxLength, bytes.length);
            }
            return meta.getDataType().pad(bytes, maxLength, meta.getSortOrder());
        } else {
            return bytes;
        }
    }

    /**
     * A DECIMAL column given a DECIMAL value uses LDecimal.DEFAULT_NULL_VALUE fitted to the
     * column's precision and scale. Every other case uses the type's getNullValue, which the base
     * class does not support. After that, the separator and the null marker are added.
     */
    private static byte[] getDefaultNullValue(LColumn meta, LDataType actualType) throws IllegalDataException {
        byte[] defaultValue = null;
        if (actualType.getClientType() == DataType.DECIMAL && meta.getDataType().getClientType() == DataType.DECIMAL) {
            BigDecimal bd = DataTypeUtils.setDecimalWidthAndScale(LDecimal.DEFAULT_NULL_VALUE, meta.getPrecision(), meta.getScale());
            defaultValue = LDecimal.INSTANCE.toBytes(bd);
        } else {
            defaultValue = meta.getDataType().getNullValue();
        }
        defaultValue = addSuffixIfNecessary(meta, defaultValue);
        defaultValue = Bytes.add(SchemaUtils.getNullValuePrefixBytes(meta.getSortOrder()), defaultValue);
        return defaultValue;
    }

    public static Object toObject(LColumn meta, byte[] val) throws IllegalDataException {
        // A null array is treated as length 0.
        int length = val == null ? 0 : val.length;
        return toObject(meta, val, 0, length);
    }

    public static Object toObject(LColumn meta, byte[] val, int offset, int length) throws IllegalDataException {
        LDataType metaType = meta.getDataType();
        if (meta.isPrimaryKey()) {
            if (SchemaUtils.storePkNulls(meta)) {
                // With storePkNulls, the first byte is a marker, so the input must hold at least
                // one byte. A null marker decodes to null; otherwise the marker is skipped.
                byte prefix = val[offset];
                boolean isNullValue = SchemaUtils.isNullValueByte(prefix, meta.getSortOrder());
                if (isNullValue) {
                    return null;
                } else {
                    offset = offset + 1;
                    length = length - 1;
                }
            }
            // key values of separator-terminated types end with one separator byte
            int actualLength = length;
            if (SchemaUtils.hasSeparatorByte(meta.getDataType())) {
                actualLength = length - 1;
            }
            // A separator-only or empty key gives -1 here, which is clamped so the type decodes an
            // empty range.
            if (actualLength < 0) {
                actualLength = 0;
            }
            return metaType.toObject(val, offset, actualLength, meta.getSortOrder());
        } else {
            if (length == 0) {
                return null;
            }
            if (metaType == LString.INSTANCE) {
                if (LString.isEmptyString(val, offset, length)) {
                    return "";
                }
            }
            return metaType.toObject(val, offset, length, SortOrder.getDefault());
        }
    }

    public abstract int getByteSize();

    /**
     * Null always passes. Otherwise the value's class must be clazz or one of its subclasses.
     */
    public void validate(Object data) throws IllegalDataException {
        if (data == null) {
            return;
        }
        if (!clazz.isAssignableFrom(data.getClass())) {
            throw new IllegalDataException("expect type: " + clazz + ", data type: " + data.getClass());
        }
    }

    /**
     * The base class answers only for fixed-width types; variable-width types must override this
     * method.
     */
    public int getByteSize(Object o) {
        if (isFixedWidth()) {
            return getByteSize();
        }
        throw new UnsupportedOperationException();
    }

    public abstract boolean isFixedWidth();

    public abstract boolean isCastableTo(LDataType targetType);

    public abstract byte[] toBytes(Object object) throws IllegalDataException;

    /**
     * The transfer encoding is the default-order encoding unless a subclass overrides it.
     * fromTransferBytes is its counterpart.
     */
    public byte[] toTransferBytes(Object object) throws IllegalDataException {
        return toBytes(object);
    }

    public abstract byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException;

    /**
     * First converts the value from actualType into this type's Java form, then encodes it in the
     * given order.
     */
    public byte[] toBytes(Object object, LDataType actualType, SortOrder sortOrder) throws IllegalDataException {
        Object v = toObject(object, actualType);
        return toBytes(v, sortOrder);
    }

    public abstract Object toObject(Object object, LDataType type) throws IllegalDataException;

    public abstract Object toObject(byte[] bytes) throws IllegalDataException;

    public Object fromTransferBytes(byte[] val) throws IllegalDataException {
        return fromTransferBytes(val, 0, val.length);
    }

    public abstract Object toObject(byte[] bytes, int offset, int length, SortOrder sortOrder) throws IllegalDataException;

    public Object fromTransferBytes(byte[] val, int offset, int length) throws IllegalDataException {
        return toObject(val, offset, length, SortOrder.getDefault());
    }

    /**
     * For fixed-width types, an exclusive lower bound is rewritten as the inclusive next key. Both
     * forms then describe the same interval, and only inclusive lower bounds reach
     * Interval.create.
     */
    public Interval getKeyInterval(byte[] lower, boolean lowerInclusive, byte[] upper, boolean upperInclusive) {
        if (lower != Interval.UNBOUND) {
            if (!lowerInclusive && isFixedWidth()) {
                lower = CompilerUtils.nextKey(lower);
                lowerInclusive = true;
            }
        }
        return Interval.create(lower, lowerInclusive, upper, upperInclusive);
    }

    /**
     * Types that need padding must override this method; doPaddingIfNecessary calls it.
     */
    public byte[] pad(byte[] b, int maxLength, SortOrder sortOrder) {
        throw new UnsupportedOperationException();
    }

    /**
     * Key types that can store nulls must override this method; getDefaultNullValue calls it.
     */
    public byte[] getNullValue() throws IllegalDataException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return getClientType().toString();
    }

    /**
     * A scalar type becomes a single byte holding its ordinal. A collection type writes its own
     * longer form, which collectionTypeFromBytes reads back.
     */
    public static byte[] asBytes(LDataType type) {
        byte[] bytes;
        if (type.getClientType().isCollection()) {
            bytes = (((LCollectionType) type)).asBytes();
        } else {
            bytes = new byte[]{(byte) type.ordinal};
        }
        return bytes;
    }

    public static LDataType fromBytes(byte[] bytes) throws IllegalDataException {
        return fromBytes(bytes, 0, bytes.length);
    }

    public static LDataType fromBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        // The first byte selects the type. A collection type then parses the whole range, element
        // types included.
        DataType dataType = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(bytes[offset]);
        if (dataType.isCollection()) {
            return collectionTypeFromBytes(bytes, offset, length);
        }
        return LDataTypeFactory.INSTANCE.getTypeInstance(dataType);
    }

    public static LCollectionType collectionTypeFromBytes(byte[] bytes) throws IllegalDataException {
        return collectionTypeFromBytes(bytes, 0, bytes.length);
    }

    public static LCollectionType collectionTypeFromBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        DataType dataTypeFromBytes = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(bytes[offset]);
        // The assert runs only when assertions are enabled; the final else still rejects any other
        // type.
        assert dataTypeFromBytes.isCollection();
        if (dataTypeFromBytes == DataType.MAP) {
            return new LMap(bytes, offset, length);
        } else if (dataTypeFromBytes == DataType.SET) {
            return new LSet(bytes, offset, length);
        } else if (dataTypeFromBytes == DataType.LIST) {
            return new LList(bytes, offset, length);
        } else {
            throw new IllegalDataException("unknown collection data type: " + dataTypeFromBytes);
        }
    }

    /**
     * Produces a random value of this type from the generator's source of randomness.
     */
    public abstract T randomData(DataGenerator generator);

}
