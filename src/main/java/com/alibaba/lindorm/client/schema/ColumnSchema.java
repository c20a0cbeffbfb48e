package com.alibaba.lindorm.client.schema;

import java.util.Arrays;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;

/**
 * A schema for column has name and data type information.
 */
public class ColumnSchema implements Comparable<ColumnSchema> {
    /** the family name of this column. */
    private byte[] familyName;

    /** the column name. */
    private byte[] columnName;

    /** the column data type. */
    private DataType type;

    /** the column data type when dataType is a collection */
    private CollectionDataType collectionDataType;

    /** the max length of this column. */
    private Integer maxLength = null;

    /** the scale of this column. */
    private Integer scale = null;

    /**
     * Default Constructor.
     */
    public ColumnSchema() {
    }

    /**
     * Construct with column name and type with default family name.
     *
     * @param columnName The column name
     * @param type The column type
     */
    public ColumnSchema(byte[] columnName, DataType type) {
        // A null family is normalized to null by setFamilyName, which stands for the default
        // family.
        this(null, columnName, type);
    }

    /**
     * Construct with column name and type with default family name.
     *
     * @param columnName The column name
     * @param type The column collection type
     */
    public ColumnSchema(byte[] columnName, CollectionDataType type) {
        // The DataType is taken from the collection itself, so the consistency check in
        // setDataType always passes here.
        this(null, columnName, type.getDataTypeEnum(), type);
    }

    /**
     * Construct with column name, type and length.
     *
     * @param columnName The column Name
     * @param type The column type
     * @param length The column length
     */
    public ColumnSchema(byte[] columnName, DataType type, int length) {
        this(null, columnName, type, length);
    }

    /**
     * Construct with column name, type, precision and scale.
     *
     * @param columnName The column Name
     * @param type The column type
     * @param precision The column precision
     * @param scale The column scale
     */
    public ColumnSchema(byte[] columnName, DataType type, int precision, int scale) {
        this(null, columnName, type, precision, scale);
    }

    /**
     * Construct with column name and type with default family name.
     *
     * @param columnName The column name
     * @param type The column type
     */
    public ColumnSchema(String columnName, DataType type) {
        this(null, Bytes.toBytes(columnName), type);
    }

    /**
     * Construct with column name and type with default family name.
     *
     * @param columnName The column name
     * @param collectionDataType The column Collection Type
     */
    public ColumnSchema(String columnName, CollectionDataType collectionDataType) {
        this(null, Bytes.toBytes(columnName), collectionDataType.getDataTypeEnum(), collectionDataType);
    }

    /**
     * Construct with column name, type and length.
     *
     * @param columnName The column Name
     * @param type The column type
     * @param length The column length
     */
    public ColumnSchema(String columnName, DataType type, int length) {
        this(null, Bytes.toBytes(columnName), type, length);
    }

    /**
     * Construct with column name, type, precision and scale.
     *
     * @param columnName The column Name
     * @param type The column type
     * @param precision The column precision
     * @param scale The column scale
     */
    public ColumnSchema(String columnName, DataType type, int precision, int scale) {
        this(null, Bytes.toBytes(columnName), type, precision, scale);
    }

    /**
     * Construct with family, column qualify and type simple string.
     *
     * @param familyName The family name
     * @param columnName The column name
     * @param type The column type
     */
    public ColumnSchema(String familyName, String columnName, DataType type) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type);
    }

    /**
     * Construct with family, column qualify, type and length.
     *
     * @param familyName The family name
     * @param columnName The column Name
     * @param type The column type
     * @param length The column length
     */
    public ColumnSchema(String familyName, String columnName, DataType type, int length) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type, length);
    }

    /**
     * Construct with family, column qualify, type, precision and scale.
     *
     * @param familyName The family name
     * @param columnName The column Name
     * @param type The column type
     * @param precision The column precision
     * @param scale The column scale
     */
    public ColumnSchema(String familyName, String columnName, DataType type, int precision, int scale) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type, precision, scale);
    }

    /**
     * Construct with family, column qualify and type.
     *
     * @param familyName The family name
     * @param columnName The column name
     * @param type The column type
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type) {
        this(familyName, columnName, type, null);
    }

    /**
     * Construct with family, column qualify and type.
     *
     * @param familyName The family name
     * @param columnName The column name
     * @param type The column type
     * @param collectionDataType The column data type
     */
    public ColumnSchema(byte[] familyName,
                        byte[] columnName,
                        DataType type,
                        CollectionDataType collectionDataType) {
        // The name checks run before the type checks, so a bad column name is reported first.
        setFamilyName(familyName);
        setColumnName(columnName);
        setDataType(type, collectionDataType);
    }

    /**
     * Construct with family, column qualify, type and length.
     *
     * @param familyName The family name
     * @param columnName The column name
     * @param type The column type
     * @param length The column length
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, int length) {
        // Only BINARY and CHAR carry a length. Any other type is rejected before any field is set.
        if (type != DataType.BINARY
                                  && type != DataType.CHAR)
            throw new IllegalArgumentException("Only DataType#BINARY and DataType#CHAR type support "
                                               + "this constructor.");

        setFamilyName(familyName);
        setColumnName(columnName);
        setDataType(type, length);
    }

    /**
     * Construct with family, column qualify, type, precision and scale.
     *
     * @param familyName The family name
     * @param columnName The column name
     * @param type The column type
     * @param precision The column precision
     * @param scale The column scale
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, int precision, int scale) {
        // Precision is stored in maxLength, which is why getPrecision and getMaxLength return the
        // same field.
        if (type == DataType.DECIMAL) {
            setFamilyName(familyName);
            setColumnName(columnName);
            setDataType(type, precision, scale);
        } else {
            throw new IllegalArgumentException("Only DataType#DECIMAL type supports this constructor.");
        }
    }

    /**
     * Set the family name.
     *
     * @param familyName family name.
     */
    public void setFamilyName(byte[] familyName) {
        // An empty array is treated like null, so a column has either a non-empty family name or
        // none at all.
        if (familyName == null || familyName.length == 0) {
            this.familyName = null;
        } else {
            this.familyName = familyName;
        }
    }

    /**
     * Set the family name.
     *
     * @param familyName family name.
     */
    public void setFamilyName(String familyName) {
        setFamilyName(Bytes.toBytes(familyName));
    }

    /**
     * Get the family name.
     *
     * @return The family name of this column.
     */
    public byte[] getFamilyName() {
        return familyName;
    }

    /**
     * Get the family name.
     *
     * @return The String form of family name
     */
    public String getFamilyNameAsString() {
        return Bytes.toString(familyName);
    }

    /**
     * Set the column name.
     *
     * @param columnName column name.
     */
    public void setColumnName(byte[] columnName) {
        if (columnName == null || columnName.length == 0)
            throw new IllegalArgumentException("Column name must not be null or empty.");
        this.columnName = columnName;
    }

    /**
     * @param columnName column name.
     */
    public void setColumnName(String columnName) {
        setColumnName(Bytes.toBytes(columnName));
    }

    /**
     * Get the column name.
     *
     * @return The column name
     */
    public byte[] getColumnName() {
        return columnName;
    }

    /**
     * Get the column name.
     *
     * @return The String form of column name
     */
    public String getColumnNameAsString() {
        return Bytes.toString(columnName);
    }

    /**
     * Set data type.
     *
     * @param type column data type
     */
    public void setDataType(DataType type) {
        this.setDataType(type, null);
    }

    /**
     * Set data type.
     *
     * @param dataType column data type
     * @param collectionDataType column data type if collection data type
     */
    public void setDataType(DataType dataType, CollectionDataType collectionDataType) {
        if (dataType == null)
            throw new IllegalArgumentException("Column data type must not be null.");

        // Types that need a length must go through the overload that takes one; this path refuses
        // them.
        if (DataTypeUtils.needLength(dataType))
            throw new IllegalArgumentException("You must specify length for type " + dataType);

        // A collection DataType requires its matching CollectionDataType descriptor.
        if (dataType.isCollection() && collectionDataType == null) {
            throw new IllegalArgumentException("collectionDataType is null.");
        }

        // A descriptor whose own type differs from dataType is refused, e.g. a SET descriptor
        // paired with a LIST type.
        if (collectionDataType != null && collectionDataType.getDataTypeEnum() != dataType) {
            throw new IllegalArgumentException("dataType is " + dataType + " but collectionDataType is "
                                               + collectionDataType);
        }

        // maxLength and scale are cleared, since the types accepted by this overload carry
        // neither.
        this.type = dataType;
        this.collectionDataType = collectionDataType;
        this.maxLength = null;
        this.scale = null;
    }

    /**
     * Set data type and type length.
     *
     * @param type column data type
     * @param length column data type length
     */
    public void setDataType(DataType type, int length) {
        if (type != DataType.BINARY
            && type != DataType.CHAR)
            throw new IllegalArgumentException("You cannot specify length for type " + type);

        DataTypeUtils.validateLength(length);

        this.type = type;
        // The collection descriptor is not cleared here, so a value set earlier stays in place.
        this.maxLength = length;
    }

    /**
     * Set data type.
     *
     * @param type column data type
     * @param precision column data type precision
     * @param scale column data type scale
     */
    public void setDataType(DataType type, int precision, int scale) {
        if (type == DataType.DECIMAL) {
            DataTypeUtils.validatePrecisionAndScale(precision, scale);
            this.type = type;
            this.maxLength = precision;
            this.scale = scale;
        } else {
            throw new IllegalArgumentException("You cannot specify length for type " + type);
        }
    }

    /**
     * Get the column data type.
     *
     * @return The {@link DataType}
     */
    public DataType getDataType() {
        return this.type;
    }

    /**
     * Get the collection column data type.
     *
     * @return The {@link CollectionDataType}
     */
    public CollectionDataType getCollectionDataType() {
        return this.collectionDataType;
    }

    /**
     * Get the column data max length.
     *
     * @return The max length
     */
    public Integer getMaxLength() {
        return this.maxLength;
    }

    /**
     * Get the column data precision.
     *
     * @return The precision
     */
    public Integer getPrecision() {
        return this.maxLength;
    }

    /**
     * Get the column data scale.
     *
     * @return The scale
     */
    public Integer getScale() {
        return this.scale;
    }

    @Override
    public String toString() {
        // Throws if type is still null, which happens after the no-arg constructor.
        return SchemaUtils.getFullColumnName(familyName, columnName) + " "
               + type.toString() + DataTypeUtils.lengthToString(maxLength, scale);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof ColumnSchema))
            return false;
        // Equality follows compareTo, so maxLength and scale play no part in it. hashCode uses a
        // subset of the same fields.
        return this.compareTo((ColumnSchema) obj) == 0;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(familyName);
        result = 31 * result + Arrays.hashCode(columnName);
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    @Override
    public int compareTo(ColumnSchema other) {
        // Family, then column, then type, then collection type. A null type or collection sorts
        // before a non-null one.
        int result = Bytes.compareTo(familyName, other.familyName);
        if (result == 0) {
            result = Bytes.compareTo(columnName, other.columnName);
        }
        if (result == 0) {
            if (this.type == null) {
                result = other.type == null ?
                                    0 :
                                    -1;
            } else if (other.type == null) {
                result = 1;
            } else {
                // Both types are set here, so the enum order decides.
                result = this.type.compareTo(other.type);
            }
        }

        if (result == 0) {
            if (this.collectionDataType == null) {
                result = other.collectionDataType == null ?
                                                          0 :
                                                          -1;
            } else {
                // When this side has a collection and other does not, null is passed to the
                // subclass compareTo.
                result = this.collectionDataType.compareTo(other.collectionDataType);
            }
        }
        return result;
    }
}
