package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.LTag;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One cell of a row: family, qualifier, value, timestamp, the kind of cell (a value or one of the
 * delete markers) and optional tags.
 * <p>
 * The family is not written by {@link #writeTo(DataOutput)}: {@link WRow} writes it once for each
 * group of columns and sets it again on every column it reads.
 */
public class WColumn implements LindormObject {

    /**
     * The kind of a cell; the code is what goes on the wire.
     */
    public enum Type {
        /** a value */
        Put((byte) 4),
        /** deletes one version of a column, the latest one when no timestamp is given */
        Delete((byte) 8),
        /** deletes the versions of a whole family that have exactly the given timestamp */
        DeleteFamilyVersion((byte) 10),
        /** deletes all versions of a column with a timestamp up to the given one */
        DeleteColumn((byte) 12),
        /** deletes all versions of a whole family with a timestamp up to the given one */
        DeleteFamily((byte) 14);

        private final byte code;

        Type(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        public static Type codeToType(byte code) throws IOException {
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new IOException("Unknown column type code " + code);
        }
    }

    private static final byte[] EMPTY = new byte[0];

    private byte[]     family;
    private byte[]     qualifier = EMPTY;
    private byte[]     value     = EMPTY;
    /**
     * Long.MAX_VALUE means no timestamp was given: the server uses its current time.
     */
    private long       ts        = Long.MAX_VALUE;
    private Type       type      = Type.Put;
    private List<LTag> tags;

    public WColumn() {
    }

    public WColumn(byte[] family, byte[] qualifier, byte[] value) {
        this(family, qualifier, Long.MAX_VALUE, value);
    }

    public WColumn(byte[] family, byte[] qualifier, long ts, byte[] value) {
        this(family, qualifier, ts, Type.Put, value);
    }

    /**
     * A null qualifier or value is kept as an empty array.
     */
    public WColumn(byte[] family, byte[] qualifier, long ts, Type type, byte[] value) {
        this.family = family;
        this.qualifier = qualifier == null ? EMPTY : qualifier;
        this.ts = ts;
        this.type = type;
        this.value = value == null ? EMPTY : value;
    }

    public byte[] getFamily() {
        return family;
    }

    public void setFamily(byte[] family) {
        this.family = family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public byte[] getValue() {
        return value;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return true if this cell is one of the delete markers
     */
    public boolean isDelete() {
        return type != Type.Put;
    }

    /**
     * @return the tags, or null when there are none
     */
    public List<LTag> getTags() {
        return tags;
    }

    /**
     * A null or empty list removes the tags.
     */
    public void setTags(List<LTag> tags) {
        this.tags = tags == null || tags.isEmpty() ? null : tags;
    }

    /**
     * @return the bytes of qualifier, value and tag values; the family is counted by the row
     */
    public int getLength() {
        int length = qualifier.length + value.length;
        if (tags != null) {
            for (LTag tag : tags) {
                length += 1 + tag.getValue().length;
            }
        }
        return length;
    }

    /**
     * @return the length plus 8 bytes of timestamp and 1 byte of type
     */
    public int getEstimatedSize() {
        return getLength() + 9;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        Bytes.writeByteArray(out, qualifier);
        Bytes.writeByteArray(out, value);
        WritableUtils.writeVLong(out, ts);
        out.writeByte(type.getCode());
        if (tags == null) {
            WritableUtils.writeVInt(out, 0);
        } else {
            WritableUtils.writeVInt(out, tags.size());
            for (LTag tag : tags) {
                tag.writeTo(out);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        this.qualifier = Bytes.readByteArray(in);
        this.value = Bytes.readByteArray(in);
        this.ts = WritableUtils.readVLong(in);
        this.type = Type.codeToType(in.readByte());
        int numTags = WritableUtils.readVInt(in);
        if (numTags == 0) {
            this.tags = null;
        } else {
            this.tags = new ArrayList<LTag>(numTags);
            for (int i = 0; i < numTags; i++) {
                LTag tag = new LTag();
                tag.readFrom(in);
                this.tags.add(tag);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WColumn)) {
            return false;
        }
        WColumn other = (WColumn) obj;
        if (!Arrays.equals(family, other.family) || !Arrays.equals(qualifier, other.qualifier)
            || !Arrays.equals(value, other.value) || ts != other.ts || type != other.type) {
            return false;
        }
        int size = tags == null ? 0 : tags.size();
        int otherSize = other.tags == null ? 0 : other.tags.size();
        if (size != otherSize) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            LTag tag = tags.get(i);
            LTag otherTag = other.tags.get(i);
            if (tag.getType() != otherTag.getType()
                || !Arrays.equals(tag.getValue(), otherTag.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(family);
        result = 31 * result + Arrays.hashCode(qualifier);
        result = 31 * result + Arrays.hashCode(value);
        result = 31 * result + Long.hashCode(ts);
        return 31 * result + type.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(Bytes.toStringBinary(family)).append(":");
        builder.append(Bytes.toStringBinary(qualifier)).append("/");
        builder.append(ts).append("/").append(type);
        if (type == Type.Put) {
            builder.append("/vlen=").append(value.length);
        }
        if (tags != null) {
            builder.append("/tags=").append(tags);
        }
        return builder.toString();
    }
}
