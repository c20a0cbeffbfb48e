/*
 * Encodes a UUID in 16 bytes as two unsigned longs, in the requested sort order: the rearranged
 * most significant half, then the least significant half unchanged. Before writing, encodeMSB
 * moves the 4-bit version into the top four bits of the first long; for version 1 it also reorders
 * the 16-bit and 32-bit groups. decodeMSB reads the version back from those top bits to choose the
 * matching inverse.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.UUID;

public class LUUID extends LDataType<UUID> {
    public static final LUUID INSTANCE = new LUUID();

    private LUUID() {
        super(DataType.UUID, UUID.class);
    }

    @Override
    public int getByteSize() {
        return 16;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // A null UUID yields null rather than an encoded array.
        if (value == null) {
            return null;
        }
        byte[] ret = new byte[16];

        UUID uuid = (UUID) value;
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        long encodedMSB = encodeMSB(msb);
        DataTypeUtils.encodeUnsignedLong(encodedMSB, ret, 0, sortOrder, false);
        DataTypeUtils.encodeUnsignedLong(lsb, ret, 8, sortOrder, false);

        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }

        if (DataTypeUtils.equalsAny(actualType, INSTANCE)) {
            return value;
        }

        throw new IllegalDataException("Cannot convert " + actualType.getClientType().toString()
                + " to uuid, value = " + value);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Input shorter than 16 bytes is rejected before anything is decoded.
        DataTypeUtils.checkForSufficientLength(length, 16, clientType);
        long encodedMSB = DataTypeUtils.decodeUnsignedLong(value, offset, sortOrder);
        long msb = decodeMSB(encodedMSB);

        long lsb = DataTypeUtils.decodeUnsignedLong(value, offset + 8, sortOrder);
        return new UUID(msb, lsb);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_UUID_ARRAY;
    }

    @Override
    public UUID randomData(DataGenerator dataGenerator) {
        return UUID.randomUUID();
    }

    public static long encodeMSB(long msb) {
        int version = versionFromMSB(msb);
        if (version == 1) {
            // Version 1 moves bits 0-15 to the top, bits 16-31 to bits 32-47 and bits 32-63 to the
            // bottom; for example, 0x1111222233331444 becomes 0x1444333311112222.
            msb = ((msb << 48) & 0xffff000000000000L) | ((msb << 16) & 0x0000ffff00000000L) | (msb >>> 32);
        } else {
            // Other versions move the version nibble at bits 12-15 to the top, shift bits 16-63
            // down four and keep the low 12 bits; for example, 0x1234567890AB4CDE becomes
            // 0x41234567890ABCDE.
            msb = ((msb << 48) & 0xf000000000000000L) | ((msb >>> 4) & 0x0ffffffffffff000L) | (msb & 0x0fffL);
        }
        return msb;
    }

    private long decodeMSB(long encodedMSB) {
        // Both encodings put the version in the top four bits, so it can be recovered before
        // choosing which inverse to apply.
        int version = versionFromEncodedMSB(encodedMSB);
        long decodedMSB;
        if (version == 1) {
            // These steps reverse the version 1 move: the bottom 32 bits return to the top, bits
            // 32-47 return to 16-31, and the top 16 bits return to the bottom.
            decodedMSB = (encodedMSB << 32) & 0xffffffff00000000L;
            decodedMSB |= (encodedMSB >>> 16) & 0x00000000ffff0000L;
            decodedMSB |= (encodedMSB >>> 48) & 0x000000000000ffffL;
        } else {
            // These steps reverse the other-version move: bits 12-59 shift back up four, the top
            // nibble returns to bits 12-15, and the low 12 bits stay.
            decodedMSB = (encodedMSB << 4) & 0xffffffffffff0000L;
            decodedMSB |= (encodedMSB >>> 48) & 0x000000000000f000L;
            decodedMSB |= (encodedMSB >>> 0) & 0x0000000000000fffL;
        }
        return decodedMSB;
    }

    private int versionFromEncodedMSB(long encodedMSB) {
        return (int) (encodedMSB >>> 60) & 0xF;
    }

    private static int versionFromMSB(long msb) {
        return (int) (msb >>> 12) & 0xf;
    }
}
