/*
 * ColumnValue models one cell of a Lindorm row: a ColumnKey (family and qualifier), a timestamp, a
 * client DataType and an optional value. For LIST, SET and MAP columns it also holds a collection
 * type handler and a CollectionOperation that together decide the shape and encoding of the value.
 * Constructors and the typed set* methods validate the value, and the typed as* getters check
 * castability through LDataTypeFactory before casting. writeTo first calls setupAttributes to
 * store the collection type, operation and tags as attributes, then writes the superclass data,
 * key, timestamp, type ordinal, null flag and value bytes. readFrom consumes the same sequence in
 * the same order, so the two methods must change together. The static factories at the end pair a
 * column name and payload with the matching CollectionOperation.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LDecimal;
import com.alibaba.lindorm.client.core.types.LInteger;
import com.alibaba.lindorm.client.core.types.LList;
import com.alibaba.lindorm.client.core.types.LMap;
import com.alibaba.lindorm.client.core.types.LSet;
import com.alibaba.lindorm.client.core.types.LUUID;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataInputBuffer;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Raw types and unchecked casts are needed because collection payloads are held as plain Set,
 * List, Map or Pair objects whose element types are known only to lCollectionType at runtime.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ColumnValue extends VersionedObjectWithAttributes implements Cloneable,
        Comparable<ColumnValue> {
    // Attribute keys under which setupAttributes stores the collection type bytes and the
    // operation byte. readFrom looks them up under the same names, so renaming either one breaks
    // decoding of serialized collection cells.
    private static final String COLLECTION_DATA_TYPE_ATTR = "C_TYPE";
    private static final String COLLECTION_OPERATION_ATTR = "C_OPERATION";

    // Shared factory that maps Java classes and DataType values to LDataType handlers; it is used
    // for type inference, castability checks, sizing and encoding.
    private static LDataTypeFactory TYPE_FACTORY = LDataTypeFactory.INSTANCE;

    /** 列族名和列名 */
    private ColumnKey columnKey;
    /** 值的类型 */
    private DataType type;

    // Handler for the full collection type, including element or key types. It is set only for
    // collection columns, and validation, size estimation and encoding of collection payloads all
    // depend on it being non-null.
    private LCollectionType lCollectionType;
    // Selects how value is shaped: a Pair for LIST_SET_BY_INDEX, an Integer for
    // LIST_DISCARD_BY_INDEX, a Set for LIST_DISCARD and MAP_DISCARD, and the collection itself for
    // the other operations.
    private CollectionOperation operation;
    /** 存储value或null，对于非空字段 */
    private Object value;
    // Long.MAX_VALUE is the default used by the constructors that take no timestamp. toString
    // treats it as "no timestamp" and leaves out the @ts part.
    private long ts = Long.MAX_VALUE;
    // Kept equal to value != null by the constructors, setValue and readFrom. equals, writeTo and
    // getEstimatedSize branch on this flag rather than on value itself.
    private boolean isNotNull;
    /** 标签值  */
    protected List<LTag> tags = null;

    // Leaves columnKey and type null. readFrom fills every field, but most other methods
    // dereference columnKey or type and fail until those are set.
    public ColumnValue() {
    }

    /**
     * 创建一个ColumnValue，值的类型根据value的类型推断。用户可以在构造之后，通过{@link #setValue(Object, DataType)}
     * 等方法根据具体数据类型，给列值赋值
     *
     * @param name 列名
     * @param value 列值
     * @throws LindormException 如果无法识别value的数据类型
     */
    public ColumnValue(byte[] name, Object value) throws LindormException {
        // The family is null, so the ColumnKey carries only a qualifier. The value's type is
        // inferred by the four-argument constructor.
        this(null, name, Long.MAX_VALUE, value);
    }

    public ColumnValue(String name, Object value) throws LindormException {
        this(null, Bytes.toBytes(name), Long.MAX_VALUE, value);
    }

    public ColumnValue(String name, Object value, CollectionDataType collectionDataType,
                       CollectionOperation operation) throws LindormException {
        // getDataTypeEnum supplies the LIST, SET or MAP DataType, so collectionDataType must be
        // non-null here or the call throws NullPointerException.
        this(null, Bytes.toBytes(name), Long.MAX_VALUE, value, collectionDataType.getDataTypeEnum(),
                collectionDataType, operation);
    }

    public ColumnValue(byte[] name, long ts, Object value) throws LindormException {
        this(null, name, ts, value);
    }

    public ColumnValue(String name, long ts, Object value) throws LindormException {
        this(null, Bytes.toBytes(name), ts, value);
    }

    public ColumnValue(String name, long ts, Object value, CollectionDataType collectionDataType,
                       CollectionOperation operation) throws LindormException {
        this(null, Bytes.toBytes(name), ts, value, collectionDataType.getDataTypeEnum(),
                collectionDataType, operation);
    }

    /**
     * 创建一个ColumnValue，值的类型根据value的类型推断。用户可以在构造之后，通过{@link #setValue(Object, DataType)}
     * 等方法根据具体数据类型，给列值赋值
     *
     * @param familyName 列族名
     * @param columnName 列名
     * @param value 列值
     * @throws LindormException 如果无法识别value的数据类型
     */
    public ColumnValue(byte[] familyName, byte[] columnName, Object value)
            throws LindormException {
        this(familyName, columnName, Long.MAX_VALUE, value);
    }

    public ColumnValue(String familyName, String columnName, Object value)
            throws LindormException {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), Long.MAX_VALUE, value);
    }

    public ColumnValue(String familyName, String columnName, long ts, Object value)
            throws LindormException {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), ts, value);
    }

    /**
     * 创建一个ColumnValue，值的类型根据value的类型推断。用户可以在构造之后，通过{@link #setValue(Object, DataType)}
     * 等方法根据具体数据类型，给列值赋值
     *
     * @param familyName 列族名
     * @param columnName 列名
     * @param ts 列值的时间戳
     * @param value 列值
     * @throws LindormException 如果无法识别value的数据类型
     */
    public ColumnValue(byte[] familyName, byte[] columnName, long ts, Object value)
            throws LindormException {
        // A null value defaults to VARBINARY. Otherwise the factory looks up the handler
        // registered for the value's runtime class and takes its client type, so a class the
        // factory does not know makes construction fail.
        this(familyName, columnName, ts, value,
                value == null ? DataType.VARBINARY : TYPE_FACTORY
                        .getTypeByClass(value.getClass()).getClientType(), null, null);
    }

    public ColumnValue(byte[] familyName, byte[] columnName, long ts, Object value,
                       DataType dataType, CollectionDataType collectionDataType,
                       CollectionOperation operation) throws LindormException {
        // The timestamp is checked before any field is assigned, so an invalid timestamp throws
        // and no partly built instance escapes.
        SchemaUtils.validateTimestamp(ts);

        this.columnKey = new ColumnKey(familyName, columnName);
        this.ts = ts;
        this.type = dataType;

        this.operation = operation;
        // lCollectionType is resolved before the value branch below because validateValue runs
        // collection validation only when lCollectionType is already set.
        if (collectionDataType != null) {
            this.lCollectionType = (LCollectionType) LDataTypeFactory.INSTANCE
                    .getTypeInstance(collectionDataType);
        }

        // A null value skips validateValue entirely. Null is therefore always accepted, even for
        // collection types.
        if (value == null) {
            this.value = null;
            this.isNotNull = false;
        } else {
            this.value = value;
            this.isNotNull = true;
            validateValue();
        }
    }

    /**
     * 创建一个ColumnValue。
     *
     * @param familyName 列族名
     * @param columnName 列名
     * @param value 列值
     * @param type 值类型
     * @param ts 时间戳
     * @throws LindormException 如果值不合法
     */
    public ColumnValue(byte[] familyName, byte[] columnName, Object value, DataType type, long ts)
            throws LindormException {
        // Builds a fresh ColumnKey from the two byte arrays and delegates to the ColumnKey-based
        // constructor, which rejects a null type through setValue.
        this(new ColumnKey(familyName, columnName), value, type, ts);
    }

    /**
     * 创建一个ColumnValue。
     *
     * @param columnKey 列名 (familyName:columnName)
     * @param value 列值
     * @param type 值类型
     * @param ts 时间戳
     * @throws IllegalDataException 如果值不合法或type为null
     */
    public ColumnValue(ColumnKey columnKey, Object value, DataType type, long ts)
            throws IllegalDataException {
        this(columnKey, value, type, ts, null, null);
    }

    // setValue runs before lCollectionType and operation are assigned. On this path its
    // validateValue call therefore performs only the empty byte[] check, and the collection type
    // and operation are stored as given.
    public ColumnValue(ColumnKey columnKey, Object value, DataType type, long ts,
                       LCollectionType collectionType, CollectionOperation operation)
            throws IllegalDataException {
        SchemaUtils.validateTimestamp(ts);

        this.columnKey = columnKey;
        this.ts = ts;
        setValue(value, type);
        this.lCollectionType = collectionType;
        this.operation = operation;
    }

    /**
     * @param familyName the familyName to set
     */
    public void setFamilyName(byte[] familyName) {
        // Mutates the ColumnKey in place. If the same ColumnKey instance was passed to or taken
        // from another object, that object sees the change too.
        this.columnKey.setFamily(familyName);
    }

    /**
     * @return the familyName
     */
    public byte[] getFamilyName() {
        return this.columnKey.getFamily();
    }

    public String getFamilyNameAsString() {
        return this.columnKey.getFamilyAsString();
    }

    /**
     * @param columnName the columnName to set
     */
    public void setColumnName(byte[] columnName) {
        this.columnKey.setQualifier(columnName);
    }

    /**
     * @return the columnName
     */
    public byte[] getColumnName() {
        return this.columnKey.getQualifier();
    }

    public String getColumnNameAsString() {
        return this.columnKey.getQualifierAsString();
    }

    public byte[] getFullName() {
        return this.columnKey.getFullName();
    }

    public String getFullNameAsString() {
        return this.columnKey.getFullNameAsString();
    }

    public ColumnKey getColumnKey() {
        return this.columnKey;
    }

    // Stores the reference without copying, so later changes to the passed key are reflected here.
    public void setColumnKey(ColumnKey columnKey) {
        this.columnKey = columnKey;
    }

    // Assigns directly. Unlike the constructors, it does not call SchemaUtils.validateTimestamp.
    public void setTimestamp(long timestamp) {
        this.ts = timestamp;
    }

    public long getTimestamp() {
        return ts;
    }

    public void setTags(List<LTag> tags) {
        // A non-null list is copied into a new ArrayList so later changes by the caller do not
        // affect this cell. A null argument leaves any existing tags in place.
        if (tags != null) {
            this.tags = new ArrayList<>(tags);
        }
    }

    // Returns the internal list itself, or null when no tags were set or read.
    public List<LTag> getTags() {
        return tags;
    }

    public LCollectionType getlCollectionType() {
        return lCollectionType;
    }

    public CollectionOperation getOperation() {
        return operation;
    }

    public Object getValueObject() {
        return value;
    }

    /**
     * @return true if the column value is not null
     */
    public boolean isNotNull() {
        return isNotNull;
    }

    /**
     * @return the estimated value size, in bytes
     */
    public int getEstimatedSize() {
        // Starts from the key size plus 1 and 8, which line up with the written null flag and a
        // full-width long timestamp. For example, a 10-byte key with a null value and no
        // attributes estimates 19 bytes.
        int length = columnKey.getByteSize() + 1 + 8;
        if (isNotNull) {
            // Collection columns are sized through lCollectionType, so a collection type without a
            // handler would throw here. All other types use the handler for type.
            if (type.isCollection()) {
                length += lCollectionType.getByteSize(value);
            } else {
                length += LDataTypeFactory.INSTANCE.getTypeInstance(type).getByteSize(value);
            }
        }

        // Attributes such as TTL, tags and collection metadata count toward the estimate as
        // computed by the superclass.
        length += getAttrEstimatedSize();

        return length;
    }

    /**
     * 返回Byte类型的值。
     *
     * @return 如果值的类型为BYTE或UNSIGNED_BYTE，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是BYTE或UNSIGNED_BYTE，则抛出IllegalStateException。
     */
    public Byte asByte() {
        // Passes for any column type whose handler reports it castable to the BYTE handler.
        // byteValue then keeps only the low 8 bits of a wider Number, so a stored Integer 300
        // comes back as 44.
        validateDataType(DataType.BYTE);
        return isNotNull ? ((Number) value).byteValue() : null;
    }

    /**
     * @deprecated use {@link #asByte} instead
     */
    @Deprecated
    public Byte getByte() {
        return asByte();
    }

    /**
     * 返回Boolean类型的值。
     *
     * @return 如果值的类型为BOOLEAN，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是BOOLEAN，则抛出IllegalStateException。
     */
    public Boolean asBoolean() {
        validateDataType(DataType.BOOLEAN);
        // No isNotNull check is needed because casting a null value simply yields null.
        return (Boolean) value;
    }

    /**
     * @deprecated use {@link #asBoolean} instead
     */
    @Deprecated
    public Boolean getBoolean() {
        return asBoolean();
    }

    /**
     * 返回Short类型的值。
     *
     * @return 如果值的类型为SHORT或UNSIGNED_SHORT，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是SHORT或UNSIGNED_SHORT，则抛出IllegalStateException。
     */
    public Short asShort() {
        validateDataType(DataType.SHORT);
        // shortValue narrows a wider stored Number, for example an Integer 70000 becomes 4464.
        return isNotNull ? ((Number) value).shortValue() : null;
    }

    /**
     * @deprecated use {@link #asShort} instead
     */
    @Deprecated
    public Short getShort() {
        return asShort();
    }

    /**
     * 返回Integer类型的值。
     *
     * @return 如果值的类型为INT或UNSIGNED_INTEGER，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是INT或UNSIGNED_INTEGER，则抛出IllegalStateException。
     */
    public Integer asInt() {
        validateDataType(DataType.INT);
        // Any Number type that passes the castability check is narrowed or truncated by intValue,
        // so a stored Long 2^32 + 5 returns 5.
        return isNotNull ? ((Number) value).intValue() : null;
    }

    public UUID asUUID() {
        validateDataType(DataType.UUID);
        // The value is returned as stored, without conversion.
        return isNotNull ? (UUID) value : null;
    }

    public List asList() {
        // Requires the exact LIST type and the LIST_VALUE operation rather than a castability
        // check. Cells built by the list factories, such as those using LIST_APPEND or LIST_SET,
        // therefore throw here.
        if (this.type != DataType.LIST || this.operation != CollectionOperation.LIST_VALUE) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName())
                    + "] is " + type.toString() + ", operation: " + operation
                    + ", cannot be converted to " + DataType.LIST);
        }

        return isNotNull ? (List) value : null;
    }

    public Set asSet() {
        // As with asList, only a SET cell whose operation is SET_VALUE can be read as a Set.
        // Mutation payloads such as SET_ADD throw.
        if (this.type != DataType.SET || this.operation != CollectionOperation.SET_VALUE) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName())
                    + "] is " + type.toString() + ", operation: " + operation
                    + ", cannot be converted to " + DataType.SET);
        }

        return isNotNull ? (Set) value : null;
    }

    public Map asMap() {
        // Only MAP_VALUE cells pass. A MAP_DISCARD cell, for example, holds a Set of keys and
        // would not be a Map.
        if (this.type != DataType.MAP || this.operation != CollectionOperation.MAP_VALUE) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName())
                    + "] is " + type.toString() + ", operation: " + operation
                    + ", cannot be converted to " + DataType.MAP);
        }

        return isNotNull ? (Map) value : null;
    }

    /**
     * @deprecated use {@link #asInt} instead
     */
    @Deprecated
    public Integer getInt() {
        return asInt();
    }

    /**
     * 返回 Long类型的值。
     *
     * @return 如果值的类型为LONG、UNSIGNED_LONG或ACC_LONG，则正常返回；如果Cell的值为null，则返回null；如果列类型不是LONG、UNSIGNED_LONG或ACC_LONG，则抛出IllegalStateException。
     */
    public Long asLong() {
        validateDataType(DataType.LONG);
        // Reached by LONG and by any type whose handler is castable to LONG. The value is read
        // through Number.longValue.
        return isNotNull ? ((Number) value).longValue() : null;
    }

    /**
     * @deprecated use {@link #asLong} instead
     */
    @Deprecated
    public Long getLong() {
        return asLong();
    }

    /**
     * 返回FLOAT类型的值。
     *
     * @return 如果值的类型为FLOAT或UNSIGNED_FLOAT，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是FLOAT或UNSIGNED_FLOAT，则抛出IllegalStateException。
     */
    public Float asFloat() {
        validateDataType(DataType.FLOAT);
        // floatValue may lose precision when the stored value is a double or a large long.
        return isNotNull ? ((Number) value).floatValue() : null;
    }

    /**
     * @deprecated use {@link #asFloat} instead
     */
    @Deprecated
    public Float getFloat() {
        return asFloat();
    }

    /**
     * 返回DOUBLE类型的值。
     *
     * @return 如果值的类型为DOUBLE、UNSIGNED_DOUBLE或ACC_DOUBLE，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是DOUBLE或UNSIGNED_DOUBLE或ACC_DOUBLE，则抛出IllegalStateException。
     */
    public Double asDouble() {
        validateDataType(DataType.DOUBLE);
        // Widening through Number.doubleValue; for example, a stored Float 0.1f returns about
        // 0.10000000149.
        return isNotNull ? ((Number) value).doubleValue() : null;
    }

    /**
     * @deprecated use {@link #asDouble} instead
     */
    @Deprecated
    public Double getDouble() {
        return asDouble();
    }

    /**
     * 返回VARCHAR类型的值。
     *
     * @return 如果值的类型为STRING，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是STRING，则抛出IllegalStateException。
     */
    public String asString() {
        validateDataType(DataType.STRING);
        // The castability check is the only guard; the value is returned by a direct cast, and a
        // null value returns null.
        return (String) value;
    }

    /**
     * @deprecated use {@link #asString} instead
     */
    @Deprecated
    public String getString() {
        return asString();
    }

    /**
     * 返回BINARY类型的值。
     *
     * @return 如果值的类型为VARBINARY，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是VARBINARY，则抛出IllegalStateException。
     */
    public byte[] asBinary() {
        validateDataType(DataType.VARBINARY);
        // Returns the internal array itself, so changes made by the caller alter this cell's
        // value.
        return (byte[]) value;
    }

    /**
     * @deprecated use {@link #asBinary} instead
     */
    @Deprecated
    public byte[] getBinary() {
        return asBinary();
    }

    /**
     * 返回DECIMAL类型的值。
     *
     * @return 如果值的类型为DECIMAL或DECIMAL_V2，则直接返回；
     *         其它可转换为DECIMAL的类型会被转换后返回；
     *         如果列类型不能转换为DECIMAL，则抛出IllegalStateException。
     */
    public BigDecimal asDecimal() {
        // Castability is checked first, so incompatible types throw before any conversion is
        // attempted.
        validateDataType(DataType.DECIMAL);

        // If the internal type is DECIMAL or DECIMAL_V2, return the value directly
        // without conversion.
        if (type == DataType.DECIMAL || type == DataType.DECIMAL_V2) {
            // DECIMAL and DECIMAL_V2 already hold a BigDecimal, so the value is returned without
            // going through LDecimal.
            return (BigDecimal) value;
        }

        try {
            // Other castable types are converted by LDecimal using the handler of the stored type.
            // Any failure during conversion, checked or not, is rethrown as IllegalStateException
            // with the formatted value in the message.
            return (BigDecimal) LDecimal.INSTANCE.toObject(value,
                    LDataTypeFactory.INSTANCE.getTypeInstance(type));
        } catch (Throwable t) {
            throw new IllegalStateException("Failed converting "
                    + DataTypeUtils.valueToString(type, value) + " to Decimal", t);
        }
    }

    /**
     * @deprecated use {@link #asDecimal} instead
     */
    @Deprecated
    public BigDecimal getDecimal() {
        return asDecimal();
    }

    /**
     * 返回DATE类型的值。
     *
     * @return 如果值的类型为DATE，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是DATE，则抛出IllegalStateException。
     */
    public Date asDate() {
        validateDataType(DataType.DATE);
        // The stored value must already be a java.sql.Date; no conversion is done.
        return isNotNull ? (Date) value : null;
    }

    /**
     * @deprecated use {@link #asDate} instead
     */
    @Deprecated
    public Date getDate() {
        return asDate();
    }

    /**
     * 返回TIME类型的值。
     *
     * @return 如果值的类型为TIME，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是TIME，则抛出IllegalStateException。
     */
    public Time asTime() {
        validateDataType(DataType.TIME);
        return isNotNull ? (Time) value : null;
    }

    /**
     * @deprecated use {@link #asTime} instead
     */
    @Deprecated
    public Time getTime() {
        return asTime();
    }

    /**
     * 返回TIMESTAMP类型的值。
     *
     * @return 如果值的类型为TIMESTAMP，则正常返回；
     *         如果Cell的值为null，则返回null；
     *         如果列类型不是TIMESTAMP，则抛出IllegalStateException。
     */
    public Timestamp asTimestampValue() {
        validateDataType(DataType.TIMESTAMP);
        return isNotNull ? (Timestamp) value : null;
    }

    /**
     * @deprecated use {@link #asTimestampValue} instead
     */
    @Deprecated
    public Timestamp getTimestampValue() {
        return asTimestampValue();
    }

    /**
     * 返回NESTED类型的值。
     *
     * @return 如果值的类型为NESTED，则正常返回；如果Cell的值为null，则返回null；如果列类型不是NESTED，则抛出IllegalStateException。
     */
    public String asNested() {
        validateDataType(DataType.NESTED);
        // NESTED content is held as a String and returned by a direct cast.
        return (String) value;
    }

    public void setNested(String value) throws IllegalDataException {
        // Like the other typed setters, this delegates to setValue with a fixed DataType, so it
        // replaces both the value and the type.
        setValue(value, DataType.NESTED);
    }

    /**
     * 获取值的数据类型
     */
    public DataType getType() {
        return type;
    }

    /**
     * 设置内部值和值的类型。
     * 如果用户保存的表字段为BINARY，可以调用setBinary方法初始化；
     * 其它建议直接使用对应类型的set方法，如setByte、setBoolean等。
     *
     * @throws IllegalDataException 如果type为null或值不合法。value为null时不校验。
     */
    public void setValue(Object value, DataType type) throws IllegalDataException {
        // A null type is rejected before anything is assigned, so the object is left unchanged in
        // that case.
        if (type == null) {
            throw new IllegalDataException("Data type must not be null.");
        }
        // value, type and isNotNull are assigned before validateValue runs. If validation throws,
        // the rejected value and its type remain stored in this object.
        this.value = value;
        this.type = type;
        if (value != null) {
            this.isNotNull = true;
            validateValue();
        } else {
            this.isNotNull = false;
        }
    }

    /**
     * 内部值以Byte类型初始化。类型为BYTE字段会被初始化；类型为UNSIGNED_BYTE的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setByte(Byte value) throws IllegalDataException {
        // setByte and the setters below it fix the DataType regardless of the column's previous
        // type. Only the value's shape is checked, by validateValue.
        setValue(value, DataType.BYTE);
    }

    /**
     * 内部值以UUID类型初始化。类型为UUID字段会被初始化，如果其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setUUID(UUID value) throws IllegalDataException {
        setValue(value, DataType.UUID);
    }

    /**
     * 内部值以Boolean类型初始化。类型为非BOOLEAN字段，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setBoolean(Boolean value) throws IllegalDataException {
        setValue(value, DataType.BOOLEAN);
    }

    /**
     * 内部值以Short类型初始化。类型为SHORT字段会被初始化；类型为UNSIGNED_SHORT的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setShort(Short value) throws IllegalDataException {
        setValue(value, DataType.SHORT);
    }

    /**
     * 内部值以Integer类型初始化。类型为INT字段会被初始化；类型为UNSIGNED_INT的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setInt(Integer value) throws IllegalDataException {
        setValue(value, DataType.INT);
    }

    /**
     * 内部值以Long类型初始化。类型为LONG字段会被初始化；类型为UNSIGNED_LONG的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setLong(Long value) throws IllegalDataException {
        setValue(value, DataType.LONG);
    }

    /**
     * 内部值以Float类型初始化。类型为FLOAT字段会被初始化；类型为UNSIGNED_FLOAT的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setFloat(Float value) throws IllegalDataException {
        setValue(value, DataType.FLOAT);
    }

    /**
     * 内部值以Double类型初始化。类型为DOUBLE字段会被初始化；类型为UNSIGNED_DOUBLE的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setDouble(Double value) throws IllegalDataException {
        setValue(value, DataType.DOUBLE);
    }

    /**
     * 内部值以String类型初始化。类型为STRING字段会被初始化；类型为CHAR的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setString(String value) throws IllegalDataException {
        setValue(value, DataType.STRING);
    }

    /**
     * 内部值以byte[]类型初始化。类型为BINARY和VARBINARY字段都会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值为byte[0]或不合法
     */
    public void setBinary(byte[] value) throws IllegalDataException {
        // Stores the value as BINARY, not VARBINARY. An empty array is rejected by validateValue,
        // so null must be used to clear the value.
        setValue(value, DataType.BINARY);
    }

    /**
     * 内部值以BigDecimal类型初始化。类型为DECIMAL字段会被初始化；类型为ACC_LONG或ACC_DOUBLE的字段也会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setDecimal(BigDecimal value) throws IllegalDataException {
        // Sets the DECIMAL type. asDecimal later returns this BigDecimal directly without
        // conversion.
        setValue(value, DataType.DECIMAL);
    }

    /**
     * 内部值以Date类型初始化。类型为DATE字段会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setDate(java.sql.Date value) throws IllegalDataException {
        setValue(value, DataType.DATE);
    }

    /**
     * 内部值以Time类型初始化。类型为TIME字段会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setTime(Time value) throws IllegalDataException {
        setValue(value, DataType.TIME);
    }

    /**
     * 内部值以Timestamp类型初始化。类型为TIMESTAMP字段会被初始化。如果类型为其它类型，则此初始化的结果不可知。
     *
     * @throws IllegalDataException 如果值不合法
     */
    public void setTimestampValue(Timestamp value) throws IllegalDataException {
        setValue(value, DataType.TIMESTAMP);
    }

    /**
     * @return (fullName=value [@ts date] [TTL: ttl])
     */
    @Override
    public String toString() {
        // The timestamp part appears only when ts differs from Long.MAX_VALUE. For example, ts 0
        // adds " @0 " followed by the epoch date. The TTL part is added only when a "_ttl"
        // attribute exists.
        return "(" + Bytes.toString(getFullName()) + "="
                + DataTypeUtils.valueToString(type, value)
                + (ts != Long.MAX_VALUE ? " @" + ts + " " + new java.util.Date(ts) : "")
                + (getTTL() != Long.MAX_VALUE ? " TTL: " + getTTL() : "") + ")";
    }

    private void validateDataType(DataType targetType) {
        // Both DataTypes are mapped to handler instances. Castability, not equality, decides
        // whether the read is allowed.
        LDataType current = TYPE_FACTORY.getTypeInstance(type);
        LDataType target = TYPE_FACTORY.getTypeInstance(targetType);

        if (!current.isCastableTo(target)) {
            // IllegalStateException is unchecked, so callers of the as* getters receive it without
            // any declared exception.
            throw new IllegalStateException("The type of column ["
                    + Bytes.toString(this.getFullName()) + "] is " + type.toString()
                    + " cannot be converted to " + targetType.toString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof already rejects null. The explicit null test only makes that case visible.
        if (obj == null || (obj instanceof ColumnValue) == false) {
            return false;
        }

        ColumnValue other = (ColumnValue) obj;

        // Compare columnKey
        if (!this.columnKey.equals(other.columnKey)) {
            return false;
        }

        // Timestamps must match exactly, so the same key and value at two timestamps are different
        // cells.
        if (this.ts != other.ts) {
            return false;
        }

        if (this.isNotNull != other.isNotNull) {
            return false;
        }

        // Null-safe comparison of the collection handlers. A cell with no collection type equals
        // only another cell with no collection type.
        if (this.lCollectionType != null) {
            if (!this.lCollectionType.equals(other.lCollectionType)) {
                return false;
            }
        } else {
            if (other.lCollectionType != null) {
                return false;
            }
        }

        // Operations are enum constants, so reference comparison is sufficient, and two null
        // operations compare equal.
        if (this.operation != other.operation) {
            return false;
        }

        // Type and value are compared only when both values are non-null. Two null-valued cells
        // with the same key, timestamp and collection info are equal even when their types differ.
        if (isNotNull) {
            if (this.type != other.type) {
                return false;
            }
            // Arrays do not override equals, so the binary types are compared by content with
            // Arrays.equals.
            if (this.type == DataType.VARBINARY || this.type == DataType.BINARY
                    || this.type == DataType.ENCODED_VARBINARY) {
                if (!Arrays.equals((byte[]) this.value, (byte[]) other.value)) {
                    return false;
                }
            } else {
                if (!this.value.equals(other.value)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only fields that equals compares; equal values have equal keys and timestamps.
        int result = columnKey == null ? 0 : columnKey.hashCode();
        // Folds the 64-bit timestamp into 32 bits by XORing its halves. For ts = 2^32 + 1, ts >>>
        // 32 is 1, the XOR is 2^32, and the cast gives 0, so the hash is 31 times the key hash.
        return 31 * result + (int) (ts ^ (ts >>> 32));
    }

    // - Writable
    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must run before super.writeTo, because the superclass writes the attributes and the
        // collection metadata and tags are carried there.
        setupAttributes();
        super.writeTo(out);
        columnKey.writeTo(out);
        // Variable-length encodings; readFrom reads them back with readVLong and readVInt in the
        // same order.
        WritableUtils.writeVLong(out, ts);
        // The type is sent as its enum ordinal, which readFrom maps back through
        // getClientTypeByOrdinal. The order of DataType constants is therefore part of the wire
        // format.
        WritableUtils.writeVInt(out, type.ordinal());

        byte[] valueBytes;
        if (isNotNull) {
            // A boolean null flag precedes the value bytes. A null value writes only false and no
            // bytes.
            out.writeBoolean(true);
            switch (type) {
                // SET payloads always use the set handler, while MAP and LIST encodings depend on
                // the operation, so each has its own helper.
                case SET:
                    valueBytes = lCollectionType.toTransferBytes(value);
                    break;
                case MAP:
                    valueBytes = valueAsBytesForMap();
                    break;
                case LIST:
                    valueBytes = valueAsBytesForList();
                    break;
                default:
                    LDataType type = LDataTypeFactory.INSTANCE.getTypeInstance(this.type);
                    valueBytes = type.toTransferBytes(value);
                    break;
            }
            // Written so that readFrom can recover the exact slice with Bytes.readByteArray.
            Bytes.writeByteArray(out, valueBytes);
        } else {
            out.writeBoolean(false);
        }
    }

    private byte[] valueAsBytesForMap() throws IllegalDataException {
        byte[] valueBytes;
        // A MAP_DISCARD payload is a Set of keys, so it is encoded with a set handler built from
        // the map's key type instead of the map handler.
        if (operation == CollectionOperation.MAP_DISCARD) {
            LSet lset = (LSet) LDataTypeFactory.INSTANCE
                    .getTypeInstance(DataType.set(((LMap) lCollectionType).getKeyType()));
            valueBytes = lset.toTransferBytes((Set) value);
        } else {
            valueBytes = lCollectionType.toTransferBytes(value);
        }
        return valueBytes;
    }

    private Object valueFromBytesForMap(byte[] bytes) throws IllegalDataException {
        Object value;
        // Mirrors valueAsBytesForMap. MAP_DISCARD bytes decode to a Set of keys and all other map
        // operations decode through the map handler.
        if (operation == CollectionOperation.MAP_DISCARD) {
            LSet lset = (LSet) (LDataTypeFactory.INSTANCE.getTypeInstance(DataType
                    .set(((LMap) lCollectionType).getKeyType())));
            value = lset.fromTransferBytes(bytes);
        } else {
            value = lCollectionType.fromTransferBytes(bytes);
        }
        return value;
    }

    private byte[] valueAsBytesForList() throws IllegalDataException {
        byte[] valueBytes;
        // The layout is a 4-byte index followed by the element's transfer bytes. For example,
        // index 2 with a 3-byte element gives a 7-byte array holding the index at offsets 0–3 and
        // the element at 4–6.
        if (operation == CollectionOperation.LIST_SET_BY_INDEX) {
            Pair<Integer, Object> pair = (Pair<Integer, Object>) value;
            LDataType elementType = ((LList) lCollectionType).getElementType();

            // A null element is encoded as the index alone, 4 bytes, which the reader decodes back
            // to a null element.
            if (pair.getSecond() == null) {
                valueBytes = new byte[4];
                Bytes.putInt(valueBytes, 0, pair.getFirst());
            } else {
                byte[] bytes = elementType.toTransferBytes(pair.getSecond());
                valueBytes = new byte[bytes.length + 4];
                Bytes.putInt(valueBytes, 0, pair.getFirst());
                Bytes.putBytes(valueBytes, 4, bytes, 0, bytes.length);
            }
        } else if (operation == CollectionOperation.LIST_DISCARD) {
            // LIST_DISCARD carries a Set of elements, encoded with a set handler over the list's
            // element type.
            LSet lset = (LSet) LDataTypeFactory.INSTANCE
                    .getTypeInstance(DataType.set(((LList) lCollectionType).getElementType()));
            valueBytes = lset.toTransferBytes(value);
        } else if (operation == CollectionOperation.LIST_DISCARD_BY_INDEX) {
            // LIST_DISCARD_BY_INDEX carries only the Integer index.
            valueBytes = Bytes.toBytes((Integer) value);
        } else {
            valueBytes = lCollectionType.toTransferBytes(value);
        }
        return valueBytes;
    }

    private Object valueFromBytesForList(byte[] bytes) throws IllegalDataException {
        Object value;
        if (operation == CollectionOperation.LIST_SET_BY_INDEX) {
            // The first 4 bytes always hold the index. A remaining length of 0 means the writer
            // had a null element, so null is restored instead of decoding an empty slice.
            int index = Bytes.toInt(bytes, 0, 4);
            LDataType elementType = ((LList) lCollectionType).getElementType();
            int valueBytesLength = bytes.length - 4;
            Object obj = valueBytesLength == 0 ? null : elementType.fromTransferBytes(bytes, 4,
                    valueBytesLength);
            value = new Pair<>(index, obj);
        } else if (operation == CollectionOperation.LIST_DISCARD) {
            LSet lset = (LSet) LDataTypeFactory.INSTANCE
                    .getTypeInstance(DataType.set(((LList) lCollectionType).getElementType()));
            value = lset.fromTransferBytes(bytes);
        } else if (operation == CollectionOperation.LIST_DISCARD_BY_INDEX) {
            // Decodes the index written by Bytes.toBytes(Integer) in valueAsBytesForList.
            value = Bytes.toInt(bytes);
        } else {
            value = lCollectionType.fromTransferBytes(bytes);
        }
        return value;
    }

    private void setupAttributes() throws IOException {
        // Collection columns require both an operation and a collection type; the assert enforces
        // this only when assertions are enabled. The operation is stored as its single byte value
        // and the type as the handler's own byte form.
        if (type.isCollection()) {
            assert operation != null && lCollectionType != null;

            setAttribute(COLLECTION_OPERATION_ATTR, new byte[] { this.operation.getValue() });
            setAttribute(COLLECTION_DATA_TYPE_ATTR, lCollectionType.asBytes());
        } else {
            // Clears collection attributes left over when a cell that once had a collection type
            // is rewritten as a scalar, so readFrom does not misread them.
            removeAttribute(COLLECTION_DATA_TYPE_ATTR);
            removeAttribute(COLLECTION_OPERATION_ATTR);
        }

        // Tags are encoded as a VInt count followed by each tag, stored under "tags". A null or
        // empty list writes nothing and leaves any existing "tags" attribute untouched.
        if (tags != null && !tags.isEmpty()) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);

            try {
                WritableUtils.writeVInt(out, tags.size());
                for (LTag tag : tags) {
                    tag.writeTo(out);
                }
                // Closed before toByteArray so any buffered bytes reach byteStream.
                out.close();

                setAttribute("tags", byteStream.toByteArray());
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The superclass attributes are read first, so the collection attributes and tags used
        // below are already available.
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        this.columnKey.readFrom(in);
        this.ts = WritableUtils.readVLong(in);
        int typeOrdinal = WritableUtils.readVInt(in);
        // The ordinal is mapped back to a client DataType; it must match the ordinal writeTo sent.
        this.type = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(typeOrdinal);

        // Collection metadata must be restored before the value, because decoding a LIST or MAP
        // payload depends on the operation and the collection type.
        if (type.isCollection()) {
            byte[] typeBytes = getAttribute(COLLECTION_DATA_TYPE_ATTR);
            byte[] operationBytes = getAttribute(COLLECTION_OPERATION_ATTR);

            assert (typeBytes != null && typeBytes.length > 0 && operationBytes != null && operationBytes.length > 0);

            this.lCollectionType = (LCollectionType) LDataType.fromBytes(typeBytes);
            // Only the first byte is used, matching the one-byte array written by setupAttributes.
            this.operation = CollectionOperation.valueOf(operationBytes[0]);
        }

        // The null flag decides whether a value byte array follows, mirroring writeTo.
        this.isNotNull = in.readBoolean();
        if (isNotNull) {
            byte[] valueBytes = Bytes.readByteArray(in);
            switch (type) {
                case SET:
                    value = lCollectionType.fromTransferBytes(valueBytes);
                    break;
                case MAP:
                    value = valueFromBytesForMap(valueBytes);
                    break;
                case LIST:
                    value = valueFromBytesForList(valueBytes);
                    break;
                default:
                    // The local variable hides the field; this.type is the client DataType and the
                    // local is its handler.
                    LDataType type = LDataTypeFactory.INSTANCE.getTypeInstance(this.type);
                    value = type.fromTransferBytes(valueBytes);
                    break;
            }
        } else {
            value = null;
        }

        // Tags are rebuilt from the "tags" attribute using the same count-then-tags layout written
        // by setupAttributes. When the attribute is absent, the tags field keeps its current
        // value.
        byte[] t = getAttribute("tags");
        if (t != null) {
            tags = new ArrayList<LTag>();
            DataInputBuffer tagIn = new DataInputBuffer();

            try {
                tagIn.reset(t, 0, t.length);
                int size = WritableUtils.readVInt(tagIn);
                for (int i = 0; i < size; i++) {
                    LTag ltag = new LTag();
                    ltag.readFrom(tagIn);
                    tags.add(ltag);
                }
            } finally {
                tagIn.close();
            }
        }
    }

    // - Object
    @Override
    public ColumnValue clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. The key is then rebuilt from copies of the family
        // and qualifier bytes, and a byte[] value is copied. Other values, such as collections and
        // Pairs, and the tags list stay shared with the original.
        ColumnValue copy = (ColumnValue) super.clone();
        copy.columnKey = new ColumnKey(Bytes.copy(this.columnKey.getFamily()),
                Bytes.copy(this.columnKey.getQualifier()));
        if (value instanceof byte[]) {
            copy.value = Arrays.copyOf((byte[]) value, ((byte[]) value).length);
        }
        copy.ts = this.ts;
        return copy;
    }

    public static int compare(ColumnValue v1, ColumnValue v2) {
        // Both arguments must be non-null, their values must be non-null, and their types must be
        // identical; otherwise an exception is thrown before any comparison.
        Preconditions.checkNotNull(v1);
        Preconditions.checkNotNull(v2);

        if (v1.getValueObject() == null || v2.getValueObject() == null) {
            throw new IllegalStateException("Can not compare null values.");
        }

        if (v1.getType() != v2.getType()) {
            throw new IllegalStateException("Can not compare value with different type");
        }

        switch (v1.getType()) {
            case BYTE:
            case UNSIGNED_BYTE:
                // Byte subtraction cannot overflow an int: the extreme case -128 - 127 gives -255.
                return v1.getByte() - v2.getByte();
            case BOOLEAN:
                // false sorts before true; equal booleans give 0.
                return (v1.getBoolean().booleanValue() == v2.getBoolean().booleanValue()) ? 0
                        : (v1.getBoolean() ? 1 : -1);
            case SHORT:
            case UNSIGNED_SHORT:
                return v1.getShort() - v2.getShort();
            case INT:
            case UNSIGNED_INTEGER:
                // Explicit comparison instead of subtraction, because Integer.MIN_VALUE - 1 would
                // overflow to Integer.MAX_VALUE and reverse the order.
                return (v1.getInt() < v2.getInt()) ? -1
                        : ((v1.getInt().intValue() == v2.getInt().intValue()) ? 0 : 1);
            case LONG:
            case UNSIGNED_LONG:
            case ACC_LONG:
                return (v1.getLong() < v2.getLong()) ? -1
                        : ((v1.getLong().longValue() == v2.getLong().longValue()) ? 0 : 1);
            case FLOAT:
            case UNSIGNED_FLOAT:
                return Float.compare(v1.getFloat(), v2.getFloat());
            case DOUBLE:
            case UNSIGNED_DOUBLE:
            case ACC_DOUBLE:
                return Double.compare(v1.getDouble(), v2.getDouble());
            case STRING:
            case CHAR:
            case NESTED:
                // CHAR and NESTED are read through getString, which checks castability to STRING,
                // so a type that fails that check throws here instead of comparing.
                return v1.getString().compareTo(v2.getString());
            case VARBINARY:
            case BINARY:
            case ENCODED_VARBINARY:
                // Binary values are ordered lexicographically by Bytes.compareTo.
                return Bytes.compareTo(v1.getBinary(), v2.getBinary());
            case DECIMAL:
            case DECIMAL_V2:
                return v1.getDecimal().compareTo(v2.getDecimal());
            case UUID:
                try {
                    // UUIDs are ordered by their LUUID byte encoding; an encoding failure is
                    // rethrown as IllegalArgumentException.
                    return Bytes.compareTo(LUUID.INSTANCE.toBytes(v1.asUUID()),
                            LUUID.INSTANCE.toBytes(v2.asUUID()));
                } catch (IllegalDataException e) {
                    throw new IllegalArgumentException("illegal data for uuid type");
                }

            default:
                // LIST, SET, MAP and any other type not listed above reach this branch, so
                // collection cells cannot be ordered.
                throw new IllegalArgumentException("Unknown data type" + v1.getType());
        }
    }

    @Override
    public int compareTo(ColumnValue o) {
        // Delegates to compare, so sorting ColumnValues throws if any of them has a null value or
        // the types differ.
        return compare(this, o);
    }

    private void validateValue() throws IllegalDataException {
        // Callers invoke this only after assigning a non-null value; the assert documents that
        // precondition.
        assert value != null;

        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // Applies to any byte[] value whatever its declared type. An empty array is refused
            // and null must be used instead.
            if (bytes.length == 0) {
                throw new IllegalDataException(
                        "Must not use byte[0] for BINARY/VARBINARY, please use null instead. "
                                + "columnName=" + this.columnKey.toString());
            }
        }

        // Collection checks run only when lCollectionType is already set at the time of
        // validation.
        if (lCollectionType != null) {
            validateCollectionValue();
        }
    }

    private void validateCollectionValue() throws IllegalDataException {
        if (lCollectionType instanceof LList) {
            if (operation == CollectionOperation.LIST_SET_BY_INDEX) {
                // LIST_SET_BY_INDEX needs a Pair of index and element, as built by lSetByIndex.
                // Anything else is rejected before its parts are inspected.
                if (!(value instanceof Pair)) {
                    throw new IllegalDataException("expect type: pair, data type: "
                            + value.getClass());
                }

                Object index = ((Pair) value).getFirst();
                Object item = ((Pair) value).getSecond();
                ((LList) lCollectionType).getElementType().validate(item);
                // The element is checked against the list's element type and the index against the
                // integer handler.
                LInteger.INSTANCE.validate(index);
            } else if (operation == CollectionOperation.LIST_DISCARD) {
                // The discard payload is a Set, so it is validated by a set handler over the
                // element type, matching how it is encoded.
                LSet lset = (LSet) LDataTypeFactory.INSTANCE
                        .getTypeInstance(DataType.set(((LList) lCollectionType).getElementType()));
                lset.validate(value);
            } else if (operation == CollectionOperation.LIST_DISCARD_BY_INDEX) {
                // LIST_DISCARD_BY_INDEX carries only an index, which must pass the integer
                // handler's validation.
                LInteger.INSTANCE.validate(value);
            } else {
                lCollectionType.validate(value);
            }
        } else if (lCollectionType instanceof LMap) {
            // MAP_DISCARD carries a Set of keys validated with the map's key type; all other map
            // operations validate the whole Map.
            if (operation == CollectionOperation.MAP_DISCARD) {
                LSet lset = (LSet) LDataTypeFactory.INSTANCE
                        .getTypeInstance(DataType.set(((LMap) lCollectionType).getKeyType()));
                lset.validate(value);
            } else {
                lCollectionType.validate(value);
            }
        } else {
            // SET columns, and any other collection handler, validate the payload directly.
            lCollectionType.validate(value);
        }
    }

    public boolean hasTTL() {
        // TTL presence is decided solely by the "_ttl" attribute.
        return hasAttribute("_ttl");
    }

    public Long getTTL() {
        // The attribute bytes are decoded as a long. When the attribute is absent, Long.MAX_VALUE
        // is returned as the "no TTL" value that toString checks for.
        byte[] ttlBytes = getAttribute("_ttl");
        if (ttlBytes != null) {
            return Bytes.toLong(ttlBytes);
        }

        return Long.MAX_VALUE;
    }

    // Each factory below pairs a column name and payload with one CollectionOperation. The
    // variants without ts use Long.MAX_VALUE, and all of them go through validation in the
    // seven-argument constructor.
    public static ColumnValue sSet(String name, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.SET_SET);
    }

    public static ColumnValue sSet(String name, long ts, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.SET_SET);
    }

    public static ColumnValue sAdd(String name, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.SET_ADD);
    }

    public static ColumnValue sAdd(String name, long ts, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.SET_ADD);
    }

    public static ColumnValue sAddElement(String name, Object value, CollectionDataType type)
            throws LindormException {
        // Wraps the single element in a one-element HashSet so it takes the same SET_ADD path as
        // sAdd.
        Set set = new HashSet();
        set.add(value);
        return sAdd(name, set, type);
    }

    public static ColumnValue sAddElement(String name, long ts, Object value, CollectionDataType type)
            throws LindormException {
        Set set = new HashSet();
        set.add(value);
        return sAdd(name, ts, set, type);
    }

    public static ColumnValue sDiscard(String name, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.SET_DISCARD);
    }

    public static ColumnValue sDiscard(String name, long ts, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.SET_DISCARD);
    }

    public static ColumnValue sDiscardElement(String name, Object value, CollectionDataType type)
            throws LindormException {
        // A single element to remove is wrapped in a HashSet and sent as SET_DISCARD.
        HashSet<Object> set = new HashSet<>();
        set.add(value);
        return sDiscard(name, set, type);
    }

    public static ColumnValue sDiscardElement(String name, long ts, Object value, CollectionDataType type)
            throws LindormException {
        HashSet<Object> set = new HashSet<>();
        set.add(value);
        return sDiscard(name, ts, set, type);
    }

    public static ColumnValue lSet(String name, List value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_SET);
    }

    public static ColumnValue lSet(String name, long ts, List value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_SET);
    }

    public static ColumnValue lSetByIndex(String name, int index, Object value,
                                          CollectionDataType type) throws LindormException {
        // The index is boxed into a Pair with the element. A null element is allowed and is
        // encoded as the index alone.
        return new ColumnValue(name, new Pair<Integer, Object>(index, value), type,
                CollectionOperation.LIST_SET_BY_INDEX);
    }

    public static ColumnValue lSetByIndex(String name, long ts, int index, Object value,
                                          CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, new Pair<Integer, Object>(index, value), type,
                CollectionOperation.LIST_SET_BY_INDEX);
    }

    // The payload List is encoded by the list handler; the operation marks it as LIST_APPEND.
    public static ColumnValue lAppend(String name, List value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_APPEND);
    }

    public static ColumnValue lAppendElement(String name, Object value, CollectionDataType type)
            throws LindormException {
        // Wraps one element in a single-item ArrayList, giving the same payload shape as lAppend.
        List list = new ArrayList();
        list.add(value);
        return lAppend(name, list, type);
    }

    public static ColumnValue lAppend(String name, long ts, List value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_APPEND);
    }

    public static ColumnValue lAppendElement(String name, long ts, Object value, CollectionDataType type)
            throws LindormException {
        List list = new ArrayList();
        list.add(value);
        return lAppend(name, ts, list, type);
    }

    public static ColumnValue lPrependElement(String name, Object value, CollectionDataType type)
            throws LindormException {
        // Single-element form of lPrepend, using a one-item ArrayList.
        List list = new ArrayList();
        list.add(value);
        return lPrepend(name, list, type);
    }

    public static ColumnValue lPrepend(String name, List value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_PREPEND);
    }

    public static ColumnValue lPrependElement(String name, long ts, Object value, CollectionDataType type)
            throws LindormException {
        List list = new ArrayList();
        list.add(value);
        return lPrepend(name, ts, list, type);
    }

    public static ColumnValue lPrepend(String name, long ts, List value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_PREPEND);
    }

    public static ColumnValue lDiscard(String name, Set value, CollectionDataType type)
            throws LindormException {
        // The payload is a Set of elements, encoded with a set handler over the list's element
        // type rather than as a List.
        return new ColumnValue(name, value, type, CollectionOperation.LIST_DISCARD);
    }

    public static ColumnValue lDiscard(String name, long ts, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_DISCARD);
    }

    public static ColumnValue lDiscardElement(String name, Object value, CollectionDataType type)
            throws LindormException {
        // A single element to remove is wrapped in a HashSet to match lDiscard's Set payload.
        Set<Object> s = new HashSet<>();
        s.add(value);
        return lDiscard(name, s, type);
    }

    public static ColumnValue lDiscardElement(String name, long ts, Object value, CollectionDataType type)
            throws LindormException {
        Set<Object> s = new HashSet<>();
        s.add(value);
        return lDiscard(name, ts, s, type);
    }

    public static ColumnValue lDiscardByIndex(String name, int index, CollectionDataType type)
            throws LindormException {
        // The int index is boxed to Integer, the shape that LIST_DISCARD_BY_INDEX validation and
        // encoding expect.
        return new ColumnValue(name, index, type, CollectionOperation.LIST_DISCARD_BY_INDEX);
    }

    public static ColumnValue lDiscardByIndex(String name, long ts, int index, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, index, type, CollectionOperation.LIST_DISCARD_BY_INDEX);
    }

    public static ColumnValue mSet(String name, Map value, CollectionDataType type)
            throws LindormException {
        // The whole Map is the payload, validated and encoded by the map handler under MAP_SET.
        return new ColumnValue(name, value, type, CollectionOperation.MAP_SET);
    }

    public static ColumnValue mSet(String name, long ts, Map value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.MAP_SET);
    }

    public static ColumnValue mPut(String name, Map value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.MAP_PUT);
    }

    public static ColumnValue mPut(String name, long ts, Map value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.MAP_PUT);
    }

    public static ColumnValue mPutElement(String name, Object key, Object value,
                                          CollectionDataType type) throws LindormException {
        // Builds a one-entry HashMap so a single key and value go through mPut.
        Map<Object, Object> map = new HashMap<>();
        map.put(key, value);
        return mPut(name, map, type);
    }

    public static ColumnValue mPutElement(String name, long ts, Object key, Object value,
                                          CollectionDataType type) throws LindormException {
        Map<Object, Object> map = new HashMap<>();
        map.put(key, value);
        return mPut(name, ts, map, type);
    }

    public static ColumnValue mDiscard(String name, Set value, CollectionDataType type)
            throws LindormException {
        // The payload is a Set of keys, not a Map; it is encoded with a set handler over the map's
        // key type.
        return new ColumnValue(name, value, type, CollectionOperation.MAP_DISCARD);
    }

    public static ColumnValue mDiscard(String name, long ts, Set value, CollectionDataType type)
            throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.MAP_DISCARD);
    }

    public static ColumnValue mDiscardElement(String name, Object key, CollectionDataType type)
            throws LindormException {
        // Wraps one key in a HashSet to match mDiscard's payload shape.
        Set<Object> set = new HashSet<>();
        set.add(key);
        return mDiscard(name, set, type);
    }

    public static ColumnValue mDiscardElement(String name, long ts, Object key, CollectionDataType type)
            throws LindormException {
        Set<Object> set = new HashSet<>();
        set.add(key);
        return mDiscard(name, ts, set, type);
    }
}
