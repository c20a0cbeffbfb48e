/*
 * Holds the string keys that name DML request attributes, such as hot-only reads, filtering,
 * explain, hints and limits.
 */
package com.alibaba.lindorm.client.dml;

public abstract class DmlAttributeConstants {

    public static final String HOT_ONLY = "HOT_ONLY";

    public static final String COLD_HOT_MERGE = "COLD_HOT_MERGE";

    public static final String SELECT_CONTEXT = "SELECT_CONTEXT";

    public static final String ALLOW_FILTERING = "ALLOW_FILTERING";

    public static final String EXPLAIN = "EXPLAIN";

    public static final String HINT = "HINT";

    public static final String LIMIT = "LIMIT";

    /**
     * The key string differs from the field name, so code matching raw keys must use the value.
     */
    public static final String EMPTY_RESULT_ATTR = "EMPTY";

    public static final String MUST_RETURN_KV_FOR_EXISTENT_ROW = "KV_EXISTENT_ROW";
}
