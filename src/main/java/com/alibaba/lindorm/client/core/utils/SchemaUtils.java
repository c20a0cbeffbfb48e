/*
 * Validates table, index and search-index descriptors before DDL runs, and converts between the
 * client schema classes (PrimaryKeySchema, ColumnSchema) and the internal LColumn metadata. Row
 * keys are built from primary key values, and the separator and null-marker bytes in them depend
 * on each column's sort order. Many helpers serialize schema pieces as a VInt count followed by
 * each element's own writeTo output; each matching reader consumes exactly that order, so the two
 * sides of a pair must change together. Presplit helpers derive start and end key bounds for a
 * primary key data type and cut that range into split keys. Table meta lookups go through the
 * connection's table meta cache reached from a BasicDDLService.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.BasicDDLService;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.PrimaryKeyValueAccessor;
import com.alibaba.lindorm.client.core.meta.RangeRouter;
import com.alibaba.lindorm.client.core.meta.SilenceIndex;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.types.LAccDouble;
import com.alibaba.lindorm.client.core.types.LAccLong;
import com.alibaba.lindorm.client.core.types.LByte;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LDate;
import com.alibaba.lindorm.client.core.types.LDecimalV2;
import com.alibaba.lindorm.client.core.types.LDouble;
import com.alibaba.lindorm.client.core.types.LEncodedVarbinary;
import com.alibaba.lindorm.client.core.types.LFloat;
import com.alibaba.lindorm.client.core.types.LInteger;
import com.alibaba.lindorm.client.core.types.LLong;
import com.alibaba.lindorm.client.core.types.LShort;
import com.alibaba.lindorm.client.core.types.LTime;
import com.alibaba.lindorm.client.core.types.LTimestamp;
import com.alibaba.lindorm.client.core.types.LUnsignedByte;
import com.alibaba.lindorm.client.core.types.LUnsignedDate;
import com.alibaba.lindorm.client.core.types.LUnsignedDouble;
import com.alibaba.lindorm.client.core.types.LUnsignedFloat;
import com.alibaba.lindorm.client.core.types.LUnsignedInteger;
import com.alibaba.lindorm.client.core.types.LUnsignedLong;
import com.alibaba.lindorm.client.core.types.LUnsignedShort;
import com.alibaba.lindorm.client.core.types.LUnsignedTime;
import com.alibaba.lindorm.client.core.types.LUnsignedTimestamp;
import com.alibaba.lindorm.client.core.types.LVarbinary;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.Mutability;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every member is static, so the class serves as a namespace of schema constants and helpers;
 * nothing here keeps per-instance state.
 */
public class SchemaUtils {
    /**
     * Used only on the error paths of columnSchemaToString and tableMetaAttributesToString, which
     * log the failure and return a fallback string instead of throwing.
     */
    public static final Log LOG = LogFactory.getLog(SchemaUtils.class);

    /**
     * Max pk column length
     */
    public static final String MAX_PK_COLUMN_LENGTH_KEY = "lindorm.schema.column.pklength.max";
    /**
     * Default of 2048 paired with MAX_PK_COLUMN_LENGTH_KEY as the cap on one primary key column's
     * length.
     */
    public static final int    DEFAULT_MAX_PK_COLUMN_LENGTH = 2048;

    /**
     * Max non pk column length
     */
    public static final String MAX_NONPK_COLUMN_LENGTH_KEY = "lindorm.schema.column.nonpklength.max";
    /**
     * 2048 * 1024 = 2,097,152, the default cap for a non primary key column, paired with
     * MAX_NONPK_COLUMN_LENGTH_KEY.
     */
    public static final int    DEFAULT_MAX_NONPK_COLUMN_LENGTH = 2048*1024;


    /**
     * The byte used to separate PK columns in a start/stop row.
     */
    public static final byte SEPARATOR_BYTE = 0;

    /**
     * Single-element array form of SEPARATOR_BYTE, handy for concatenation helpers that take byte
     * arrays.
     */
    public static final byte[] SEPARATOR_BYTES = new byte[] { SEPARATOR_BYTE };

    /**
     * The separator byte inverted for descending order PK.
     */
    public static final byte SEPARATOR_BYTE_DESC = DataTypeUtils.invert(SEPARATOR_BYTE);

    /**
     * Array form of the descending separator. isSeparatorByte accepts both forms, so a byte can be
     * recognised as a column boundary without knowing the column's sort order.
     */
    public static final byte[] SEPARATOR_BYTES_DESC = new byte[] { SEPARATOR_BYTE_DESC };

    /**
     * Hash option for pk.
     */
    public static final String PK_HASHED              = "PK_HASHED";
    /**
     * Bytes.toBytes(false) encoding, used as the value of the PK_HASHED option when it is not set.
     */
    public static final byte[] DEFAULT_PK_HASHED      = Bytes.toBytes(false);

    public static final String STORE_PK_NULLS              = "STORE_PK_NULLS";
    /**
     * Bytes.toBytes(false) encoding, used as the value of the STORE_PK_NULLS option when it is not
     * set.
     */
    public static final byte[] DEFAULT_STORE_PK_NULLS      = Bytes.toBytes(false);

    /**
     * Prefix byte used to store non null pk values
     */
    public static final byte   VALUE_PREFIX_BYTE  = 0x01;

    /**
     * Array form of the non-null prefix. In ascending order 0x01 sorts after the 0x00 null prefix,
     * so null primary key values come first.
     */
    public static final byte[] VALUE_PREFIX_BYTES = new byte[] { VALUE_PREFIX_BYTE };

    /**
     * Prefix byte used to store null pk values
     */
    public static final byte   NULL_VALUE_PREFIX_BYTE  = 0x00;

    /**
     * Array form of the null prefix. getValuePrefixBytes and getNullValuePrefixBytes swap this
     * with VALUE_PREFIX_BYTES for descending columns.
     */
    public static final byte[] NULL_VALUE_PREFIX_BYTES = new byte[] { NULL_VALUE_PREFIX_BYTE };

    /**
     * User qualifiers may not begin with these two bytes; validateQualifier rejects them, and
     * startWithCollectionColumnNamePrefix tests for them.
     */
    public static final byte[] COLLECTION_COLUMN_NAME_PREFIX = Bytes.toBytes("^&");

    public static final byte COLLECTION_COLUMN_NAME_TERMINAL_BYTE = 0x01;
    public static final byte COLLECTION_COLUMN_NAME_SUFFIX_BYTE = 0x00;

    /**
     * Picks the marker placed before a non-null primary key value. Ascending order gives 0x01;
     * descending order gives 0x00, so after the order flip non-null values still sort on the
     * correct side of nulls.
     */
    public static final byte[] getValuePrefixBytes(SortOrder sortOrder) {
        return sortOrder == SortOrder.ASC ? VALUE_PREFIX_BYTES : NULL_VALUE_PREFIX_BYTES;
    }

    /**
     * Always returns the opposite array from getValuePrefixBytes for the same order. For example,
     * ASC gives {0x00} and DESC gives {0x01}.
     */
    public static final byte[] getNullValuePrefixBytes(SortOrder sortOrder) {
        return sortOrder == SortOrder.ASC ? NULL_VALUE_PREFIX_BYTES : VALUE_PREFIX_BYTES;
    }

    /**
     * Tests one prefix byte against the null marker for the given order. For a DESC column a byte
     * of 0x01 means null and 0x00 means a value.
     */
    public static boolean isNullValueByte(byte b, SortOrder sortOrder) {
        if(sortOrder == SortOrder.ASC) {
            return b == NULL_VALUE_PREFIX_BYTE;
        } else{
            return b == VALUE_PREFIX_BYTE;
        }

    }

    /**
     * True only when the column stores null primary keys and v is exactly the one-byte null marker
     * with nothing after it. For a DESC column, {0x01} returns true while {0x01, 0x41} returns
     * false.
     */
    public static boolean isNullValueBytes(LColumn pk, byte[] v, SortOrder sortOrder) {
        return storePkNulls(pk) && Bytes.compareTo(v, getNullValuePrefixBytes(sortOrder)) == 0;
    }

    /**
     * Both conditions are required: a column with no data column key never counts as storing
     * nulls, whatever its store-null flag says.
     */
    public static boolean storePkNulls(LColumn pk) {
        return pk.getDataColumnKey() != null && pk.isStoreNull();
    }

    /**
     * Each output element is getValuePrefixBytes(sortOrder) followed by the input bytes, so every
     * element receives the non-null marker for its order. For example, ASC {0x41} becomes {0x01,
     * 0x41} and DESC {0x41} becomes {0x00, 0x41}. A null outer array is returned as null.
     */
    public static byte[][] appendNullValuePrefix(SortOrder sortOrder, byte[][] values) {
        if(null == values) {
            return null;
        }

        // A new outer array is built and each element comes from Bytes.add, so the caller's arrays
        // are left as they were.
        byte[][] prefixValues = new byte[values.length][];

        for(int i = 0; i < values.length; i++) {

            byte[] b = values[i];

            if(sortOrder == SortOrder.ASC ) {
                prefixValues[i] = Bytes.add(VALUE_PREFIX_BYTES, b);
            } else {
                prefixValues[i] = Bytes.add(NULL_VALUE_PREFIX_BYTES, b);
            }
        }
        return prefixValues;
    }

    /**
     * Joins a family and a qualifier in full column names, for example family "cf" and column "c1"
     * give "cf:c1". The byte form below is computed once from this string.
     */
    public static String                  COLUMN_NAME_SEPARATOR                  = ":";
    public static byte[]                  COLUMN_NAME_SEPARATOR_BYTES            = Bytes.toBytes(COLUMN_NAME_SEPARATOR);
    /**
     * Columns without an explicit family are treated as belonging to "f". isDefaultFamily accepts
     * both this name and the local index family "L#".
     */
    public static final String            DEFAULT_FAMILY_NAME                    = "f";
    public static final byte[]            DEFAULT_FAMILY_NAME_BYTES              = Bytes
                                                                                     .toBytes(DEFAULT_FAMILY_NAME);
    /**
     * Family name for local index tables. getDefaultColumnMeta chooses the matching default column
     * meta for such tables.
     */
    public static final String            DEFAULT_LOCAL_INDEX_FAMILY_NAME        = "L#";
    public static final byte[]            DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES  = Bytes
                                                                                     .toBytes(DEFAULT_LOCAL_INDEX_FAMILY_NAME);
    /**
     * Shared descriptor for the local index family, built once from the "L#" bytes.
     */
    public static final ColumnFamilyDescriptor DEFAULT_LOCAL_INDEX_CFD           = new ColumnFamilyDescriptor(
                                                                                     DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES);
    /**
     * Qualifier "0" is reserved. validateIndexTableDescriptor rejects it as an indexed column, and
     * also as a covered column when no family is given.
     */
    public static final String            DEFAULT_COLUMN_NAME                    = "0";
    public static final byte[]            DEFAULT_COLUMN_NAME_BYTES              = Bytes.toBytes(DEFAULT_COLUMN_NAME);
    /**
     * Reference meta for the default column. isDefaultColumnKey compares column keys against the
     * key of this object and against the local index variant below.
     */
    public static final LColumn        DEFAULT_COLUMN_META                    = LColumn
                                                                                     .createDefaultColumnMeta();
    /**
     * Local index counterpart of DEFAULT_COLUMN_META, returned by getDefaultColumnMeta when the
     * table is a local index.
     */
    public static final LColumn        DEFAULT_LOCAL_INDEX_COLUMN_META        = LColumn
                                                                                     .createDefaultLocalIndexColumnMeta();
    /**
     * Shared zero-length array; because it is empty, sharing it across callers cannot expose any
     * data.
     */
    public static final byte[]            DEFAULT_EMPTY_BYTE_ARRAY               = new byte[0];

    /**
     * checkMaxVersion requires exactly one version for the family of an indexed column.
     */
    public static final int               MAX_VERSION_FOR_INDEX                  = 1;

    public static final int               MAX_ATTRIBUTE_COMMENTS_SIZE            = 256;

    /**
     * Attribute key carrying the table meta.
     */
    public static final String TABLE_META_ATTR_KEY = "_META_KEY_";

    /**
     * Chooses between the two shared default column metas based only on tableMeta.isLocalIndex();
     * both results are shared static instances.
     */
    public static LColumn getDefaultColumnMeta(TableMeta tableMeta) {
        if (tableMeta.isLocalIndex()) {
            return SchemaUtils.DEFAULT_LOCAL_INDEX_COLUMN_META;
        }
        return SchemaUtils.DEFAULT_COLUMN_META;
    }

    /**
     *
     * Get separator byte for value
     * @return byte
     */
    public static byte getSeparatorByte(SortOrder sortOrder) {
        // ASC returns 0 and any other order returns the inverted byte, matching getSeparatorBytes
        // for the same order.
        return sortOrder == SortOrder.ASC ? SEPARATOR_BYTE : SEPARATOR_BYTE_DESC;
    }

    public static byte[] getSeparatorBytes(SortOrder sortOrder) {
        return sortOrder == SortOrder.ASC ? SEPARATOR_BYTES : SEPARATOR_BYTES_DESC;
    }

    /**
     * Accepts either ordering's separator, so callers can test a byte without knowing the column's
     * sort order.
     */
    public static boolean isSeparatorByte(byte b) {
        return (b == SEPARATOR_BYTE || b == SEPARATOR_BYTE_DESC);
    }

    /**
     * Only variable-width types other than VARBINARY and ENCODED_VARBINARY are followed by a
     * separator. Fixed-width values have a known length. validateTableDescriptor only allows
     * VARBINARY in the last primary key position, where the value runs to the end of the key.
     */
    public static boolean hasSeparatorByte(LDataType type) {
        return  !type.isFixedWidth() && type != LVarbinary.INSTANCE && type != LEncodedVarbinary.INSTANCE;
    }

    /**
     * Whether target family is default family.
     *
     * @param familyName the family name bytes.
     * @return Return true if means that familyName is not assigned, or familyName equals default family name;
     */
    public static boolean isDefaultFamily(byte[] familyName) {
        // Either default name matches, so "L#" counts as a default family here, unlike
        // isLocalIndexFamily, which accepts only "L#". An empty array matches neither name.
        return (Bytes.compareTo( DEFAULT_FAMILY_NAME_BYTES, familyName) == 0) ||
                (Bytes.compareTo(DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES, familyName) == 0);
    }

    /**
     * Whether target family is default family.
     *
     * @param buf    the buffer to be compared with
     * @param offset the offset of the buf
     * @param length the length of the bytes to be compared
     * @return Return true if means that familyName is not assigned, or familyName equals default family name;
     */
    public static boolean isDefaultFamily(byte[] buf, int offset, int length) {
        // Slice variant of the same test that compares in place, so callers holding a family
        // inside a larger buffer need not copy it out.
        return (Bytes.compareTo( DEFAULT_FAMILY_NAME_BYTES, 0, DEFAULT_FAMILY_NAME_BYTES.length, buf, offset, length) == 0)
                || (Bytes.compareTo(DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES, 0, DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES.length, buf, offset, length) == 0);
    }

    /**
     * Whether target family is local index family.
     *
     * @param familyName the family name bytes.
     * @return Return true if means that familyName is local index family;
     */
    public static boolean isLocalIndexFamily( byte[] familyName ) {
        // Matches only the exact bytes of "L#"; the plain default family "f" returns false here.
        return Bytes.equals(familyName, DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES);
    }

    /**
     * Whether target qualifier is default column.
     *
     * @param qualifier the qualifier bytes
     * @return Return true if means that qualifier is not assigned, or qualifier equals default column name;
     */
    public static boolean isDefaultColumn(byte[] qualifier) {
        // True only for the exact qualifier "0"; a longer name such as "00" does not match.
        return (Bytes.compareTo(DEFAULT_COLUMN_NAME_BYTES, qualifier) == 0);
    }

    /**
     * Whether target qualifier is default column.
     *
     * @param buf    the buffer to be compared with
     * @param offset the offset of the buf
     * @param length the length of the bytes to be compared
     * @return Return true if means that qualifier is not assigned, or qualifier equals default column name;
     */
    public static boolean isDefaultColumn(byte[] buf, int offset, int length) {
        // Slice variant that compares buf[offset, offset+length) with "0" in place.
        return (Bytes.compareTo(DEFAULT_COLUMN_NAME_BYTES, 0, DEFAULT_COLUMN_NAME_BYTES.length, buf, offset, length) == 0);
    }

    public static boolean isDefaultColumnKey(ColumnKey columnKey) {
        // A key equal to either default column key counts. validateIndexTableDescriptor uses this
        // to reject a default column as a covered column.
        return DEFAULT_COLUMN_META.getColumnKey().equals(columnKey) 
                || DEFAULT_LOCAL_INDEX_COLUMN_META.getColumnKey().equals(columnKey);
    }

    /**
     * Zero passes; only negative timestamps are rejected.
     */
    public static void validateTimestamp(long ts) {
        if (ts < 0) {
            throw new IllegalArgumentException("Timestamp must be positive or zero, but has " + ts);
        }
    }

    /**
     * A name passes only if it is non-null and non-empty, does not start with '.' or '-', and
     * every UTF-8 byte is an ASCII letter, digit, '_' or '-'. For example, "order_items-2" passes,
     * "-abc" fails at the first-character check, and "a.b" fails at index 1.
     */
    public static void validateTableName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Table name must not be empty, please check your table descriptor and retry.");
        }

        // The name is checked as UTF-8 bytes, not as chars. Bytes of multi-byte characters are
        // negative, so they fail the letter-or-digit test in the loop below.
        byte[] tableName = Bytes.toBytes(name);
        if (tableName == null) {
            throw new IllegalArgumentException("Illegal table name, failed converting to UTF-8 byte array: " + name);
        }

        // Check for unacceptable characters in table name.
        // Forbid . at table name start
        if (tableName[0] == '.' || tableName[0] == '-') {
            // tableName[0] is a byte, so the message shows its numeric value; a leading '-'
            // appears as <45>.
            throw new IllegalArgumentException("Illegal first character <" + tableName[0] +
                    "> at 0. User-space table names can only start with 'word " +
                    "characters': i.e. [a-zA-Z_0-9]: " + Bytes.toString(tableName));
        }

        // Check each byte in name, forbid symbols.
        for (int i = 0; i < tableName.length; i++) {
            // The byte is widened to an int code point; Character.isLetterOrDigit returns false
            // for negative values, which is why non-ASCII names are rejected.
            if (Character.isLetterOrDigit(tableName[i]) || tableName[i] == '_' || tableName[i] == '-') {
                continue;
            }
            throw new IllegalArgumentException("Illegal character <" + tableName[i] + "> at " + i +
                    ". User-space table names can only contain " +
                    "'word characters': i.e. [a-zA-Z_0-9-.]: " + Bytes.toString(tableName));
        }
    }

    public static void validateFamilyName(String familyName) {
        // No validation is performed.
    }

    /**
     * Checks run in a fixed order: the name, at least one primary key and one non primary key
     * column, the per-column primary key rules, duplicate names and families in
     * validateColumnSchema, and finally the system family property checks in FeedStreamUtils. The
     * first failure throws.
     */
    public static void validateTableDescriptor(LindormTableDescriptor desc) throws LindormException {
        SchemaUtils.validateTableName(desc.getName());
        if (desc.getPkColumns() == null || desc.getPkColumns().size() == 0) {
            throw new LindormException("Cannot find primary key schema, there must be at least one PK column.");
        }
        if (desc.getNonPkColumns() == null || desc.getNonPkColumns().size() == 0) {
            throw new LindormException("Cannot find non-PK schema, there must be at least one non-PK column.");
        }

        List<PrimaryKeySchema> pkSchema = desc.getPkColumns();
        for (int i = 0; i < pkSchema.size(); i++) {
            PrimaryKeySchema pk = pkSchema.get(i);

            // VARBINARY has no separator (see hasSeparatorByte), so it must be the last key part.
            // Primary key types [INT, VARBINARY] pass, while [VARBINARY, INT] fail at position 0.
            if (pk.getDataType() == DataType.VARBINARY) {
                if (i != pkSchema.size() - 1) {  // Not last pk column.
                    throw new LindormException("Primary key column " + Bytes.toString(pk.getName()) + " of VARBINARY data type must be the last pk column," +
                            " but now found at position " + i + "(zero-based). If you want VARBINARY type at an arbitrary position, please use" +
                            " ENCODED_VARBINARY type instead.");
                }
                // DESC VARBINARY is refused even in the last position; the message points to
                // ENCODED_VARBINARY for descending order.
                if (SortOrder.DESC.equals(pk.getSortOrder())) {
                    throw new LindormException("Unsupported DESC order for VARBINARY type for PK column " + Bytes.toString(pk.getName())
                            + ", please use ENCODED_VARBINARY if you need DESC order.");
                }
            }

            // Hash key must be the first primary key.
            if (pk.isHashed() && (i > 0)) {
                // Only position 0 may be hashed. Any later hashed column fails, even when the
                // column at position 0 is not hashed.
                throw new LindormException("Only the first primary key is hash key, current primary key is:" + pk);
            }
        }

        // The name and primary key checks above run before validateColumnSchema, which fills its
        // TreeMap from the primary key list checked above.
        validateColumnSchema(desc);
        FeedStreamUtils.validateSystemFamilyProperty(desc);
    }


    /**
     * Null and "" are both rejected with "<msgPrefix> must not be null or empty."
     */
    public static void checkNullOrEmpty(String toCheck, String msgPrefix) throws IllegalRequestException {
        if (toCheck == null || toCheck.isEmpty()) {
            throw new IllegalRequestException(msgPrefix + " must not be null or empty.");
        }
    }

    /**
     * List overload with the same rule: a null or empty list throws.
     */
    public static <T> void checkNullOrEmpty(List<T> toCheck, String msgPrefix) throws IllegalRequestException {
        if (toCheck == null || toCheck.isEmpty()) {
            throw new IllegalRequestException(msgPrefix + " must not be null or empty.");
        }
    }

    /**
     * An index without a condition needs no further checks; otherwise the condition tree is
     * validated against the data table meta.
     */
    public static void checkCreateIndexCondition(TableMeta dataTableMeta, final LindormIndexDescriptor indexDescriptor) throws LindormException {
        Condition indexCondition = indexDescriptor.getIndexCondition();
        if (indexCondition == null) {
            return;
        }

        validateIndexComparisionExpression(dataTableMeta, indexDescriptor, indexCondition);
    }

    /**
     * Walks the condition tree. A ConditionList is checked element by element, a
     * ComparisonExpression leaf is checked against the schema, and any other Condition kind
     * returns without being checked. A leaf must name a non primary key column that is one of the
     * index's indexed columns, and its right-hand side is then evaluated with the resolved column.
     */
    private static void validateIndexComparisionExpression(TableMeta dataTableMeta, final LindormIndexDescriptor indexDescriptor,
                                                           Condition indexCondition) throws LindormException {
        if (indexCondition instanceof ConditionList) {
            List<Condition> conditions = ((ConditionList) indexCondition).getConditions();
            for (Condition c : conditions) {
                validateIndexComparisionExpression(dataTableMeta, indexDescriptor, c);
            }
            return;
        }

        if (!(indexCondition instanceof ComparisonExpression)) {
            return;
        }

        ComparisonExpression ce = (ComparisonExpression) indexCondition;
        List<IndexedColumnSchema> indexedColumns = indexDescriptor.getIndexedColumns();

        ColumnKey ck = ce.getColumnKey();
        LColumn lc = dataTableMeta.resolveColumn(ck);

        // Conditions on primary key columns are refused even when such a column is also indexed.
        if (lc.isPrimaryKey()) {
            throw new LindormException("Index conditions that contain primary keys are not supported: " + ck);
        }

        // Linear scan using ColumnKey.equals; a column that is covered but not indexed does not
        // count as a hit.
        boolean hit = false;
        for (IndexedColumnSchema ics : indexedColumns) {
            if (ics.getColumnKey().equals(ck)) {
                hit = true;
                break;
            }
        }

        if (!hit) {
            throw new LindormException("Index conditions can only contain index columns: " + ck);
        }

        // Runs only after both schema checks pass; any exception from evaluateRHS reaches the
        // caller.
        ce.evaluateRHS(lc);
    }


    /**
     * Rejects an index whose indexed columns match, position by position and with the same sort
     * order, a leading prefix of the primary key of the data table or of any existing index table.
     * With data primary key (a ASC, b ASC), an index on (a ASC) or (a ASC, b ASC) is rejected,
     * while (a DESC), (b) and (a, b, c) are accepted.
     */
    public static void checkMeaninglessIndex(TableMeta dataTableMeta, final LindormIndexDescriptor indexDescriptor) throws LindormException {
        if (indexDescriptor.isSkipCheckMeaninglessIndex()) {
            return;
        }

        List<IndexedColumnSchema> indexedColumns = indexDescriptor.getIndexedColumns();

        List<TableMeta> tableMetas;
        if (dataTableMeta.hasIndex()) {
            // A new list is built, so appending the data table below does not change the meta's
            // own index map.
            tableMetas =  new ArrayList<>(dataTableMeta.getIndexMetas().values());
        } else {
            tableMetas = CollectionUtils.newArrayList();
        }
        // The data table is checked last, after every existing index table.
        tableMetas.add(dataTableMeta);

        for (TableMeta table : tableMetas) {
            boolean repeated = true;
            List<LColumn> pkColumns = table.getPkColumns();
            // More indexed columns than primary key columns can never form a prefix, so this table
            // cannot match.
            if (indexedColumns.size() > pkColumns.size()) {
                repeated = false;
            } else {
                int i = -1;
                while (++i < indexedColumns.size()) {
                    IndexedColumnSchema indexedColumnSchema = indexedColumns.get(i);
                    // A column the table cannot resolve means the index cannot repeat this table's
                    // key, so scanning stops for this table.
                    LColumn lColumn = table.resolveColumnNoThrow(indexedColumnSchema.getColumnKey());
                    if (null == lColumn) {
                        repeated = false;
                        break;
                    }
                    LColumn pkColumn = pkColumns.get(i);
                    // Column key and sort order must both match the primary key column at the same
                    // position; any single mismatch marks the table as not repeated.
                    if ((!lColumn.getColumnKey().equals(pkColumn.getColumnKey())) ||
                            pkColumn.getSortOrder() != indexedColumnSchema.getSortOrder()) {
                        repeated = false;
                    }
                }
            }
            if (repeated) {
                throw new LindormException(indexDescriptor.getIndexName() + ", indexed columns:" + indexedColumns +
                        " are repeated with table:" + table.getTableName() + ", primary keys:" + pkColumns + ".");
            }
        }
    }

    /**
     * Check index column families with constraints:
     * 1. Index column family max version must be one.
     *
     * @param lColumn Column.
     * @throws LindormException Indicate invalid version.
     */
    @Deprecated
    public static void checkMaxVersion(LColumn lColumn, TableMeta tableMeta) throws LindormException {
        // Primary key columns are exempt; only non primary key columns are checked for their
        // family's version count.
        if (lColumn.isPrimaryKey()) {
            return;
        }

        // The explicitly declared family with the column's name decides. Only when no declared
        // family matches is the table-level family default checked instead.
        for (ColumnFamilyDescriptor cf : tableMeta.getFamilies()) {
            if (Bytes.equals(cf.getName(), lColumn.getFamilyName())) {
                if (cf.getMaxVersions() != MAX_VERSION_FOR_INDEX) {
                    throw new LindormException("The value of max version [" + cf.getMaxVersions() + "] is not equal to " + MAX_VERSION_FOR_INDEX);
                }
                return;
            }
        }

        if ((tableMeta.getFamilyAttributes().getMaxVersions()) != MAX_VERSION_FOR_INDEX) {
            throw new LindormException("The default value of max version [" + tableMeta.getFamilyAttributes().getMaxVersions() + "] is not equal to " + MAX_VERSION_FOR_INDEX);
        }
    }

    /**
     * A family with no max version of its own inherits the table-level value. Neighbouring
     * families whose effective values differ cause an error naming both. If a family still has no
     * value after the fallback, the chain resets, so the next family is compared only with later
     * ones.
     */
    public static void validateMaxVersion(TableMeta tableMeta) throws LindormException {
        final Integer globalVersion = tableMeta.getFamilyAttributes().getMaxVersionsNoDefault();

        Integer currentMaxVersion = null;
        Integer lastMaxVersion = null;
        String lastFamilyName = null;
        for (ColumnFamilyDescriptor desc : tableMeta.getFamilies()) {
            currentMaxVersion = desc.getFamilyAttributes().getMaxVersionsNoDefault();
            if (currentMaxVersion == null) {
                currentMaxVersion = globalVersion;
            }

            // This branch seeds the comparison on the first family and also whenever the current
            // value is null, clearing lastMaxVersion.
            if (lastMaxVersion == null || currentMaxVersion == null) {
                lastMaxVersion = currentMaxVersion;
                lastFamilyName = desc.getNameAsString();
                continue;
            }
            if (!lastMaxVersion.equals(currentMaxVersion)) {
                throw new IllegalRequestException("Versions of different column families must be consistent." +
                        ", family:" + desc.getNameAsString() + ", version:" + currentMaxVersion +
                        ", family:" + lastFamilyName + ", version:" + lastMaxVersion);
            }

            lastMaxVersion = currentMaxVersion;
            lastFamilyName = desc.getNameAsString();
        }
    }

    /**
     * With one family there is nothing to compare. Otherwise every family's TTL, or the table TTL
     * when a family sets none, must equal its predecessor's. For example, table TTL 100 with f1
     * unset and f2 at 200 gives 100 against 200 and throws.
     */
    public static void checkTTL(TableMeta tableMeta) throws LindormException {
        if (tableMeta.getFamilies().size() == 1) {
            return;
        }

        // Uses getTimeToLive rather than the NoDefault variant used for families, so families
        // without their own TTL fall back to the table value.
        Integer tableTTL = tableMeta.getFamilyAttributes().getTimeToLive();

        Integer preTTL = null;
        String preFamilyName = null;
        for (ColumnFamilyDescriptor cf : tableMeta.getFamilies()) {
            Integer cfTTL = cf.getFamilyAttributes().getTimeToLiveNoDefault();
            if (cfTTL == null) {
                cfTTL = tableTTL;
            }

            if (preTTL == null) {
                preTTL = cfTTL;
                preFamilyName = cf.getNameAsString();
                continue;
            }
            if (!preTTL.equals(cfTTL)) {
                throw new LindormException("The TTL of all family must be the same. family:" + preFamilyName
                        + " ttl: " + preTTL + ", " + "family:" + cf.getNameAsString()
                        +" ttl:" + cfTTL);
            }
            preTTL = cfTTL;
            preFamilyName = cf.getNameAsString();
        }
    }

    /**
     * Checks, in order: the index count limit, that the target is a data table, that mutability is
     * explicitly set, strong consistency unless the table is immutable, the covered-all sentinel
     * against a default column, covered primary keys, an existing index with the same name, TTL,
     * max versions, meaningless index, and the index condition.
     */
    @Deprecated
    public static void validateIndexBasedOnDataTable(TableMeta dataTableMeta, final LindormIndexDescriptor indexDescriptor) throws LindormException {

        // Five or more existing index names block another one, so at most five indexes fit on one
        // data table.
        if (dataTableMeta.hasIndex() && dataTableMeta.getIndexLogicalNames().size() >= 5) {
            throw new IllegalRequestException("Cannot create index " + indexDescriptor.getIndexName() +
                    " on an index table " + dataTableMeta.getTableName() + ", the number of indexes has exceeded the maximum:" + 5);
        }

        if (TableType.DATA_TABLE != dataTableMeta.getType()) {
            throw new IllegalRequestException("Cannot create index " + indexDescriptor.getIndexName() +
                    " on an index table " + dataTableMeta.getTableName());
        }

        final Mutability dataTableMutability = dataTableMeta.getTableAttributes().getMutabilityNoDefault();
        // getMutabilityNoDefault returns null when mutability was never set; that case is refused
        // rather than treated as a default value.
        if (dataTableMutability == null) {
            throw new IllegalRequestException("Mutability on data table [" + dataTableMeta.getTableName() +
                    "] not set, please set it explicitly before creating indexes on it.");
        }

        // IMMUTABLE tables skip the consistency check; any other mutability requires the Strong
        // consistency type.
        if ((dataTableMutability != Mutability.IMMUTABLE) &&
                (dataTableMeta.getConsistencyType() != TableAttributes.ConsistencyType.Strong)) {
            throw new IllegalRequestException("Data table " + dataTableMeta.getTableName() +
                    " must have [strong] consistency type, but has [" + dataTableMeta.getConsistencyType() + "]");
        }

        List<ColumnKey> coveredColumns = indexDescriptor.getCoveredColumns();
        // The sentinel is matched by reference and only in position 0. An equal but separate
        // ColumnKey object would not trigger this check.
        if (!coveredColumns.isEmpty() && coveredColumns.get(0) == LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA) {
            // Covering every schema column would conflict with a default "f:0" column, so its
            // presence in the schema blocks the sentinel.
            LColumn lColumn = dataTableMeta.resolveColumnNoThrow(SchemaUtils.DEFAULT_COLUMN_META.getColumnKey());
            if (null != lColumn) {
                throw new LindormException("Cannot covered all columns in schema of data table " + dataTableMeta.getTableName() +
                        ", because of it has default column key [" +
                        SchemaUtils.getFullColumnName(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, SchemaUtils.DEFAULT_COLUMN_NAME_BYTES) + "].");
            }
        }
        if (!coveredColumns.isEmpty()) {
            for (ColumnKey ck : coveredColumns) {
                LColumn column = dataTableMeta.resolveColumnNoThrow(ck);
                // Covered columns the data table cannot resolve pass this loop; only resolvable
                // primary key columns are refused.
                if (null != column && column.isPrimaryKey()) {
                    throw new LindormException("Cannot covered primary key:" + ck + " of data table.");
                }
            }
        }

        String indexName = indexDescriptor.getIndexName();
        if (null != dataTableMeta.getIndexMeta(indexName)) {
            throw new LindormException("Index exists:" + indexName);
        }

        // TTL and version consistency are checked on the data table's families because the index
        // is built from them.
        checkTTL(dataTableMeta);
        validateMaxVersion(dataTableMeta);

        checkMeaninglessIndex(dataTableMeta, indexDescriptor);

        checkCreateIndexCondition(dataTableMeta, indexDescriptor);
    }

    /**
     * Checks that need no data table meta: both names, a non-empty indexed column list, no
     * reserved "0" qualifier, no duplicates, and the hash rule. Covered columns are then checked
     * against reserved names, sentinel mixing, and duplicates with indexed or other covered
     * columns.
     */
    public static void validateIndexTableDescriptor(final LindormIndexDescriptor indexDescriptor) throws LindormException {
        if (null == indexDescriptor) {
            throw new IllegalRequestException("Index descriptor must not be null.");
        }

        SchemaUtils.validateTableName(indexDescriptor.getIndexName());
        SchemaUtils.validateTableName(indexDescriptor.getDataTableName());

        List<IndexedColumnSchema> indexedColumns = indexDescriptor.getIndexedColumns();
        if (indexedColumns == null || indexedColumns.size() == 0) {
            throw new IllegalRequestException("There must be at least one indexed column, but has none. IndexName=" + indexDescriptor.getIndexName());
        }

        int i = 0;
        // One set collects both indexed and covered columns, so a covered column that repeats an
        // indexed column is reported as a duplicate.
        Set<ColumnKey> columns = CollectionUtils.newHashSet();
        for (IndexedColumnSchema ic : indexedColumns) {
            // The qualifier alone is compared, so "0" is refused whatever family it is paired
            // with.
            if (Bytes.compareTo(ic.getColumnKey().getQualifier(), SchemaUtils.DEFAULT_COLUMN_NAME_BYTES) == 0) {
                throw new IllegalRequestException("Column name [" + DEFAULT_COLUMN_NAME + "] is reserved, please use another name.");
            }

            if (columns.contains(ic.getColumnKey())) {
                throw new IllegalRequestException("Duplicate indexed column " + ic.getColumnKey().toString()
                        + ", please check your DDL and retry.");
            }
            columns.add(ic.getColumnKey());

            if (ic.isHashed()) {
                // i counts hashed columns already seen. A second hashed column throws, while a
                // single hashed column passes wherever it appears in the list.
                if (i > 0) {
                    throw new LindormException("Only the first index column key is hash key:" + indexedColumns);
                }
                ++i;
            }
        }

        List<ColumnKey> coveredColumns = indexDescriptor.getCoveredColumns();
        if (coveredColumns != null && coveredColumns.size() > 0) {
            for (ColumnKey ck : coveredColumns) {
                if (isDefaultColumnKey(ck)) {
                    throw new IllegalRequestException("Covered columns of index name " + indexDescriptor.getIndexName() +
                            " are illegal, default column key [" + getFullColumnName(DEFAULT_FAMILY_NAME_BYTES, DEFAULT_COLUMN_NAME_BYTES) + "] is reserved.");
                }
                // A bare "0" with no family is refused; "0" under a non-default family is not
                // caught by either check.
                if (ck.getFamily() == null && isDefaultColumn(ck.getQualifier())) {
                    throw new IllegalRequestException("Covered columns of index name " + indexDescriptor.getIndexName() +
                            " are illegal, default column name [" + DEFAULT_COLUMN_NAME + "] is reserved.");
                }

                // The sentinels are matched by reference and must be the only covered entry. A
                // list holding a sentinel plus any other column throws.
                if ((ck == LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA ||
                        ck == LindormIndexDescriptor.COVERED_DYNAMIC_COLUMNS) && coveredColumns.size() > 1) {
                    throw new IllegalRequestException("Especial covered columns and user specified covered columns cannot coexist together.");
                }

                if (columns.contains(ck)) {
                    throw new IllegalRequestException("Duplicate indexed column " + ck.toString()
                            + ", please check your DDL and retry.");
                }
                columns.add(ck);
            }
        }
    }

    /**
     * Duplicate detection uses a TreeMap ordered by Bytes.BYTES_COMPARATOR because byte[] has no
     * content-based equals. Keys are primary key names, full "family:column" names, and, for
     * columns with a family, also the bare column name. So "name" must be unique across families
     * and primary keys; cf1:name and cf2:name collide on "name".
     */
    public static void validateColumnSchema(LindormTableDescriptor desc) throws LindormException {
        Map<byte[], Object> columns = new TreeMap<byte[], Object>(Bytes.BYTES_COMPARATOR);
        for (PrimaryKeySchema pk : desc.getPkColumns()) {
            Object existed = columns.put(pk.getName(), pk);
            if (existed != null) {
                throw new IllegalDataException("Detect duplicate column " + pk.toString());
            }
        }

        for (ColumnSchema col : desc.getNonPkColumns()) {
            // A column without a family is stored under its bare name, which also collides with a
            // primary key of the same name.
            Object existed = columns.put(SchemaUtils.getFullColumnNameBytes(col.getFamilyName(), col.getColumnName()), col);
            if (existed != null) {
                throw new IllegalDataException("Detect duplicate column " + col.toString());
            }
            if (col.getFamilyName() != null) {
                existed = columns.put(col.getColumnName(), col);
                if (existed != null) {
                    throw new IllegalDataException("Detect duplicate column " + col.toString() + ", already has " + existed.toString());
                }
                // Runs only for columns with an explicit family; that family must be declared on
                // the descriptor.
                if (!desc.hasFamily(col.getFamilyName())) {
                    throw new IllegalDataException("Family name " + col.getFamilyNameAsString() + " for column " + col.toString() + " not found.");
                }
            }
        }
    }

    /**
     * Throws with the prefix and the rejected name, both hex-encoded, when the qualifier begins
     * with the reserved collection prefix.
     */
    public static void validateQualifier(byte[] qualifier) throws IllegalRequestException {
        if (startWithCollectionColumnNamePrefix(qualifier)) {
            throw new IllegalRequestException("column name should not start with "
                    + Hex.encodeHexString2(COLLECTION_COLUMN_NAME_PREFIX) + ", your column" +
                    " name: " + Hex.encodeHexString2(qualifier) + " is invalid");
        }
    }

    /**
     * Prefix test on the raw qualifier bytes against the two-byte reserved prefix.
     */
    public static boolean startWithCollectionColumnNamePrefix(byte[] qualifier) {
        return Bytes.startsWith(qualifier, COLLECTION_COLUMN_NAME_PREFIX);
    }

    /**
     * True as soon as any column has no family or uses "f" or "L#"; an empty list returns false.
     */
    public static boolean hasDefaultFamily(List<ColumnSchema> nonPks) {
        for (ColumnSchema col : nonPks) {
            if (col.getFamilyName() == null) {
                return true;
            }
            if (isDefaultFamily(col.getFamilyName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as hasDefaultFamily, applied to internal LColumn metadata instead of client
     * ColumnSchema objects.
     */
    public static boolean hasDefaultFamilyByMeta(List<LColumn> nonPks) {
        for (LColumn col : nonPks) {
            if (col.getFamilyName() == null) {
                return true;
            }
            if (isDefaultFamily(col.getFamilyName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions run from 0 with primary keys first, so the first non primary key column gets
     * position pkSchema.size(). Two primary keys and three columns give positions 0 to 4.
     */
    public static List<LColumn> convertClientSchemaToInternalSchema(
            List<PrimaryKeySchema> pkSchema, List<ColumnSchema> nonPkSchema) {
        List<LColumn> ret = CollectionUtils
                .newArrayListWithCapacity(pkSchema.size() + nonPkSchema.size());

        int position = 0;
        for (PrimaryKeySchema pk : pkSchema) {
            LColumn column = new LColumn(pk, position);
            ret.add(column);
            position += 1;
        }

        for (ColumnSchema cs : nonPkSchema) {
            LColumn column = new LColumn(cs, position);
            ret.add(column);
            position += 1;
        }

        return ret;
    }

    public static void convertInternalSchemaToClientSchema(List<LColumn> schema,
                                                           List<PrimaryKeySchema> pkSchema, List<ColumnSchema> nonPkSchema) {
        // Both output lists are cleared first, so the caller's lists end up holding only this
        // conversion's result, in schema order.
        pkSchema.clear();
        nonPkSchema.clear();
        for (LColumn c : schema) {
            if (c.isPrimaryKey()) {
                pkSchema.add(convertLColumnToPkSchema(c));
            } else {
                nonPkSchema.add(convertLColumnToColSchema(c));
            }
        }
    }

    /**
     * BINARY and CHAR keep their max length, DECIMAL keeps precision and scale, and every other
     * type keeps only type and sort order. The hashed flag is copied in all cases.
     */
    public static PrimaryKeySchema convertLColumnToPkSchema(LColumn c) {
        PrimaryKeySchema primaryKeySchema = null;
        switch (c.getDataType().getClientType()) {
            case BINARY:
            case CHAR:
                primaryKeySchema = new PrimaryKeySchema(c.getColumnName(), c.getDataType().getClientType(), c.getMaxLength().intValue(), c.getSortOrder());
                break;
            case DECIMAL:
                primaryKeySchema = new PrimaryKeySchema(c.getColumnName(), c.getDataType().getClientType(), c.getPrecision(), c.getScale(), c.getSortOrder());
                break;
            default:
                primaryKeySchema = new PrimaryKeySchema(c.getColumnName(), c.getDataType().getClientType(), c.getSortOrder());
        }
        primaryKeySchema.setHashed(c.isHashed());
        return primaryKeySchema;
    }

    public static ColumnSchema convertLColumnToColSchema(LColumn c) {
        // Both default family names are mapped to null, so a column in "f" or "L#" comes back as a
        // client column with no family.
        final byte[] family = isDefaultFamily(c.getFamilyName()) ? null : c.getFamilyName();
        switch (c.getDataType().getClientType()) {
            case BINARY:
            case CHAR:
                return new ColumnSchema(family, c.getColumnName(), c.getDataType().getClientType(), c.getMaxLength().intValue());
            case DECIMAL:
                return new ColumnSchema(family, c.getColumnName(), c.getDataType().getClientType(), c.getPrecision(), c.getScale());
            case SET:
            case LIST:
            case MAP:
                // Collection types need their element type, which only the LCollectionType
                // subclass exposes.
                return new ColumnSchema(family, c.getColumnName(), c.getDataType().getClientType(), ((LCollectionType)c.getDataType()).getCollectionDataType());
            default:
                return new ColumnSchema(family, c.getColumnName(), c.getDataType().getClientType());
        }
    }

    /**
     * Format: a VInt column count followed by each LColumn's writeTo output; bytesToColumnSchemas
     * reads the same layout. Any Throwable, including runtime errors, is wrapped in
     * LindormException.
     */
    public static byte[] columnSchemasToBytes(List<LColumn> columns) throws LindormException {
        try {
            ByteArrayOutputStream schema = new ByteArrayOutputStream();
            DataOutputStream schemaStream = new DataOutputStream(schema);
            WritableUtils.writeVInt(schemaStream, columns.size());
            for (LColumn c : columns) {
                c.writeTo(schemaStream);
            }
            return schema.toByteArray();
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    public static List<LColumn> bytesToColumnSchemas(byte[] data) throws LindormException {
        try {
            ByteArrayInputStream schema = new ByteArrayInputStream(data);
            DataInputStream schemaStream = new DataInputStream(schema);
            // The count written first sets how many LColumn records are read. Any bytes left after
            // them are ignored.
            int count = WritableUtils.readVInt(schemaStream);
            List<LColumn> columns = CollectionUtils.newArrayListWithCapacity(count);

            for (int i = 0; i < count; ++i) {
                LColumn c = new LColumn();
                c.readFrom(schemaStream);
                columns.add(c);
            }
            return columns;
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The summed getByteSize values only set the stream's initial capacity; the VInt count is not
     * included, and the stream grows as needed.
     */
    public static byte[] columnKeysToBytes(List<ColumnKey> columns) throws LindormException {
        try {
            int length = 0;
            for (ColumnKey ck : columns) {
                length += ck.getByteSize();
            }

            ByteArrayOutputStream schema = new ByteArrayOutputStream(length);
            DataOutputStream schemaStream = new DataOutputStream(schema);
            WritableUtils.writeVInt(schemaStream, columns.size());
            for (ColumnKey c : columns) {
                c.writeTo(schemaStream);
            }
            return schema.toByteArray();
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Mirror of columnKeysToBytes: a VInt count, then that many ColumnKey.readFrom records;
     * failures are wrapped in LindormException.
     */
    public static List<ColumnKey> bytesToColumnKeys(byte[] data) throws LindormException {
        try {
            ByteArrayInputStream schema = new ByteArrayInputStream(data);
            DataInputStream schemaStream = new DataInputStream(schema);
            int count = WritableUtils.readVInt(schemaStream);
            List<ColumnKey> columns = CollectionUtils.newArrayListWithCapacity(count);

            for (int i = 0; i < count; ++i) {
                ColumnKey c = new ColumnKey();
                c.readFrom(schemaStream);
                columns.add(c);
            }
            return columns;
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * A null or empty family returns the column name array itself rather than a copy. Otherwise
     * the result is family, ":" and column, for example "cf" and "c1" give "cf:c1".
     */
    public static byte[] getFullColumnNameBytes(byte[] familyName, byte[] columnName) {
        if (familyName == null || familyName.length == 0 ) {
            return columnName;
        }
        return Bytes.add(familyName, COLUMN_NAME_SEPARATOR_BYTES, columnName);
    }

    /**
     * Slice variant that always returns a new array. For a 2-byte family and 2-byte column the
     * result has 2 + 1 + 2 = 5 bytes.
     */
    public static byte[] getFullColumnNameBytes(byte[] familyName, int familyNameOffset, int familyNameLength,
                                                byte[] columnName, int columnNameOffset, int columnNameLength) {
        if (familyName == null || familyNameLength == 0) {
            return Arrays.copyOfRange(columnName, columnNameOffset, columnNameOffset + columnNameLength);
        }

        int length = familyNameLength + columnNameLength + COLUMN_NAME_SEPARATOR_BYTES.length;
        byte[] fullNameBytes = new byte[length];
        int offset = 0;
        offset = Bytes.putBytes(fullNameBytes, offset, familyName, familyNameOffset, familyNameLength);
        offset = Bytes.putBytes(fullNameBytes, offset, COLUMN_NAME_SEPARATOR_BYTES, 0, COLUMN_NAME_SEPARATOR_BYTES.length);
        Bytes.putBytes(fullNameBytes, offset, columnName, columnNameOffset, columnNameLength);

        return fullNameBytes;
    }

    public static String getFullColumnName(byte[] familyName, byte[] columnName) {
        return Bytes.toString(getFullColumnNameBytes(familyName, columnName));
    }

    /**
     * Produces "[a,b]" for two columns; an empty list gives "[]" because the trailing-comma trim
     * is skipped.
     */
    public static String columnSchemaToString(List<LColumn> columns) {
        StringBuilder str = new StringBuilder(256);
        str.append("[");
        for (LColumn col : columns) {
            str.append(col.toString());
            str.append(",");
        }
        if (!columns.isEmpty()) {
            str.setLength(str.length() - 1); // Trim off last comma.
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Never throws. Null bytes give "", and a parse failure is logged with the table name and also
     * gives "".
     */
    public static String columnSchemaToString(String tableName, byte[] schemaBytes) {
        try {
            if (schemaBytes == null) {
                return "";
            }
            StringBuilder ret = new StringBuilder(256);
            ret.append("schema => ");

            List<LColumn> columns = bytesToColumnSchemas(schemaBytes);
            ret.append(columnSchemaToString(columns));
            return ret.toString();
        } catch (Throwable t) {
            LOG.error("Failed printing schema to string for table " + tableName);
            return "";
        }
    }

    /**
     * Decodes known attribute keys into readable values: table attributes, range router, index
     * names, index ids, and silence indexes. INDEX_META entries are left out, and any other value
     * is shown as a string. Any exception during decoding is logged and yields "[ERROR]".
     */
    public static String tableMetaAttributesToString(Attributes attr) {
        // The null check is an assert, so it runs only when the JVM has assertions enabled.
        assert (attr != null);
        try {
            Map<String, byte[]> attrMap = attr.getAttributesMap();
            StringBuilder ret = new StringBuilder();
            ret.append("[");

            String value;
            for (Map.Entry<String, byte[]> entry : attrMap.entrySet()) {
                String key = entry.getKey();
                if (key.equals("TABLE_ATTRS")) {
                    TableAttributes ta = new TableAttributes();
                    LindormObjectUtils.getWritable(entry.getValue(), ta);
                    value = ta.toString();
                } else if (key.equals("RANGE_ROUTER")) {
                    RangeRouter rr = new RangeRouter();
                    LindormObjectUtils.getWritable(entry.getValue(), rr);
                    value = "[" + rr.toString() + "]";
                } else if (key.equals("INDEX_NAMES")) {
                    value = Bytes.toString(entry.getValue());
                } else if (key.equals("INDEX_META")) {
                    continue;
                } else if (key.equals("INDEX_ID")) {
                    value = indexIdFromBytes(entry.getValue()).toString();
                } else if (key.equals("SILENCE_INDEXES")) {
                    value = silenceIndexFromBytes(entry.getValue()).toString();
                } else {
                    value = Bytes.toString(entry.getValue());
                }

                ret.append(key);
                ret.append(" => ");
                ret.append(value);
                ret.append(",");
            }
            if (attrMap.size() > 0) {
                ret.setLength(ret.length() - 1); // trim off last comma.
            }
            ret.append("]");

            return ret.toString();
        } catch (Throwable t) {
            LOG.error("Failed print table attributes", t);
            return "[ERROR]";
        }
    }

    /**
     * Joins names with commas, so a name that itself contains a comma is split into two names by
     * indexNamesFromBytes. With assertions off, an empty list reaches setLength(-1) and throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] indexNamesToBytes(List<String> indexNames) {
        assert (indexNames != null);
        assert (indexNames.size() > 0);

        StringBuilder str = new StringBuilder();

        for (String name : indexNames) {
            str.append(name);
            str.append(",");
        }
        str.setLength(str.length() -1); // trim off last comma.

        return Bytes.toBytes(str.toString());
    }

    /**
     * Null or empty input gives an empty list. "i1,i2" gives [i1, i2]; String.split drops trailing
     * empty parts, so "i1," gives [i1].
     */
    public static List<String> indexNamesFromBytes(byte[] indexNamesBytes) {
        if (indexNamesBytes == null || indexNamesBytes.length == 0) {
            return new ArrayList<>();
        }
        String indexNamesString = Bytes.toString(indexNamesBytes);
        String[] parsed = indexNamesString.split(",");
        List<String> indexNames = CollectionUtils.newArrayListWithCapacity(parsed.length);
        Collections.addAll(indexNames, parsed);
        return indexNames;
    }

    /**
     * Only the map values are written, after a VInt count. tableMetaMapFromBytes rebuilds the keys
     * from each TableMeta's index name, so the keys are expected to equal those names.
     */
    public static byte[] tableMetaMapToBytes(Map<String, TableMeta> metas) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            WritableUtils.writeVInt(out, metas.size());
            for (Map.Entry<String, TableMeta> entry : metas.entrySet()) {
                entry.getValue().writeTo(out);
            }
            // The stream is closed before toByteArray so all buffered output is flushed. out is
            // then set to null so the finally block does not close it a second time; the finally
            // block closes it only when an exception occurred.
            out.close();
            byte[] ret = byteStream.toByteArray();
            out = null; // Don't close in finally.
            return ret;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static Map<String, TableMeta> tableMetaMapFromBytes(byte[] metaBytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(metaBytes, 0, metaBytes.length);
            int size = WritableUtils.readVInt(in);
            // ConcurrentHashMap rejects null keys, so a TableMeta with a null index name makes put
            // throw. A repeated name keeps the last one read.
            Map<String, TableMeta> metas = new ConcurrentHashMap<>(size);
            for (int i = 0; i < size; ++i) {
                TableMeta v = new TableMeta();
                v.readFrom(in);
                metas.put(v.getIndexName(), v);
            }
            return metas;
        } finally {
            in.close();
        }
    }

    /**
     * Each entry is written as the id as a VInt followed by the name as a string, after a VInt
     * count.
     */
    public static byte[] indexIdToBytes(Map<Byte, String> ids) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            WritableUtils.writeVInt(out, ids.size());
            for (Map.Entry<Byte, String> entry : ids.entrySet()) {
                WritableUtils.writeVInt(out, entry.getKey());
                WritableUtils.writeString(out, entry.getValue());
            }
            out.close();
            byte[] ret = byteStream.toByteArray();
            out = null; // Don't close in finally.
            return ret;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static Map<Byte, String> indexIdFromBytes(byte[] idBytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(idBytes, 0, idBytes.length);
            int size = WritableUtils.readVInt(in);
            Map<Byte, String> ids = new HashMap<>(size);
            for (int i = 0; i < size; ++i) {
                // The cast back to byte restores negative ids, since a negative byte widened to an
                // int is written as that negative int.
                byte id = (byte) WritableUtils.readVInt(in);
                String name = WritableUtils.readString(in);
                ids.put(id, name);
            }
            return ids;
        } finally {
            in.close();
        }
    }

    /**
     * Each entry is written as the key string followed by the SilenceIndex's own writeTo output;
     * silenceIndexFromBytes reads them back in the same order.
     */
    public static byte[] silenceIndexToBytes(Map<String, SilenceIndex> silenceIndexMap) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            WritableUtils.writeVInt(out, silenceIndexMap.size());
            for (Map.Entry<String, SilenceIndex> entry : silenceIndexMap.entrySet()) {
                WritableUtils.writeString(out, entry.getKey());
                entry.getValue().writeTo(out);
            }
            out.close();
            byte[] ret = byteStream.toByteArray();
            out = null; // Don't close in finally.
            return ret;
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

    public static Map<String, SilenceIndex> silenceIndexFromBytes(byte[] silenceIndexBytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(silenceIndexBytes, 0, silenceIndexBytes.length);
            int size = WritableUtils.readVInt(in);
            Map<String, SilenceIndex> map = new HashMap<>(size);
            for (int i=0; i<size; ++i) {
                String key = WritableUtils.readString(in);
                SilenceIndex value = new SilenceIndex();
                value.readFrom(in);
                map.put(key, value);
            }
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * Maps each comparison operator to its SQL-like symbol; any other value throws
     * IllegalArgumentException.
     */
    public static String getReadableOperator(ConditionFactory.CompareOp op) {
        switch (op) {
            case LESS : return "<";
            case LESS_OR_EQUAL : return "<=";
            case EQUAL : return "=";
            case NOT_EQUAL : return "!=";
            case GREATER_OR_EQUAL : return ">=";
            case GREATER : return ">";
            case IS : return "is";
            case IS_NOT : return "is not";
            default :throw new IllegalArgumentException("Unknown comparison operator " + op);
        }
    }

    /**
     * An empty array under TABLE_META_ATTR_KEY flags the request as wanting table meta; the
     * presence of the key, not its content, carries the meaning.
     */
    public static void setRequireTableMetaToAttributes(Attributes attr) {
        attr.setAttribute(TABLE_META_ATTR_KEY, Bytes.EMPTY_BYTE_ARRAY);
    }

    /**
     * Setting the value to null clears the request flag set by setRequireTableMetaToAttributes.
     */
    public static void removeRequireTableMetaToAttributes(Attributes attr) {
        attr.setAttribute(TABLE_META_ATTR_KEY, (byte[]) null);
    }

    /**
     * A missing attribute returns null. Otherwise the bytes are parsed as one TableMeta, and any
     * failure is wrapped with "Failed extracting table meta from attributes".
     */
    public static TableMeta getTableMetaFromAttributes(Attributes attr) throws LindormException {
        try {
            byte[] metaBytes = attr.getAttribute(SchemaUtils.TABLE_META_ATTR_KEY);
            if (metaBytes == null) {
                return null;
            }
            DataInputStream metaStream = new DataInputStream(new ByteArrayInputStream(metaBytes));
            TableMeta meta = new TableMeta();
            meta.readFrom(metaStream);
            return meta;
        } catch (Throwable t) {
            throw new LindormException("Failed extracting table meta from attributes", t);
        }
    }

    /**
     * Reads the connection's table meta cache under the service's namespace only; unlike
     * getMetaCacheForceIfNecessary, it never falls back to service.getTableMeta.
     */
    public static TableMeta getMetaCache(BasicDDLService service, String tableName) throws LindormException {
        return service.getLConnection().getTableMetaCache().getTable(service.getNamespace(), tableName);
    }

    /**
     * On a cache miss the meta is fetched from the service and added to the cache. The lookup and
     * the add are not done atomically, so concurrent callers may each fetch it.
     */
    public static TableMeta getMetaCacheForceIfNecessary(BasicDDLService service, String tableName) throws IOException {
        TableMeta meta = service.getLConnection().getTableMetaCache().getTable(service.getNamespace(), tableName);
        if (meta == null) {
            meta = service.getTableMeta(tableName);
            service.getLConnection().getTableMetaCache().addTable(meta);
        }
        return meta;
    }

    public static void registerTableMetaChangedEventHandler(BasicDDLService service, TableMetaChangeEventHandler handler) throws LindormException {
        service.getLConnection().getTableMetaCache().registerMetaChangeHandler(handler);
    }

    /**
     * Get key range for given pk data type. Used in table presplit.
     */
    public static Pair<byte[], byte[]> getValueBoundary(DataType type) throws LindormException {
        // Each case encodes the smallest and largest value of the type with its own codec. BINARY,
        // VARBINARY and ENCODED_VARBINARY span from empty to eight 0xFF bytes, CHAR and STRING
        // span "00" to "zz", and UUID spans nine 0x00 bytes to nine 0xFF bytes. Unlisted types
        // throw IllegalDataException.
        byte[] startKey;
        byte[] endKey;
        switch (type) {
            case BINARY :
                startKey = Bytes.EMPTY_BYTE_ARRAY;
                // Each -1 is the byte 0xFF, the largest unsigned byte value.
                endKey = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
                break;
            case CHAR :
            case STRING :
                startKey = Bytes.toBytes("00");
                endKey = Bytes.toBytes("zz");
                break;
            case BYTE :
                startKey = LByte.INSTANCE.toBytes(Byte.MIN_VALUE);
                endKey = LByte.INSTANCE.toBytes(Byte.MAX_VALUE);
                break;
            case BOOLEAN :
                startKey = new byte[] {0};
                endKey = new byte[] {1};
                break;
            case SHORT :
                startKey = LShort.INSTANCE.toBytes(Short.MIN_VALUE);
                endKey = LShort.INSTANCE.toBytes(Short.MAX_VALUE);
                break;
            case INT :
                startKey = LInteger.INSTANCE.toBytes(Integer.MIN_VALUE);
                endKey = LInteger.INSTANCE.toBytes(Integer.MAX_VALUE);
                break;
            case LONG :
                startKey = LLong.INSTANCE.toBytes(Long.MIN_VALUE);
                endKey = LLong.INSTANCE.toBytes(Long.MAX_VALUE);
                break;
            case DATE:
                startKey = LDate.INSTANCE.toBytes(new Date(0));
                endKey = LDate.INSTANCE.toBytes(new Date(Long.MAX_VALUE));
                break;
            case TIME:
                startKey = LTime.INSTANCE.toBytes(new Time(0));
                endKey = LTime.INSTANCE.toBytes(new Time(Long.MAX_VALUE));
                break;
            case TIMESTAMP:
                startKey = LTimestamp.INSTANCE.toBytes(new Timestamp(0));
                endKey = LTimestamp.INSTANCE.toBytes(new Timestamp(Long.MAX_VALUE));
                break;
            case FLOAT :
                startKey = LFloat.INSTANCE.toBytes(Float.MIN_VALUE);
                endKey = LFloat.INSTANCE.toBytes(Float.MAX_VALUE);
                break;
            case DOUBLE :
                startKey = LDouble.INSTANCE.toBytes(Double.MIN_VALUE);
                endKey = LDouble.INSTANCE.toBytes(Double.MAX_VALUE);
                break;
            case VARBINARY:
                startKey = Bytes.EMPTY_BYTE_ARRAY;
                endKey = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
                break;
            case UNSIGNED_BYTE:
                // Unsigned types start at zero; their upper bound is the signed MAX_VALUE of the
                // same width.
                startKey = LUnsignedByte.INSTANCE.toBytes(0);
                endKey = LUnsignedByte.INSTANCE.toBytes(Byte.MAX_VALUE);
                break;
            case UNSIGNED_SHORT:
                startKey = LUnsignedShort.INSTANCE.toBytes(0);
                endKey = LUnsignedShort.INSTANCE.toBytes(Short.MAX_VALUE);
                break;
            case UNSIGNED_INTEGER:
                startKey = LUnsignedInteger.INSTANCE.toBytes(0);
                endKey = LUnsignedInteger.INSTANCE.toBytes(Integer.MAX_VALUE);
                break;
            case UNSIGNED_LONG:
                startKey = LUnsignedLong.INSTANCE.toBytes(0);
                endKey = LUnsignedLong.INSTANCE.toBytes(Long.MAX_VALUE);
                break;
            case UNSIGNED_DATE:
                startKey = LUnsignedDate.INSTANCE.toBytes(new Date(0));
                endKey = LUnsignedDate.INSTANCE.toBytes(new Date(Long.MAX_VALUE));
                break;
            case UNSIGNED_TIME:
                startKey = LUnsignedTime.INSTANCE.toBytes(new Time(0));
                endKey = LUnsignedTime.INSTANCE.toBytes(new Time(Long.MAX_VALUE));
                break;
            case UNSIGNED_TIMESTAMP:
                startKey = LUnsignedTimestamp.INSTANCE.toBytes(new Timestamp(0));
                endKey = LUnsignedTimestamp.INSTANCE.toBytes(new Timestamp(Long.MAX_VALUE));
                break;
            case UNSIGNED_FLOAT:
                startKey = LUnsignedFloat.INSTANCE.toBytes(0.0);
                endKey = LUnsignedFloat.INSTANCE.toBytes(Float.MAX_VALUE);
                break;
            case UNSIGNED_DOUBLE:
                startKey = LUnsignedDouble.INSTANCE.toBytes(0.0);
                endKey = LUnsignedDouble.INSTANCE.toBytes(Double.MAX_VALUE);
                break;
            case ENCODED_VARBINARY:
                startKey = Bytes.EMPTY_BYTE_ARRAY;
                endKey = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
                break;
            case UUID:
                startKey = new byte[] {0,0,0, 0,0,0, 0,0,0};
                endKey = new byte[] {-1,-1,-1, -1,-1,-1, -1,-1,-1};
                break;
            case DECIMAL_V2:
                // DECIMAL_V2 supplies its own bounds through LDecimalV2.
                Pair<byte[], byte[]> p = LDecimalV2.INSTANCE.getValueBoundary();
                startKey = p.getFirst();
                endKey = p.getSecond();
                break;
            default :
                throw new IllegalDataException("Unsupported pk data type : " + type);
        }

        return new Pair<byte[], byte[]>(startKey, endKey);
    }


    /**
     * Get key range for given pk data type between the given min and max values. Used in table presplit.
     */
    public static Pair<byte[], byte[]> getValueBoundary(DataType type, Object minValue, Object maxValue) throws LindormException {
        // Both bounds use the same type codec, so they compare in that codec's byte order. Equal
        // bounds fail the check below as well as reversed ones.
        final byte[] startKey = LDataTypeFactory.INSTANCE.getTypeInstance(type).toBytes(minValue);
        final byte[] endKey = LDataTypeFactory.INSTANCE.getTypeInstance(type).toBytes(maxValue);

        Preconditions.checkState(Bytes.compareTo(startKey, endKey) < 0, "Minimum Range should smaller than Maximum range");
        return new Pair<byte[], byte[]>(startKey, endKey);
    }

    /**
     * Split regions using the key range of data type.
     */
    public static byte[][] getSplits(DataType type, int numRegions) throws LindormException {
        // numRegions must be between 2 and 4096. n regions need n - 1 split keys, so for 4 regions
        // 3 interior keys remain after the start and end are trimmed.
        Preconditions.checkState(numRegions >= 2, "There must be at least two regions, but has " + numRegions);
        Preconditions.checkState(numRegions <= 4096, "Presplit regions should not exceed 4096, input  " + numRegions);

        Pair<byte[], byte[]> boundary = getValueBoundary(type);

        // Get splits
        byte[][] splits = Bytes.split(boundary.getFirst(), boundary.getSecond(), true, numRegions - 1);
        // A null result from Bytes.split is turned into an IllegalStateException naming the type
        // and region count.
        Preconditions.checkState(splits != null, "Could not split region with given schema: firstPK type="
                + type + ", region number=" + numRegions);

        // Remove the first(startkey) and last(endkey) value to make sure splits row is larger than given start row and smaller than given end row.
        return Arrays.copyOfRange(splits, 1, splits.length -1);
    }

    /**
     * Split regions using the key range specified by given params.
     */
    public static byte[][] getSplits(DataType type, Object minValue, Object maxValue, int numRegions) throws LindormException {
        // Same as the typed overload, except that the range comes from caller-supplied min and max
        // values converted by the type codec.
        Preconditions.checkState(numRegions >= 2, "There must be at least two regions, but has " + numRegions);
        Preconditions.checkState(numRegions <= 4096, "Presplit regions should not exceed 4096, input  " + numRegions);

        Pair<byte[], byte[]> boundary = getValueBoundary(type, minValue, maxValue);

        // Get splits
        byte[][] splits = Bytes.split(boundary.getFirst(), boundary.getSecond(), true, numRegions - 1);
        Preconditions.checkState(splits != null, "Could not split region with given schema: firstPK type="
                + type + ", region number=" + numRegions);

        // Remove the first(startkey) and last(endkey) value to make sure splits row is larger than given start row and smaller than given end row.
        return Arrays.copyOfRange(splits, 1, splits.length -1);
    }


    /**
     * Split regions using the key range specified by given params.
     */
    public static byte[][] getSplits(byte[] start, byte[] end, int numRegions) {
        // Only the lower limit of 2 is checked here; this raw byte-range overload has no 4096 cap.
        Preconditions.checkState(numRegions >= 2, "There must be at least two regions, but has " + numRegions);

        // Get splits
        byte[][] splits = Bytes.split(start, end, true, numRegions - 1);
        Preconditions.checkState(splits != null, "Could not split region with given region params: start="
                + Bytes.toStringBinary(start) + ", end=" + Bytes.toStringBinary(end) + ", region number=" + numRegions);

        // Remove the first(startkey) and last(endkey) value to make sure splits row is larger than given start row and smaller than given end row.
        return Arrays.copyOfRange(splits, 1, splits.length -1);
    }

    /**
     * Concatenate encoded pk values into a rowkey.
     */
    public static byte[] columnValuesToRowKey(List<ColumnValue> pkValues,  List<LColumn> pkSchema) throws LindormException {
        // These asserts run only with assertions enabled; otherwise a size mismatch between values
        // and schema surfaces as an index error.
        assert (pkValues != null && pkValues.size() > 0);
        assert (pkSchema != null && pkSchema.size() > 0);
        assert (pkValues.size() == pkSchema.size());

        // Holds only the sum of the encoded values. concatRowKey receives the schema as well as
        // this size to assemble the final key.
        int rowkeySize = 0;
        byte[][] values = new byte[pkValues.size()][];
        for (int i=0; i<pkValues.size(); ++i) {
            ColumnValue cv = pkValues.get(i);
            LColumn meta = pkSchema.get(i);

            // Each value is encoded with the metadata of the primary key column at the same index,
            // so both lists must be in primary key order.
            byte[] tmp = LDataType.toBytes(meta, cv);
            values[i] = tmp;
            rowkeySize += tmp.length;
        }

        return CompilerUtils.concatRowKey(values, rowkeySize, pkSchema);
    }

    /**
     * Parse rowkey to column values.
     */
    public static List<ColumnValue> rowkeyToColumnValues(byte[] rowkey, TableMeta meta) throws LindormException {
        // The row key is parsed once; each primary key value is then read by the column's position
        // into a single reused pointer.
        PrimaryKeyValueAccessor accessor = meta.getPKAccessor();
        PrimaryKeyValueAccessor.ParsedPKValueAccessor parsed = accessor.parseRowKey(rowkey);
        ImmutableBytesPtr ptr = new ImmutableBytesPtr();
        List<LColumn> pkSchema = meta.getPkColumns();

        List<ColumnValue> ret = CollectionUtils.newArrayListWithCapacity(pkSchema.size());
        for (LColumn pk : pkSchema) {
            parsed.getPKValue(pk.getPosition(), ptr);
            Object value = LDataType.toObject(pk, ptr.get(), ptr.getOffset(), ptr.getLength());
            // Rebuilt values have no family and a timestamp of Long.MAX_VALUE, and they follow the
            // order of getPkColumns.
            ColumnValue columnValue = new ColumnValue(null, pk.getColumnName(), value, pk.getDataType().getClientType(), Long.MAX_VALUE);
            ret.add(columnValue);
        }

        return ret;
    }

    /**
     * Whether given tablemeta needs open region
     */
    public static boolean needOpenRegion(TableMeta tableMeta) {
        // A table with indexes, or with an accumulator column, answers true; all other tables
        // answer false.
        if (tableMeta.hasIndex()) {
            return true;
        }
        if (tableMeta.isAccColumnExist()) {
            return true;
        }
        return false;
    }

    /**
     * Whether given data type is an accumulator type
     */
    public static boolean isAccumulatorType(LDataType dataType) {
        // Only LAccLong and LAccDouble count as accumulator types.
        if (DataTypeUtils.equalsAny(dataType, LAccLong.INSTANCE, LAccDouble.INSTANCE)) {
            return true;
        }
        return false;
    }

    public static byte[] conditionToBytes(Condition condition) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The expression type ordinal is written first so bytesToCondition knows which class to
        // create before calling readFrom.
        WritableUtils.writeVInt(dataOutputStream, ExpressionType.getOrdinal(condition));
        condition.writeTo(dataOutputStream);
        dataOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    public static Condition bytesToCondition(byte[] conditionBytes) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(conditionBytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // The ordinal read here must be the one written by conditionToBytes; the object it yields
        // is cast to Condition and then reads its own fields.
        Condition where = (Condition) ExpressionType.
                fromOrdinal(WritableUtils.readVInt(dataInputStream));
        where.readFrom(dataInputStream);
        dataInputStream.close();
        return where;
    }

    /**
     * A column counts as dynamic when the table meta cannot resolve its key. Null inputs or an
     * empty list return false.
     */
    public static boolean hasDynamicalColumn(List<LColumn> columnList, TableMeta tableMeta) {
        if (null == columnList || null == tableMeta) {
            return false;
        }
        for (LColumn ic : columnList) {
            if (null == tableMeta.resolveColumnNoThrow(ic.getColumnKey())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Checks both names, requires at least one indexed column, and rejects repeated column keys by
     * ColumnKey equality. No schema lookup is done here.
     */
    public static void validateSearchIndexDescriptor(LSearchIndexDescriptor indexDesc) throws IllegalRequestException {
        if (indexDesc == null) {
            throw new IllegalRequestException("Search index descriptor must not be null.");
        }

        SchemaUtils.validateTableName(indexDesc.getIndexName());
        SchemaUtils.validateTableName(indexDesc.getDataTableName());

        List<ColumnKey> indexedColumns = indexDesc.getIndexedColumns();
        if (indexedColumns == null || indexedColumns.isEmpty()) {
            throw new IllegalRequestException("There must be at least one indexed column. Search index name=" + indexDesc.getIndexName());
        }

        // Ensure no duplicated indexed column in a given search index descriptor.
        Set<ColumnKey> uniqueColumns = new HashSet<>();
        for (ColumnKey indexedColumn : indexedColumns) {
            if (uniqueColumns.contains(indexedColumn)) {
                throw new IllegalRequestException("Duplicated indexed column ["
                        + indexedColumn + "], please check the DDL request and retry.");
            }
            uniqueColumns.add(indexedColumn);
        }
    }
}
