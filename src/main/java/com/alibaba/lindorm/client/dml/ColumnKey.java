package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Name of a column: an optional family and a qualifier. Used as a map key, so equals and hashCode
 * follow the bytes of both parts. A null or empty family both mean "no family".
 * <p>
 * Wire layout: family then qualifier, each as {@link Bytes#writeByteArray} (a missing family is
 * written as an empty array).
 */
public class ColumnKey implements LindormObject {

    protected byte[] family;
    protected byte[] qualifier;

    /** For the wire. */
    public ColumnKey() {
    }

    /** A column without family; the name is not split at ':'. */
    public ColumnKey(String qualifier) {
        this(null, Bytes.toBytes(qualifier));
    }

    public ColumnKey(String family, String qualifier) {
        this(family == null ? null : Bytes.toBytes(family), Bytes.toBytes(qualifier));
    }

    public ColumnKey(byte[] qualifier) {
        this(null, qualifier);
    }

    public ColumnKey(byte[] family, byte[] qualifier) {
        setFamily(family);
        this.qualifier = qualifier;
    }

    /** Copies the given key; the byte arrays are shared. */
    public ColumnKey(ColumnKey other) {
        this(other.family, other.qualifier);
    }

    public byte[] getFamily() {
        return family;
    }

    public String getFamilyAsString() {
        return family == null ? null : Bytes.toString(family);
    }

    public void setFamily(byte[] family) {
        this.family = (family == null || family.length == 0) ? null : family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public String getQualifierAsString() {
        return qualifier == null ? null : Bytes.toString(qualifier);
    }

    public void setQualifier(byte[] qualifier) {
        this.qualifier = qualifier;
    }

    public boolean hasFamily() {
        return family != null;
    }

    /**
     * "family:qualifier", or the qualifier alone when there is no family.
     */
    public byte[] getFullName() {
        return SchemaUtils.getFullColumnNameBytes(family, qualifier);
    }

    public String getFullNameAsString() {
        return Bytes.toString(getFullName());
    }

    /**
     * Prefix of the qualifiers under which the elements of a collection column are stored: the
     * collection marker, the qualifier, then the suffix byte.
     */
    public byte[] getCollectionColumnPrefix() {
        return Bytes.add(SchemaUtils.COLLECTION_COLUMN_NAME_PREFIX, qualifier,
            new byte[] { SchemaUtils.COLLECTION_COLUMN_NAME_SUFFIX_BYTE });
    }

    /** Estimated serialised size, used to presize buffers. */
    public int getByteSize() {
        return (family == null ? 0 : family.length) + (qualifier == null ? 0 : qualifier.length) + 2;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        Bytes.writeByteArray(out, family);
        Bytes.writeByteArray(out, qualifier);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        setFamily(Bytes.readByteArrayNullable(in));
        qualifier = Bytes.readByteArray(in);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (family == null ? 0 : Bytes.hashCode(family));
        result = 31 * result + (qualifier == null ? 0 : Bytes.hashCode(qualifier));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColumnKey)) {
            return false;
        }
        ColumnKey other = (ColumnKey) obj;
        return Bytes.equals(family, other.family) && Bytes.equals(qualifier, other.qualifier);
    }

    @Override
    public String toString() {
        return Bytes.toStringBinary(getFullName());
    }
}
