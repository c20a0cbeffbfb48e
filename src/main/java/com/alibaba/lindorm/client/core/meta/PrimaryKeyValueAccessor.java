/*
 * Describes where each primary key column sits inside a row key and cuts a given row key into
 * per-column byte slices. compile turns the column list into per-column offsets and lengths:
 * fixed-width columns get real values, and variable-width columns get a negative marker instead.
 * If any marker is present, offsets are dropped and totalLength is 0, so parseRowKey must scan the
 * key to find each column's position. With storeNull, every column carries one extra flag byte,
 * and a hashed column is preceded by 8 bytes. The layout is serialized as attributes plus vint
 * arrays, and parseRowKey returns a ParsedPKValueAccessor that hands out each column's bytes.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class PrimaryKeyValueAccessor extends VersionedObjectWithAttributes {

    /**
     * Stored in lengths in place of a real length for variable-width columns; getLength uses the
     * marker to decide how the column's end is found.
     */
    public static final int ASC_SEPARATOR_BYTES_MARKER  = -1;
    public static final int DESC_SEPARATOR_BYTES_MARKER = -2;
    public static final int VARBINARY_MARKER            = -3;
    public static final int ENCODED_VARBINARY_MARKER    = -4;

    /**
     * Only appears in parsed lengths, never in compiled ones; it tells getPKValue to return the
     * padded copy held in disguisedPK.
     */
    public static final int DISGUISED_PK_MARKER         = -10;

    /**
     * Sum of all fixed widths, counting hash prefixes and null flags; 0 means at least one
     * variable-width column exists, and offsets is then null.
     */
    private int totalLength;
    private int[] offsets;
    private int[] lengths;
    /**
     * One byte per column; 1 means the column is preceded by 8 bytes in the row key, and those
     * bytes are not counted in its offset or length.
     */
    private byte[] hashTag;
    private boolean storeNull = false;

    private DataCodec codec = DataCodec.DEFAULT_CODEC;

    public PrimaryKeyValueAccessor() {}

    /**
     * Arrays are kept as given with no checks; hashTag stays null here, which parseRowKey treats
     * as no hashed columns.
     */
    public PrimaryKeyValueAccessor(int totalLength, int[] offsets, int[] lengths) {
        this.totalLength = totalLength;
        this.offsets = offsets;
        this.lengths = lengths;
    }
    public PrimaryKeyValueAccessor(int totalLength, int[] offsets, int[] lengths, byte[] hashTag){
        this(totalLength, offsets, lengths);
        this.hashTag = hashTag;
    }

    public PrimaryKeyValueAccessor(DataCodec codec, List<LColumn> pkColumns) {
        this(codec, pkColumns, false);
    }

    /**
     * A null codec leaves DEFAULT_CODEC in place; an empty column list is rejected because compile
     * needs at least one column.
     */
    public PrimaryKeyValueAccessor(DataCodec codec, List<LColumn> pkColumns, boolean storeNull) {
        if (pkColumns == null || pkColumns.isEmpty()) { throw new IllegalArgumentException(
            "Cannot create PK value accessor with empty PK schema"); }
        this.storeNull = storeNull;
        if (null != codec) {
            this.codec = codec;
        }
        compile(pkColumns);
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public int[] getLengths() {
        return lengths;
    }

    public boolean isStoreNull() {
        return storeNull;
    }

    public ParsedPKValueAccessor parseRowKey(byte[] rowkey) throws LindormException {
        return parseRowKey(new ImmutableBytesPtr(rowkey));
    }

    /**
     * The fixed-width path reuses the compiled arrays for every call, while the variable path
     * builds fresh arrays by walking the key column by column.
     */
    public ParsedPKValueAccessor parseRowKey(ImmutableBytesPtr ptr) throws LindormException {

        byte[] disguisedPK = null;
        ParsedPKValueAccessor parsed;
        if (totalLength <= 0) {
            // 存在变长字段，需要逐列计算偏移

            int[] newOffsets = new int[lengths.length];
            int[] newLengths = new int[lengths.length];

            int offset = 0;
            int realOff = 0;
            for (int i = 0; i < lengths.length; i++) {
                // The hash prefix is skipped before the column's offset is recorded, so the
                // recorded offset points at the column's own bytes.
                if (null != hashTag && (hashTag.length > i) && (hashTag[i] == 1)){
                    offset += 8;
                }
                realOff = offset;
                int len = lengths[i];
                if (len < 0) {
                    int marker = len;
                    if (storeNull) {
                        // With storeNull the column starts with a flag byte, so the scan begins
                        // one byte later; the recorded offset still points at the flag, and the
                        // length is later grown by 1 to cover it.
                        realOff = offset + 1; // skip null flag
                    }
                    len = getLength(ptr, realOff, marker);
                    if (storeNull) {
                        len += 1; // plus null flag
                    } else if (codec == DataCodec.PHOENIX) {
                        // 如果计算出来的长度超出 ptr.getLength()，则进行假冒PK特殊处理
                        // （因为我们的长度会比Phoenix多一个）
                        if (isSeparatorMarker(marker)) {
                            // A separator-terminated value at the very end of the key may have no
                            // separator, yet getLength still counts one. For example, "ab" at
                            // offset 0 in a 2-byte key gives len 3, and 0 + 3 > 2. Two bytes are
                            // copied into a new 3-byte array, whose last byte stays 0, and the
                            // column is flagged as disguised.
                            if (offset + len > ptr.getLength()) {
                                disguisedPK = new byte[len];
                                System.arraycopy(ptr.get(), ptr.getOffset() + offset, disguisedPK, 0, len - 1); // 拷贝到 len - 1
                                len = DISGUISED_PK_MARKER;
                                offset = 0;
                            }
                        }
                    }
                }
                newLengths[i] = len;
                newOffsets[i] = offset;
                offset += len;
                // A negative length ends the walk. Any later columns keep offset 0 and length 0 in
                // the new arrays.
                if (len < 0) {
                    break;
                }
            }

            parsed = new ParsedPKValueAccessor(newOffsets, newLengths, disguisedPK, ptr);
        } else {
            // 定长字段，但是没有变长字段
            if (ptr.getLength() < totalLength) {
                throw new IllegalDataException("Not enough bytes to parse PK columns, expected length:"
                                               + totalLength + ", actual length:" + ptr.getLength() + "=>"
                                               + Bytes.toStringBinary(ptr.get(), ptr.getOffset(), ptr.getLength()));
            }
            parsed = new ParsedPKValueAccessor(offsets, lengths, null, ptr);
        }
        return parsed;
    }

    /**
     * As an example, take two fixed columns of byte size 4 and 8 with the second hashed and
     * storeNull on. Column 0 gets offset 0 and length 5. Column 1 gets offset 5 + 8 = 13 and
     * length 9, so totalLength is 22.
     */
    private void compile(List<LColumn> pkColumns) {
        offsets = new int[pkColumns.size()];
        lengths = new int[pkColumns.size()];
        hashTag = new byte[pkColumns.size()];
        int offset = 0;
        boolean hasVariableLengthPK = false;
        for (int i = 0; i < pkColumns.size(); i++) {
            LColumn pk = pkColumns.get(i);
            LDataType type = pk.getDataType();
            if (pk.isHashed()) {
                hashTag[i] = 1;
            }

            if (type.isFixedWidth()) {

                int len;
                // BINARY and CHAR are fixed width but sized by the column's declared max length
                // rather than by the type's byte size.
                if (type.getClientType() == DataType.BINARY || type.getClientType() == DataType.CHAR) {
                    len = pk.getMaxLength();
                } else {
                    len = pk.getDataType().getByteSize();
                }

                if (pk.isHashed()) {
                    offset += 8;
                }

                offsets[i] = offset;
                if (storeNull) {
                    len += 1;
                }
                offset += len;
                lengths[i] = len;
            } else {
                hasVariableLengthPK = true;
                int marker;
                if (pk.getDataType().getClientType() == DataType.VARBINARY) {
                    marker = VARBINARY_MARKER;
                } else if (pk.getDataType().getClientType() == DataType.ENCODED_VARBINARY) {
                    marker = ENCODED_VARBINARY_MARKER;
                } else {
                    // Any other variable-width type ends in a separator byte, and sort order
                    // decides which separator byte is used.
                    marker = (pk.getSortOrder() == SortOrder.ASC ? ASC_SEPARATOR_BYTES_MARKER : DESC_SEPARATOR_BYTES_MARKER);
                }

                // Variable length columns store a negative marker instead of a length
                lengths[i] = marker;
            }
        }

        // Once a variable-width column exists, the positions of later columns depend on the data,
        // so static offsets would be wrong.
        if (hasVariableLengthPK) {
            // There's a variable length PK, so we
            // throw away the offsets
            offsets = null;
            // A totalLength of 0 marks a variable length PK
            totalLength = 0;
        } else {
            totalLength = offset;
        }

    }

    /**
     * Returns the byte count of one column starting at offset. Separator markers include the
     * separator itself: for bytes 'a','b',0,'c' scanned ASC from 0, pos stops at 2 and returns 3.
     * If no separator is found, the result is the remaining length plus 1. VARBINARY takes the
     * rest of the key, and any other marker is measured by DataTypeUtils over the bytes left.
     */
    private static int getLength(ImmutableBytesPtr ptr, int offset, int marker) {
        int start = ptr.getOffset() + offset;
        int pos = start;
        byte[] buf = ptr.get();
        if (marker == ASC_SEPARATOR_BYTES_MARKER) {
            while (pos < ptr.getOffset() + ptr.getLength() && !isSeparatorByte(buf[pos])) {
                pos++;
            }
            pos++;
        } else if (marker == DESC_SEPARATOR_BYTES_MARKER) {
            while (pos < ptr.getOffset() + ptr.getLength() && !isSeparatorByteDesc(buf[pos])) {
                pos++;
            }
            pos++;
        } else if (marker == VARBINARY_MARKER) {
            pos = ptr.getOffset() + ptr.getLength();
        } else {
            return DataTypeUtils.getEVarbinaryLen(buf, pos, ptr.getLength() - offset);
        }
        return pos - start;
    }

    private static boolean isSeparatorByte(byte b) {
        return b == (byte) 0;
    }

    private static boolean isSeparatorByteDesc(byte b) {
        return b == SchemaUtils.SEPARATOR_BYTE_DESC;
    }


    private static boolean isSeparatorMarker(int marker) {
        return (marker == ASC_SEPARATOR_BYTES_MARKER || marker == DESC_SEPARATOR_BYTES_MARKER);
    }

    /**
     * Write order must mirror readFrom: superclass data, lengths, totalLength, then offsets only
     * when totalLength > 0.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        setAttribute("STORE_PK_NULLS", Bytes.toBytes(storeNull));
        setAttribute("PK_HASHED", hashTag);
        setAttribute("DATA_CODEC", Bytes.toBytes(codec.name()));
        super.writeTo(out);
        WritableUtils.writeVIntArray(out, lengths);
        WritableUtils.writeVInt(out, totalLength);
        if (totalLength > 0) {
            WritableUtils.writeVIntArray(out, offsets);
        }
    }

    /**
     * An attribute that is absent leaves the current field value in place; offsets is forced to
     * null for variable layouts, matching compile.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        lengths = WritableUtils.readVIntArray(in);
        totalLength = WritableUtils.readVInt(in);
        if (totalLength > 0) {
            offsets = WritableUtils.readVIntArray(in);
        } else {
            offsets = null;
        }
        byte[] s = getAttribute("STORE_PK_NULLS");
        if (null != s) {
            storeNull = Bytes.toBoolean(s);
        }
        byte[] p = getAttribute("PK_HASHED");
        if (null != p) {
            hashTag = p;
        }

        byte[] codecBytes = getAttribute("DATA_CODEC");
        if (codecBytes != null) {
            // Enum valueOf throws IllegalArgumentException for a codec name it does not know.
            codec = DataCodec.valueOf(Bytes.toString(codecBytes));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (!(obj instanceof PrimaryKeyValueAccessor)) { return false; }
        PrimaryKeyValueAccessor other = (PrimaryKeyValueAccessor) obj;
        if (totalLength != other.totalLength) { return false; }
        if (!Arrays.equals(offsets, other.offsets)) { return false; }
        if (!Arrays.equals(lengths, other.lengths)) { return false; }
        if (storeNull != other.storeNull) { return false; }
        if (!Bytes.equals(hashTag, other.hashTag)){
            return false;
        }
        if (codec != other.codec) { return false; }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[totalLength=");
        str.append(totalLength);
        str.append("]");
        // Offsets are printed only for fixed layouts; setLength drops the trailing comma left by
        // each loop.
        if (totalLength > 0) {
            str.append(", offsets:[");
            for (int v : offsets) {
                str.append(v);
                str.append(",");
            }
            str.setLength(str.length() - 1);
            str.append("]");
        }
        str.append(", lengths:[");
        for (int v : lengths) {
            str.append(v);
            str.append(",");
        }
        str.setLength(str.length() - 1);
        str.append("]");
        if (null != hashTag){
            str.append(", hash tag:[");
            for (byte b : hashTag){
                str.append(b);
                str.append(",");
            }
            str.setLength(str.length() - 1);
            str.append("]");
        }
        if (codec != DataCodec.DEFAULT_CODEC) {
            str.append(", codec:[");
            str.append(codec);
            str.append("]");
        }
        str.append(", store null:[").append(storeNull).append("]");
        return str.toString();
    }

    /**
     * Holds the row key buffer along with offsets measured from the pointer's own start offset, so
     * one instance answers every column lookup for one parsed key.
     */
    public static class ParsedPKValueAccessor {

        private byte[]        buf;
        private int           offset;
        private int[]         offsets;
        private int[]         lengths;
        private byte[]        disguisedPK = null;

        private ParsedPKValueAccessor(int[] offsets, int[] lengths, byte[] disguisedPK, ImmutableBytesPtr rowkey) {
            this.offsets = offsets;
            this.lengths = lengths;

            buf = rowkey.get();
            offset = rowkey.getOffset();

            this.disguisedPK = disguisedPK;
        }

        /**
         * The slice for a column includes its null flag byte when storeNull is set, because both
         * compile and parseRowKey place the offset on the flag and count it in the length.
         */
        public void getPKValue(int position, ImmutableBytesPtr ptr) {

            if (position < 0 || position >= offsets.length) { throw new IllegalArgumentException(
                "PK position out of bound. actual=" + position + ", max=" + (offsets.length - 1)); }

            int actualLength = lengths[position];
            if (actualLength < 0) {
                if (disguisedPK == null) {
                    throw new RuntimeException("No disguised pk found, but invalid field length either! position="
                                               + position);
                }
                ptr.set(disguisedPK, 0, disguisedPK.length);
            } else {
                ptr.set(buf, offset + offsets[position], lengths[position]);
            }
        }
    }
}
