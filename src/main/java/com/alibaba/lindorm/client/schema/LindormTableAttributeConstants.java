/*
 * Names the table-level attributes with their defaults and precomputes the byte form of many
 * defaults through Bytes.toBytes, so callers can store or compare them without converting each
 * time. It also holds two regular expressions for coprocessor table attributes: one recognises the
 * numbered attribute key, the other splits the attribute value into its fields.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.util.regex.Pattern;

public class LindormTableAttributeConstants {

    public static final String     DYNAMIC_COLUMNS_ENABLED              = "DYNAMIC_COLUMNS";
    public static final boolean    DEFAULT_DYNAMIC_COLUMNS_ENABLED      = false;
    /**
     * Built from a boolean, so the boolean overload of Bytes.toBytes is chosen; the enum-based
     * defaults below are converted from their toString text instead.
     */
    public static final byte[]     DEFAULT_DYNAMIC_COLUMNS_ENABLED_BYTES = Bytes
                                                                             .toBytes(DEFAULT_DYNAMIC_COLUMNS_ENABLED);

    public static final String     MUTABILITY = "MUTABILITY";

    public static final Mutability DEFAULT_MUTABILITY = Mutability.MUTABLE_LATEST;

    /**
     * Static fields initialize in textual order and an enum reference is not a compile-time
     * constant, so DEFAULT_MUTABILITY must stay declared above this line or class initialization
     * would hit null; the same holds for the consistency, data codec and leader balance type
     * bytes. The bytes follow whatever Mutability.toString returns.
     */
    public static final byte[]     DEFAULT_MUTABILITY_BYTES = Bytes.toBytes(DEFAULT_MUTABILITY.toString());

    public static final String DEFERRED_LOG_FLUSH = "DEFERRED_LOG_FLUSH";

    public static final boolean DEFAULT_DEFERRED_LOG_FLUSH = false;

    public static final byte[] DEFAULT_DEFERRED_LOG_FLUSH_BYTES = Bytes.toBytes(DEFAULT_DEFERRED_LOG_FLUSH);

    public static final String CONSISTENCY = "CONSISTENCY";

    public static final TableAttributes.ConsistencyType DEFAULT_CONSISTENCY = TableAttributes.ConsistencyType.Eventual;

    public static final byte[] DEFAULT_CONSISTENCY_BYTES = Bytes.toBytes(DEFAULT_CONSISTENCY.toString());

    public static final String GLITCH_TIMEOUT             = "GLITCH_TIMEOUT";

    public static final int DEFAULT_GLITCH_TIMEOUT        = -1;

    /**
     * The int is first turned into the decimal string -1, so these bytes hold that text, unlike
     * the length defaults below, which pass an int straight to Bytes.toBytes.
     */
    public static final byte[] DEFAULT_GLITCH_TIMEOUT_BYTES = Bytes.toBytes(Integer.toString(DEFAULT_GLITCH_TIMEOUT));

    public static final String WRITE_GLITCH_TIMEOUT       = "WRITE_GLITCH_TIMEOUT";

    public static final String READ_GLITCH_TIMEOUT        = "READ_GLITCH_TIMEOUT";

    @Deprecated
    public static final String USE_HASH_ENGINE            = "USE_HASH_ENGINE";

    public static final boolean DEFAULT_USING_HASH_ENGINE = false;

    public static final byte[]  DEFAULT_USING_HASH_ENGINE_BYTES = Bytes.toBytes(DEFAULT_USING_HASH_ENGINE);

    public static final String DATA_CODEC                = "DATA_CODEC";

    public static final DataCodec DEFAULT_DATA_CODEC      = DataCodec.DEFAULT_CODEC;

    public static final byte[] DEFAULT_DATA_CODEC_BYTES   = Bytes.toBytes(DEFAULT_DATA_CODEC.toString());

    public static final String LEADER_BALANCE_ENABLED     = "LEADER_BALANCE_ENABLED";

    public static final boolean DEFAULT_LEADER_BALANCE_ENABLED = true;

    public static final byte[] DEFAULT_LEADER_BALANCE_ENABLED_BYTES = Bytes
                                                                           .toBytes(DEFAULT_LEADER_BALANCE_ENABLED);

    public static final String LEADER_BALANCE_TYPE        = "LEADER_BALANCE_TYPE";

    public static final String LEADER_BALANCE_TYPE_DEFAULT = TableAttributes.LeaderBalanceType.Single.toString();

    public static final byte[] LEADER_BALANCE_TYPE_DEFAULT_BYTES = Bytes
                                                                         .toBytes(LEADER_BALANCE_TYPE_DEFAULT);

    public static final String MAX_PK_COLUMN_LENGTH        = "MAX_PK_LEN";

    /**
     * 2 * 1024 is 2048, passed as an int, so the int overload of Bytes.toBytes encodes the number
     * itself rather than its text.
     */
    public static final byte[] DEFAULT_MAX_PK_COLUMN_LENGTH_BYTES = Bytes.toBytes(2 * 1024);

    public static final String MAX_NON_PK_COLUMN_LENGTH      = "MAX_NONPK_LEN";

    /**
     * 2 * 1024 * 1024 is 2097152, encoded through the same int overload.
     */
    public static final byte[] DEFAULT_MAX_NON_PK_COLUMN_LENGTH_BYTES = Bytes.toBytes(2 * 1024 * 1024);

    // stream table schema
    public static final String SYSTEM_ATTR = "SS_STREAM_SCHEMA";

    public static final String IDEMPOTENT_ENABLED = "IDEMPOTENT_ENABLED";

    public static final String IDEMPOTENT_WINDOW = "IDEMPOTENT_WINDOW";

    public static final String SPLIT_POLICY = "SPLIT_POLICY";

    public static final String SPLIT_ENABLED = "SPLIT_ENABLED";

    public static final String REF_SPLIT_ALLOWED = "REF_SPLIT_ALLOWED";

    public static final boolean DEFAULT_REF_SPLIT_ALLOWED = false;

    public static final byte[] DEFAULT_REF_SPLIT_ALLOWED_BYTES = Bytes.toBytes(DEFAULT_REF_SPLIT_ALLOWED);

    public static final String ALLOW_FILTERING = "ALLOW_FILTERING";

    public static final boolean DEFAULT_ALLOW_FILTERING = false;

    public static final String MEMSTORE_FLUSHSIZE = "MEMSTORE_FLUSHSIZE";

    /**
     * 134217728 equals 128 × 1024 × 1024; note that the key string is MEMSTORE_FLUSHSIZE while the
     * default's name splits FLUSH_SIZE.
     */
    public static final long DEFAULT_MEMSTORE_FLUSH_SIZE = 134217728L;

    public static final String READONLY = "READONLY";

    public static final boolean DEFAULT_READONLY = false;

    public static final String SKIP_REPLICA_CONSENSUS = "SKIP_REPLICA_CONSENSUS";

    public static final boolean DEFAULT_SKIP_REPLICA_CONSENSUS = false;

    public static final String CONFLICT_RESOLVER = "CONFLICT_RESOLVER";

    public static final String WAL_EDIT_WITH_FULL_ROW = "WAL_EDIT_WITH_FULL_ROW";

    public static final boolean DEFAULT_WAL_EDIT_WITH_FULL_ROW = false;

	public static final String FULL_ROW_EDIT_CARRY_LATEST_DATA = "FULL_ROW_EDIT_CARRY_LATEST_DATA";

    public static final boolean DEFAULT_FULL_ROW_EDIT_CARRY_LATEST_DATA = true;

    public final static String COPROCESSOR                = "coprocessor";

    /**
     * Matches keys such as coprocessor$1 or, because of CASE_INSENSITIVE, COPROCESSOR$12,
     * capturing the digits in group 1; coprocessor$ with no digits, or with anything after them,
     * does not match.
     */
    public static final Pattern CP_TABLE_ATTR_KEY_PATTERN = Pattern.compile("^coprocessor\\$([0-9]+)$",
                                                              Pattern.CASE_INSENSITIVE);

    /**
     * Splits a value of the form part|part|number|rest: for p|a.B|5|x=1, group 1 is p, group 2 is
     * a.B, group 3 is 5 and group 4 is |x=1. Group 1 and the digits may be empty and whitespace
     * around the digits is allowed, but group 2 needs at least one non-pipe character and the
     * second pipe is required even when nothing follows it.
     */
    public static final Pattern CP_TABLE_ATTR_VALUE_PATTERN = Pattern.compile("(^[^\\|]*)\\|([^\\|]+)\\|[\\s]*([\\d]*)[\\s]*(\\|.*)?$");
}
