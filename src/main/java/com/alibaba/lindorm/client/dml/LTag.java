/*
 * Represents a typed tag made of a one-byte type and a byte array. writeTo emits the type byte,
 * the value length as a variable-length int, then the raw bytes, and readFrom reads them back in
 * that same order.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LTag implements LindormObject {
    public final static byte TTL_TAG_TYPE = 8;

    public final static byte TS_NOT_INCLUSIVE_TAG_TYPE = 9;

    public final static byte RESOLVER_TAG_TYPE = 16;

    public final static byte MUST_RETURN_KV_FOR_EXISTENT_ROW = 17;

    public final static byte RESERVERD_SYSTEM_TAG_MAX = 32;

    byte type;

    byte[] value;

    /**
     * Leaves both fields unset, for readFrom to fill.
     */
    public LTag() {
    }

    public LTag(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getValue() {
        return this.value;
    }

    /**
     * Checks only the TTL type, whose value must be exactly 8 bytes, the size of a long; other
     * types pass unchecked.
     */
    public void validate() throws IllegalRequestException {
        if (type == TTL_TAG_TYPE && value.length != 8) {
            throw new IllegalRequestException("TTL Tag must be size of Long");
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.write(getType());
        // value must be non-null here; a 3-byte value writes the type, then 3 as a vint, then the
        // 3 bytes.
        WritableUtils.writeVInt(out, value.length);
        out.write(getValue());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        type = in.readByte();
        int length = WritableUtils.readVInt(in);
        // Allocates exactly the length read, so readFrom replaces any earlier value.
        value = new byte[length];
        in.readFully(value);
    }

    @Override
    public String toString() {
        return "LTag{" +
                "type=" + type +
                ", value=" + Bytes.toStringBinary(value) +
                '}';
    }
}
