/*
 * Holds one row as a list of column values and answers lookups by column key through a map that is
 * built on first use and grouped by key. For rows from a SELECT, setOrderedColumns supplies the
 * result column order, and getOrderedColumnValues resolves that order through the same keyed
 * lookup. writeTo and readFrom serialize the superclass fields first, then a vint count, then each
 * value. readFrom and clone drop the keyed map and the ordered-value cache so they are rebuilt
 * from the new value list.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Row extends VersionedObjectWithAttributes implements Cloneable {

    /**
     * Kept in insertion order and may hold several values with equal column keys; lookups group
     * those by key.
     */
    private List<ColumnValue> columnValues;

    /**
     * Null until the first keyed lookup builds it from columnValues; readFrom and clone reset it
     * to null.
     */
    private Map<ColumnKey, List<ColumnValue>> valueMap = null;

    // Column order of a result row; only meaningful for rows returned by a SELECT statement.
    private List<ColumnKey>   orderedColumns        = null;
    /**
     * Cache filled by the first getOrderedColumnValues call, with one entry per ordered key.
     */
    private List<ColumnValue> orderedColumnValues   = null;

    public Row() {
        this.columnValues = CollectionUtils.newArrayList();
    }

    public Row(int capacity) {
        this.columnValues = CollectionUtils.newArrayListWithCapacity(capacity);
    }

    /**
     * Stores the caller's list itself, so later add calls also append to that list.
     */
    public Row(List<ColumnValue> values) {
        setColumnValues(values);
    }

    /**
     * Copies the varargs into a new list sized to the argument count.
     */
    public Row(ColumnValue... values) {
        setColumnValues(values);
    }

    /**
     * Returns this so several add calls can be chained.
     */
    public Row add(ColumnValue columnValue) {
        columnValues.add(columnValue);
        return this;
    }

    public Row add(byte[] columnName, Object value) throws LindormException {
        columnValues.add(new ColumnValue(columnName, value));
        return this;
    }

    public Row add(String columnName, Object value) throws LindormException {
        columnValues.add(new ColumnValue(columnName, value));
        return this;
    }

    public Row add(byte[] familyName, byte[] columnName, Object value) throws LindormException {
        columnValues.add(new ColumnValue(familyName, columnName, value));
        return this;
    }

    public Row add(String familyName, String columnName, Object value) throws LindormException {
        columnValues.add(new ColumnValue(familyName, columnName, value));
        return this;
    }


    public List<ColumnValue> getColumnValues() {
        return columnValues;
    }

    public List<ColumnValue> getOrderedColumnValues() {
        // Only relevant to rows retrieved from a SELECT statement.
        if (orderedColumns == null) {
            throw new RuntimeException("Ordered ColumnKeys not set properly, clients can only call this method against Rows retrieved from SELECT statement.");
        }
        // Each entry is the first value for its key, or null when the row has none, so the result
        // is as long as orderedColumns.
        if (orderedColumnValues == null) {
            orderedColumnValues = CollectionUtils.newArrayListWithCapacity(columnValues.size());
            for (ColumnKey ck : orderedColumns) {
                orderedColumnValues.add(getColumnValue(ck));
            }
        }
        return orderedColumnValues;
    }

    public void setColumnValues(List<ColumnValue> values) {
        this.columnValues = values;
    }

    public void setColumnValues(ColumnValue... values) {
        this.columnValues = CollectionUtils.newArrayListWithCapacity(values.length);
        for (ColumnValue cv: values) {
            this.columnValues.add(cv);
        }
    }

    /**
     * Lookups by column name alone use a key with a null family.
     */
    public ColumnValue getColumnValue(byte[] columnName) {
        return getColumnValue(null, columnName);
    }

    public List<ColumnValue> getColumnValues(byte[] columnName) {
        return getColumnValues(null, columnName);
    }

    public ColumnValue getColumnValue(String columnName) {
        return getColumnValue(null, Bytes.toBytes(columnName));
    }

    public List<ColumnValue> getColumnValues(String columnName) {
        return getColumnValues(null, Bytes.toBytes(columnName));
    }

    public ColumnValue getColumnValue(byte[] familyName, byte[] columnName) {
        return getColumnValue(new ColumnKey(familyName, columnName));
    }

    public List<ColumnValue> getColumnValues(byte[] familyName, byte[] columnName) {
        return getColumnValues(new ColumnKey(familyName, columnName));
    }

    public ColumnValue getColumnValue(String familyName, String columnName) {
        return getColumnValue(new ColumnKey(Bytes.toBytes(familyName), Bytes.toBytes(columnName)));
    }

    public List<ColumnValue> getColumnValues(String familyName, String columnName) {
        return getColumnValues(new ColumnKey(Bytes.toBytes(familyName), Bytes.toBytes(columnName)));
    }

    // Returns the first value stored under the given column key.
    public ColumnValue getColumnValue(ColumnKey key) {
        if (key == null) throw new IllegalArgumentException();

        if (valueMap == null)
            generateColumnValueMap();

        // Values are grouped in insertion order, so get(0) is the earliest added value for this
        // key.
        List<ColumnValue> values = valueMap.get(key);
        ColumnValue value = values != null ? values.get(0) : null;

        // For the default family, fall back to the key without a family.
        if (value == null) {
            byte[] familyBytes = key.getFamily();
            // Example: a lookup for (default family, "c") that finds nothing retries with the
            // qualifier-only key "c", matching values added without a family.
            if (SchemaUtils.isDefaultFamily(familyBytes)) {
                ColumnKey defaultFamilyKey = new ColumnKey(key.getQualifier());

                List<ColumnValue> valuesWithDefaultFamily = valueMap.get(defaultFamilyKey);
                value = valuesWithDefaultFamily != null ? valuesWithDefaultFamily.get(0) : null;
            }
        }

        return value;
    }

    // Returns all column values stored under the same column key.
    public List<ColumnValue> getColumnValues(ColumnKey key) {
        if (key == null) throw new IllegalArgumentException();

        if (valueMap == null)
            generateColumnValueMap();

        // Returns null when no value has this key, and unlike getColumnValue it has no
        // default-family fallback.
        return valueMap.get(key);
    }

    public int getEstimatedSize() {
        // Example: two values estimated at 10 bytes each plus attributes at 6 give 10 + 10 + 4 + 6
        // = 30.
        int size = 0;

        if (null != columnValues) {
            for (ColumnValue cv : columnValues) {
                size += cv.getEstimatedSize();
            }
        }

        // 4 is for the number of column values
        size += 4;
        size += getAttrEstimatedSize();
        return size;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("[");
        ret.append(columnValues.size());
        ret.append(": ");

        for (ColumnValue v : columnValues) {
            ret.append(v.toString());
            ret.append(",");
        }

        // Removes the trailing comma, which exists only when at least one value was appended.
        if (columnValues.size() > 0) {
            ret.setLength(ret.length() - 1);
        }

        ret.append("]");

        return ret.toString();
    }

    /**
     * if size of string for this row exceeds LIMIT, we stop appending.
     * @return the string form of this row, truncated to LIMIT characters
     */
    public String toStringLimited() {
        final int LIMIT = 1024;
        StringBuilder ret = new StringBuilder(LIMIT);
        ret.append("[");
        ret.append(columnValues.size());
        ret.append(": ");
        for (ColumnValue v : columnValues) {
            ret.append(v.toString());
            ret.append(",");

            // Once the text reaches 1024 characters it is cut to 1020 and "...]" is appended, so
            // the result is exactly 1024 characters and may end in the middle of a value.
            if (ret.length() >= LIMIT) {
                ret.setLength(LIMIT - 4);
                ret.append("...]");
                return ret.toString();
            }
        }

        if (columnValues.size() > 0) {
            ret.setLength(ret.length() - 1);
        }

        ret.append("]");

        return ret.toString();
    }



    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Equality and hashCode depend only on the column value list; attributes and ordered
        // columns are ignored.
        if (obj == null || !(obj instanceof Row)) return false;

        Row other = (Row) obj;

        if (!this.columnValues.equals(other.columnValues))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return columnValues.hashCode();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        // The count goes first so readFrom knows how many values to read back in the same order.
        WritableUtils.writeVInt(out, columnValues.size());

        for (ColumnValue columnValue : columnValues) {
            columnValue.writeTo(out);
        }

        //valueMap, orderedColumns and orderedColumnValues are all transient
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        int numberOfColumns = WritableUtils.readVInt(in);
        // The previous values are replaced, and any cached valueMap or ordered list is cleared so
        // it is rebuilt from the new values.
        valueMap = null;
        orderedColumnValues = null;
        columnValues = CollectionUtils.newArrayListWithCapacity(numberOfColumns);

        for (int i = 0; i < numberOfColumns; i++) {
            ColumnValue c = new ColumnValue();
            c.readFrom(in);
            columnValues.add(c);
        }
    }

    @Override
    public Row clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the lists and caches are replaced below to keep
        // the copy from sharing them with this row.
        Row copy = (Row)super.clone();

        copy.valueMap = null;
        copy.orderedColumnValues = null;
        copy.columnValues = new ArrayList<ColumnValue>(columnValues.size());
        for (ColumnValue col: columnValues) {
            copy.add(col.clone());
        }

        // An empty or null orderedColumns is not copied, so the copy keeps the reference it got
        // from super.clone.
        if (orderedColumns != null && !orderedColumns.isEmpty()) {
            copy.orderedColumns = new ArrayList<ColumnKey>(orderedColumns.size());
            copy.orderedColumns.addAll(orderedColumns);
        }

        return copy;
    }

    /**
     * Each row is followed by a newline, and an empty list yields an empty string.
     */
    public static String toString(List<Row> rows) {
        StringBuilder str = new StringBuilder();
        for (Row r: rows) {
            str.append(r.toString());
            str.append("\n");
        }
        return str.toString();
    }

    private void generateColumnValueMap() {
        // Groups values by column key in list order, creating each key's list on first sight.
        valueMap = CollectionUtils.newHashMapWithExpectedSize(columnValues.size());
        for (ColumnValue cv : columnValues) {
            List<ColumnValue> values = valueMap.get(cv.getColumnKey());
            if (values == null) {
                values = new ArrayList<ColumnValue>();
                valueMap.put(cv.getColumnKey(), values);
            }
            values.add(cv);
        }
    }

    /**
     * Needed before getOrderedColumnValues, which throws while this is null; the list is stored as
     * given.
     */
    public void setOrderedColumns(List<ColumnKey> orderedColumns) {
        this.orderedColumns = orderedColumns;
    }

}
