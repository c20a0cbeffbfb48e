/*
 * Describes one primary key column: a non-empty byte-array name, a data type, an optional length
 * or precision and scale, a sort order and a hashed flag. The many constructors funnel into three
 * base ones, which choose the type setter by how many sizes are given: setType(type) for types
 * that take no size, setType(type, maxLength) for BINARY and CHAR, and setType(type, precision,
 * scale) for DECIMAL. Each setter validates its input and throws IllegalArgumentException on a bad
 * combination. equals, compareTo and hashCode use only the name, type and sort order.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;

import java.util.Arrays;

/**
 * 主键bean
 */
public class PrimaryKeySchema implements Comparable<PrimaryKeySchema> {

    /**
     * Byte form of the column name; compareTo compares it with Bytes.compareTo and hashCode hashes
     * it with Arrays.hashCode, so two separate arrays holding the same bytes still match.
     */
    private byte[]   name;
    private DataType      type;
    /**
     * Holds the length for BINARY and CHAR and the precision for DECIMAL, which is why
     * getPrecision returns this field; it is null when the type takes no size.
     */
    private Integer       maxLength = null;
    private Integer       scale     = null;
    private SortOrder     sortOrder;
    private boolean       hashed    = false;

    /**
     * Leaves name, type and sort order null; compareTo orders a null type or sort order before any
     * value, and hashCode counts it as 0.
     */
    public PrimaryKeySchema() {
    }

    public PrimaryKeySchema(byte[] name, DataType type) {
        // SortOrder.getDefault() supplies the order for every constructor that does not take one.
        this(name, type, SortOrder.getDefault());
    }

    public PrimaryKeySchema(byte[] name, DataType type, boolean hashed) {
        this(name, type, SortOrder.getDefault(), hashed);
    }

    public PrimaryKeySchema(String name, DataType type) {
        this(Bytes.toBytes(name), type, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, SortOrder sortOrder) {
        this(Bytes.toBytes(name), type, sortOrder);

    }

    public PrimaryKeySchema(byte[] name, DataType type, SortOrder sortOrder, boolean hashed) {
        // Runs the full name, type and order validation first and only then sets the flag; no
        // other constructor sets it.
        this(name, type, sortOrder);
        setHashed(hashed);
    }

    public PrimaryKeySchema(byte[] name, DataType type, int maxLength) {
        this(name, type, maxLength, SortOrder.getDefault());
    }

    public PrimaryKeySchema(byte[] name, DataType type, int precision, int scale) {
        this(name, type, precision, scale, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, int maxLength) {
        this(Bytes.toBytes(name), type, maxLength, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, int precision, int scale) {
        this(Bytes.toBytes(name), type, precision, scale, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, int maxLength,
                            SortOrder sortOrder) {
        this(Bytes.toBytes(name), type, maxLength, sortOrder);
    }

    public PrimaryKeySchema(String name, DataType type, int precision, int scale,
                            SortOrder sortOrder) {
        this(Bytes.toBytes(name), type, precision, scale, sortOrder);
    }

    public PrimaryKeySchema(byte[] name, DataType type, int maxLength,
                            SortOrder sortOrder) {
        // Checked before any field is set, so a wrong type fails before setName runs;
        // setType(type, maxLength) repeats the same check.
        if (type != DataType.BINARY && type != DataType.CHAR) {
            throw new IllegalArgumentException(
                    "Only DataType#BINARY and DataType#CHAR type support this constructor.");
        }
        setName(name);
        setSortOrder(sortOrder);
        setType(type, maxLength);
    }

    public PrimaryKeySchema(byte[] name, DataType type, SortOrder sortOrder) {
        setName(name);
        // setType(type) refuses types for which DataTypeUtils.needLength is true, so sized types
        // must use a constructor that takes a length or a precision.
        setType(type);
        setSortOrder(sortOrder);
    }

    public PrimaryKeySchema(byte[] name, DataType type, int precision, int scale,
                            SortOrder sortOrder) {

        if (type == DataType.DECIMAL) {
            setName(name);
            setSortOrder(sortOrder);
            setType(type, precision, scale);
        } else {
            throw new IllegalArgumentException(
                    "Only DataType#DECIMAL type supports this constructor.");
        }

    }

    public byte[] getName() {
        return name;
    }

    public String getNameAsString() {
        return Bytes.toString(name);
    }

    public void setName(String name) {
        setName(Bytes.toBytes(name));
    }

    public void setName(byte[] name) {
        if (name == null || name.length == 0) {
            throw new IllegalArgumentException("Primary key column name must not be null or empty.");
        }
        this.name = name;
    }

    public DataType getDataType() {
        return type;
    }

    public void setType(DataType type) {
        if (type == null) {
            throw new IllegalArgumentException(
                    "Primary key's data type must not be null.");
        }
        if (DataTypeUtils.needLength(type)) {
            throw new IllegalArgumentException("You must specify length for type "
                    + type);
        }
        if (!type.pkSupported()) {
            throw new IllegalArgumentException("primary key column can't be type " + type);
        }
        this.type = type;
        // Clears the sizes so that a column retyped from CHAR or DECIMAL to a type without a size
        // does not keep its old length or scale.
        this.maxLength = null;
        this.scale = null;
    }

    public void setType(DataType type, int maxLength) {
        if (type == DataType.BINARY || type == DataType.CHAR) {
            DataTypeUtils.validateLength(maxLength);

            this.type = type;
            this.maxLength = maxLength;
        } else {
            throw new IllegalArgumentException("You cannot specify length for type " + type);
        }
    }

    public void setType(DataType type, int precision, int scale) {
        if (type == DataType.DECIMAL) {
            DataTypeUtils.validatePrecisionAndScale(precision, scale);
            this.type = type;
            // Precision shares the maxLength field: if validation passes for DECIMAL(10, 2),
            // maxLength becomes 10 and scale becomes 2.
            this.maxLength = precision;
            this.scale = scale;
        } else {
            throw new IllegalArgumentException(
                    "You can only specify precision/scale for DECIMAL, not " + type);
        }
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getPrecision() {
        return maxLength;
    }

    public Integer getScale() {
        return scale;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Primary key's sort order must not be null.");
        }
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(Bytes.toString(name));
        str.append(" ");
        str.append(type);
        str.append(DataTypeUtils.lengthToString(maxLength, scale));
        // Any order other than DESC prints nothing, so such a column shows only its name, type and
        // size text.
        if (sortOrder == SortOrder.DESC) {
            str.append(" ");
            str.append(sortOrder.toString());
        }
        // The hashed flag is printed only when it is true; it is not part of equals, compareTo or
        // hashCode.
        str.append((hashed ? " hashed:true" : ""));
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof PrimaryKeySchema)) {
            return false;
        }
        // Equality is exactly compareTo returning zero, so maxLength, scale and hashed do not
        // affect it: CHAR(10) and CHAR(20) columns with the same name and order are equal.
        return compareTo((PrimaryKeySchema) obj) == 0;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(name);
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (sortOrder == null ? 0 : sortOrder.hashCode());
        return result;
    }

    @Override
    public int compareTo(final PrimaryKeySchema other) {
        // Names decide first, then the type breaks ties, then the sort order, each with null
        // ordered before any value; for example, the same name with type null against INT gives
        // -1.
        int result = Bytes.compareTo(name, other.name);
        if (result == 0) {
            if (type == null) {
                result = (other.type == null ? 0 : -1);
            } else if (other.type == null) {
                result = 1;
            } else {
                result = type.compareTo(other.type);
            }
        }
        if (result == 0) {
            if (sortOrder == null) {
                result = (other.sortOrder == null ? 0 : -1);
            } else if (other.sortOrder == null) {
                result = 1;
            } else {
                result = sortOrder.compareTo(other.sortOrder);
            }
        }
        return result;
    }

    public void setHashed(boolean hashed) {
        this.hashed = hashed;
    }

    public boolean isHashed() {
        return hashed;
    }
}
