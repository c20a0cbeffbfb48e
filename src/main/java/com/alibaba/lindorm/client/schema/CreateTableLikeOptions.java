package com.alibaba.lindorm.client.schema;

/**
 * Options for creating a table like an existing one: whether the splits and
 * the indexes should be copied.
 * 
 */
public class CreateTableLikeOptions {
    /**
     * By default, a table created "like" another copies neither its splits nor its indexes.
     */
    public static final boolean WITH_SPLIT_DEFAULT = false;
    public static final boolean WITH_INDEX_DEFAULT = false;

    /** Whether to copy Region when creating a table like. */
    private boolean             withSplit          = WITH_SPLIT_DEFAULT;
    /** Whether to copy index when creating a table like. */
    private boolean             withIndex          = WITH_INDEX_DEFAULT;

    /**
     * Whether to copy split when creating a table like.
     * 
     * @return The boolean to determine whether to copy split while creating table.
     */
    public boolean getWithSplit() {
        return withSplit;
    }

    /**
     * Whether to copy split while creating table like.
     * 
     * @param copyRegion Whether to copy region
     */
    public void setWithSplit(Boolean copyRegion) {
        // The boxed parameter is auto-unboxed, so passing null throws a NullPointerException.
        this.withSplit = copyRegion;
    }

    /**
     * Whether to copy index when creating a table like.
     * 
     * @return The boolean to determine whether to copy index while creating table.
     */
    public boolean getWithIndex() {
        return withIndex;
    }

    /**
     * Whether to copy index while creating table like.
     * 
     * @param copyIndex Whether to copy index
     */
    public void setWithIndex(Boolean copyIndex) {
        // The same unboxing applies here: passing null throws a NullPointerException.
        this.withIndex = copyIndex;
    }
}
