/*
 * Describes one column of a secondary index: a family and qualifier plus an optional sort order,
 * where a null order marks a covered, non-indexed column. The public static factories route to a
 * validating constructor. The special COVER_ALL instance, with all fields null, stands for
 * covering every column. The nested SortOrder enum maps each value to and from the lindorm
 * client's SortOrder. Equality and hashing compare qualifier, family and sort order, and the hash
 * is computed lazily and cached.
 */
package org.apache.hadoop.hbase.client.index;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;

public class AliHBaseColumn {
    /**
     * Sentinel built by the no-argument constructor; toString recognises it by identity, not by
     * its field values.
     */
    public static AliHBaseColumn COVER_ALL = new AliHBaseColumn();

    private final byte[] family;
    private final byte[] qualifier;
    private final SortOrder sortOrder;

    public static enum SortOrder {
        ASC(com.alibaba.lindorm.client.schema.SortOrder.ASC),
        DESC(com.alibaba.lindorm.client.schema.SortOrder.DESC);

        private com.alibaba.lindorm.client.schema.SortOrder impl;

        SortOrder(com.alibaba.lindorm.client.schema.SortOrder impl) {
            this.impl = impl;
        }

        public com.alibaba.lindorm.client.schema.SortOrder getImplSortOrder() {
            return impl;
        }

        public static SortOrder fromImplSortOrder(com.alibaba.lindorm.client.schema.SortOrder so) {
            // Any value other than ASC, including null, maps to DESC.
            if (so == com.alibaba.lindorm.client.schema.SortOrder.ASC) {
                return SortOrder.ASC;
            }

            return SortOrder.DESC;
        }

        public static SortOrder getDefault() {
            return SortOrder.ASC;
        }
    }

    /**
     * Zero means not yet computed, so a column whose real hash is zero recomputes it on each call.
     */
    private int hashCode = 0;

    /**
     * Creates a covered (non-indexed) column, which has no sort order.
     */
    public static AliHBaseColumn createCoveredColumn(byte[] family, byte[] qualifier) {
        return new AliHBaseColumn(family, qualifier, null);
    }

    /**
     * Creates ascending index on the specified column.
     */
    public static AliHBaseColumn createIndexedColumn(byte[] family, byte[] qualifier) {
        return new AliHBaseColumn(family, qualifier, SortOrder.getDefault());
    }

    public static AliHBaseColumn createIndexedColumn(byte[] family, byte[] qualifier, SortOrder sortOrder) {
        // Unlike createCoveredColumn, this rejects a null order, so the result is always an
        // indexed column.
        if (sortOrder == null) {
            throw new IllegalArgumentException("SortOrder must not be null.");
        }

        return new AliHBaseColumn(family, qualifier, sortOrder);
    }

    private AliHBaseColumn(byte[] family, byte[] qualifier) {
        this(family, qualifier, null);
    }

    private AliHBaseColumn() {
        family = null;
        qualifier = null;
        sortOrder = null;
    }

    private AliHBaseColumn(byte[] family, byte[] qualifier, SortOrder sortOrder) {
        // The qualifier must be non-null and non-empty. The family may be omitted only when the
        // qualifier is exactly the bytes of "ROW": (null, "ROW") is accepted, while (null, "q1")
        // throws IllegalArgumentException.
        checkNotNull(qualifier, "qualifier name");
        if (!Bytes.equals(qualifier, Bytes.toBytes("ROW"))) {
            checkNotNull(family, "family name");
        }
        this.family = family;
        this.qualifier = qualifier;
        this.sortOrder = sortOrder;
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public String toString() {
        if (this == COVER_ALL) {
            return "@@ALL@@";
        }

        // Example: family f, qualifier q and DESC give "f.q DESC"; a null family leaves just the
        // qualifier.
        String column = (getFamily() != null ? Bytes.toString(getFamily()) + "." : "") + Bytes.toString(getQualifier());
        if (sortOrder == null) {
            return column;
        } else {
            return column + " " + sortOrder;
        }
    }

    public int hashCode() {
        if (hashCode == 0) {
            // Arrays.hashCode returns 0 for a null array, so COVER_ALL and family-less columns
            // hash without error.
            hashCode = Arrays.hashCode(family) * 31 + Arrays.hashCode(qualifier);
            if (sortOrder != null) {
                hashCode += sortOrder.hashCode();
            }
        }

        return hashCode;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof AliHBaseColumn)) return false;

        AliHBaseColumn other = (AliHBaseColumn) obj;
        // Different cached hashes rule out equality cheaply before the byte-by-byte comparisons.
        if (hashCode() != other.hashCode()) return false;
        if (!Bytes.equals(qualifier, other.qualifier)) {
            return false;
        }

        if (!Bytes.equals(family, other.family)) {
            return false;
        }

        // Enum constants are singletons, so identity comparison is enough; a covered column never
        // equals an indexed one with the same family and qualifier.
        if (sortOrder != other.sortOrder) {
            return false;
        }

        return true;
    }

    private static void checkNotNull(byte[] value, String msg) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(msg + " must not be null or empty");
        }
    }
}
