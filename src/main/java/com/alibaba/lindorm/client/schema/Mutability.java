package com.alibaba.lindorm.client.schema;

/**
 * Enum specifying the mutability of a given table.
 */
public enum Mutability {
    /**
     * All columns are immutable, nothing is allowed to be updated after inserted.
     */
    IMMUTABLE,
    /**
     * Changes are allowed only at the row level, any existing column in the row can be updated.
     */
    IMMUTABLE_ROWS,
    /**
     * Changes are expected only at the latest timestamp of each row
     */
    MUTABLE_LATEST,
    /**
     * Changes can be on any timestamp of any row.
     */
    MUTABLE_ALL;

    /**
     * Passes null through as null; any other string must be an exact constant name or valueOf
     * throws.
     */
    public static Mutability getMutability(String mutability) {
        return null == mutability ? null : Mutability.valueOf(mutability);
    }

    /**
     * True for IMMUTABLE and IMMUTABLE_ROWS; false for null.
     */
    public static boolean isImmutableRow(Mutability mutability) {
        return (mutability == Mutability.IMMUTABLE_ROWS || mutability == Mutability.IMMUTABLE);
    }

    /**
     * True for the two MUTABLE values; false for null, so null is neither immutable nor mutable.
     */
    public static boolean isMutable(Mutability mutability) {
        return (mutability == Mutability.MUTABLE_LATEST || mutability == Mutability.MUTABLE_ALL);
    }
}
