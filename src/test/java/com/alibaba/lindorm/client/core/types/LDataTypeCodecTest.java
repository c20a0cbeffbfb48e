/*
 * Tests encoding of unsigned, accumulator and nested types on two paths. Key values go through
 * LDataType.toBytes and toObject on a one-column primary key built by key(). They are checked for
 * round trip, byte ordering in both sort orders, conversion from other numeric types, and refusal
 * of negative or out-of-range input. Cell values built by cell() are written with
 * ColumnValue.writeTo and read back with readFrom, checking that type and value survive.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The unsigned, accumulator and nested types on the paths values take when rows are written:
 * primary key bytes from LDataType.toBytes/toObject on a key column, and cells sent as
 * ColumnValues, whose type travels as its ordinal and is looked up in LDataTypeFactory.
 */
public class LDataTypeCodecTest {

    /** Each row: a type, then values of it in ascending order. */
    private static final Object[][] SORTED_KEYS = {
        { DataType.UNSIGNED_BYTE, (byte) 0, (byte) 1, (byte) 100, Byte.MAX_VALUE },
        { DataType.UNSIGNED_SHORT, (short) 0, (short) 1, (short) 255, (short) 256, Short.MAX_VALUE },
        { DataType.UNSIGNED_INTEGER, 0, 1, 255, 65536, Integer.MAX_VALUE },
        { DataType.UNSIGNED_LONG, 0L, 1L, 255L, 1L << 32, Long.MAX_VALUE },
        { DataType.UNSIGNED_FLOAT, 0f, Float.MIN_VALUE, 0.5f, 1f, 1.5f, 1e30f, Float.MAX_VALUE,
            Float.POSITIVE_INFINITY },
        { DataType.UNSIGNED_DOUBLE, 0d, Double.MIN_VALUE, 0.5d, 1d, 1.5d, 1e300d, Double.MAX_VALUE,
            Double.POSITIVE_INFINITY },
        { DataType.UNSIGNED_DATE, new Date(0), new Date(1), new Date(256), new Date(86400000L),
            new Date(Long.MAX_VALUE) },
        { DataType.UNSIGNED_TIME, new Time(0), new Time(1), new Time(256), new Time(86400000L),
            new Time(Long.MAX_VALUE) },
    };

    @Test
    public void keysRoundTripAndTheirBytesSortLikeTheValues() throws Exception {
        for (Object[] row : SORTED_KEYS) {
            DataType type = (DataType) row[0];
            // Every value is checked under each sort order, and DESC must reverse the byte order.
            for (SortOrder order : SortOrder.values()) {
                LColumn key = key(type, order);
                byte[] previous = null;
                // Element 0 is the type, so the values start at index 1.
                for (Object value : Arrays.copyOfRange(row, 1, row.length)) {
                    String what = type + " " + order + " " + value;
                    byte[] bytes = LDataType.toBytes(key, cell(type, value));
                    // assertEquals also needs the same Java class back, for example a Byte for
                    // UNSIGNED_BYTE.
                    assertEquals(what, value, LDataType.toObject(key, bytes));
                    if (previous != null) {
                        // ASC needs previous to compare below the current bytes, and DESC above
                        // them.
                        int cmp = Bytes.compareTo(previous, bytes);
                        assertTrue(what + " must sort " + (order == SortOrder.ASC ? "after" : "before")
                                + " the smaller value", order == SortOrder.ASC ? cmp < 0 : cmp > 0);
                    }
                    // Each value is compared only with the one before it; because the row is
                    // sorted, that orders the whole row.
                    previous = bytes;
                }
            }
        }
    }

    @Test
    public void unsignedKeysConvertOtherNumbersAndRefuseNegatives() throws Exception {
        LColumn key = key(DataType.UNSIGNED_LONG, SortOrder.ASC);
        // An INT 5 written to an UNSIGNED_LONG key reads back as the long 5L.
        assertEquals(5L, LDataType.toObject(key, LDataType.toBytes(key, cell(DataType.INT, 5))));
        assertThrows(IllegalDataException.class, () -> LDataType.toBytes(key, cell(DataType.INT, -5)));
        // 2^63 is one past the largest long: refused, not clamped to Long.MAX_VALUE
        assertThrows(IllegalDataException.class, () -> LDataType.toBytes(key, cell(DataType.DOUBLE, 0x1p63)));

        // One negative sample per type, such as -1 or -0.5; Date(-1) is one millisecond before the
        // epoch.
        Object[][] negatives = {
            { DataType.UNSIGNED_BYTE, (byte) -1 }, { DataType.UNSIGNED_SHORT, (short) -1 },
            { DataType.UNSIGNED_INTEGER, -1 }, { DataType.UNSIGNED_LONG, -1L },
            { DataType.UNSIGNED_FLOAT, -1f }, { DataType.UNSIGNED_DOUBLE, -0.5d },
            { DataType.UNSIGNED_DATE, new Date(-1) }, { DataType.UNSIGNED_TIME, new Time(-1) },
        };
        for (Object[] negative : negatives) {
            DataType type = (DataType) negative[0];
            for (SortOrder order : SortOrder.values()) {
                // Negatives must be refused under both sort orders.
                assertThrows(type + " " + order, IllegalDataException.class,
                        () -> LDataType.toBytes(key(type, order), cell(type, negative[1])));
            }
            // bytes with the top bit set were not written by an unsigned type
            LDataType lType = LDataTypeFactory.INSTANCE.getTypeInstance(type);
            // Only types that are LWholeNumberType, or the unsigned date or time singletons, get
            // the raw-bytes check.
            if (lType instanceof LWholeNumberType || lType == LUnsignedDate.INSTANCE || lType == LUnsignedTime.INSTANCE) {
                // The array has the type's fixed byte size with every byte 0xFF, so its top bit is
                // set. It is read as an ASC key.
                byte[] foreign = new byte[lType.getByteSize()];
                Arrays.fill(foreign, (byte) 0xFF);
                assertThrows(type.toString(), IllegalDataException.class,
                        () -> LDataType.toObject(key(type, SortOrder.ASC), foreign));
            }
        }
    }

    @Test
    public void cellsOfEveryTypeCrossTheWire() throws Exception {
        // the type tag is the ordinal, so each scalar type must sit at its own ordinal
        for (DataType type : DataType.values()) {
            // Collection types are left out of this check.
            if (!type.isCollection()) {
                // getClientType must map back to the very DataType constant used for the lookup.
                assertSame(type, LDataTypeFactory.INSTANCE.getTypeInstance(type).getClientType());
            }
        }
        // One sample per type under test. The ACC values are negative, and the NESTED value is
        // JSON text with an array and a non-ASCII character.
        Object[][] cells = {
            { DataType.UNSIGNED_BYTE, (byte) 7 }, { DataType.UNSIGNED_SHORT, (short) 300 },
            { DataType.UNSIGNED_INTEGER, 70000 }, { DataType.UNSIGNED_LONG, 1L << 40 },
            { DataType.UNSIGNED_FLOAT, 2.5f }, { DataType.UNSIGNED_DOUBLE, 1e-3d },
            { DataType.UNSIGNED_DATE, new Date(1234567890L) }, { DataType.UNSIGNED_TIME, new Time(3600000L) },
            { DataType.ACC_LONG, -3L }, { DataType.ACC_DOUBLE, -2.5d },
            { DataType.NESTED, "{\"a\":[1,2],\"b\":\"\u4e2d\"}" },
        };
        for (Object[] c : cells) {
            ColumnValue sent = cell((DataType) c[0], c[1]);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The value is serialized into an in-memory buffer in place of a network stream.
            sent.writeTo(new DataOutputStream(buffer));
            // The received value starts empty and is filled only by readFrom.
            ColumnValue received = new ColumnValue();
            received.readFrom(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())));
            // The type must come back as the same DataType, because the tag that was read selects
            // it.
            assertEquals(c[0], received.getType());
            // assertEquals on the value also requires the same Java class, for example Date rather
            // than Long.
            assertEquals(String.valueOf(c[0]), c[1], received.getValueObject());
        }
    }

    private static LColumn key(DataType type, SortOrder order) {
        // Key column k with the given type and sort order.
        return new LColumn(new PrimaryKeySchema("k", type, order), 0);
    }

    private static ColumnValue cell(DataType type, Object value) throws Exception {
        // Every cell uses family f, qualifier c and the same trailing 1000L, so only type and
        // value vary between calls.
        return new ColumnValue(Bytes.toBytes("f"), Bytes.toBytes("c"), value, type, 1000L);
    }
}
