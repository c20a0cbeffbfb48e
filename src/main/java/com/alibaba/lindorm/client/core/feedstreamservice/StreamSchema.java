/*
 * Holds the family names and row schemas of a stream table and turns them into bytes and back.
 * getBytes and fromBytes wrap the Writable path of writeTo and readFrom and rethrow any failure
 * unchecked. Each family name is written as a presence flag followed by its bytes, and each schema
 * list as a count followed by its columns, so null values survive the round trip. The two
 * TableMeta fields change only through their setters and take no part in serialization, equality
 * or toString.
 */
package com.alibaba.lindorm.client.core.feedstreamservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout of a stream (pipe) table, kept in its table attributes: the names of the value, sequence
 * and idempotent families, and the schemas of the sequence and idempotent rows. The idempotent
 * family exists only when idempotency is enabled. The metas built from the schemas are not
 * serialized; the table meta sets them after reading.
 */
public class StreamSchema extends VersionedObjectWithAttributes {

    /**
     * A null name means the family is absent; the has methods test exactly this.
     */
    private byte[]        valueFamilyName;
    private byte[]        sequenceFamilyName;
    private byte[]        idempotentFamilyName;

    private List<LColumn> sequenceSchema;
    private List<LColumn> idempotentSchema;

    /**
     * Not part of the byte form, so reading from bytes leaves them as they were.
     */
    private TableMeta     sequenceMeta;
    private TableMeta     idempotentMeta;

    public StreamSchema() {
    }

    public byte[] getValueFamilyName() {
        return valueFamilyName;
    }

    public void setValueFamilyName(byte[] valueFamilyName) {
        this.valueFamilyName = valueFamilyName;
    }

    public boolean hasValueFamily() {
        return valueFamilyName != null;
    }

    public byte[] getSequenceFamilyName() {
        return sequenceFamilyName;
    }

    public void setSequenceFamilyName(byte[] sequenceFamilyName) {
        this.sequenceFamilyName = sequenceFamilyName;
    }

    public boolean hasSequenceFamily() {
        return sequenceFamilyName != null;
    }

    public byte[] getIdempotentFamilyName() {
        return idempotentFamilyName;
    }

    public void setIdempotentFamilyName(byte[] idempotentFamilyName) {
        this.idempotentFamilyName = idempotentFamilyName;
    }

    public boolean hasIdempotentFamily() {
        return idempotentFamilyName != null;
    }

    public List<LColumn> getSequenceSchema() {
        return sequenceSchema;
    }

    public void setSequenceSchema(List<LColumn> sequenceSchema) {
        this.sequenceSchema = sequenceSchema;
    }

    public List<LColumn> getIdempotentSchema() {
        return idempotentSchema;
    }

    public void setIdempotentSchema(List<LColumn> idempotentSchema) {
        this.idempotentSchema = idempotentSchema;
    }

    public void setSequenceMeta(TableMeta sequenceMeta) {
        this.sequenceMeta = sequenceMeta;
    }

    public void setIdempotentMeta(TableMeta idempotentMeta) {
        this.idempotentMeta = idempotentMeta;
    }

    /**
     * Serialization failures are rethrown unchecked, as in {@link #fromBytes(byte[])}.
     */
    public byte[] getBytes() {
        try {
            // Throwable is caught, so errors as well as IOExceptions come back wrapped in a
            // RuntimeException.
            return WritableUtils.getBytes(this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Fills this schema from bytes made by {@link #getBytes()}.
     */
    public void fromBytes(byte[] bytes) {
        try {
            WritableUtils.getWritable(bytes, this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Order is value, sequence and idempotent names, then sequence and idempotent schemas;
        // readFrom reads in the same order, so any change must be made in both.
        writeNullableBytes(out, valueFamilyName);
        writeNullableBytes(out, sequenceFamilyName);
        writeNullableBytes(out, idempotentFamilyName);
        writeColumns(out, sequenceSchema);
        writeColumns(out, idempotentSchema);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        valueFamilyName = readNullableBytes(in);
        sequenceFamilyName = readNullableBytes(in);
        idempotentFamilyName = readNullableBytes(in);
        sequenceSchema = readColumns(in);
        idempotentSchema = readColumns(in);
    }

    private static void writeNullableBytes(DataOutput out, byte[] bytes) throws IOException {
        // A false flag means null and no bytes follow, so a null name stays distinct from an empty
        // one, which writes true and an empty array.
        out.writeBoolean(bytes != null);
        if (bytes != null) {
            Bytes.writeByteArray(out, bytes);
        }
    }

    private static byte[] readNullableBytes(DataInput in) throws IOException {
        // The flag decides whether a byte array follows; false yields null without reading
        // further.
        return in.readBoolean() ? Bytes.readByteArray(in) : null;
    }

    /**
     * A null list is written as -1, so it reads back as null rather than empty.
     */
    private static void writeColumns(DataOutput out, List<LColumn> columns) throws IOException {
        if (columns == null) {
            WritableUtils.writeVInt(out, -1);
            return;
        }
        // An empty list writes 0 and reads back as an empty list, not as null.
        WritableUtils.writeVInt(out, columns.size());
        for (LColumn column : columns) {
            column.writeTo(out);
        }
    }

    private static List<LColumn> readColumns(DataInput in) throws IOException {
        int size = WritableUtils.readVInt(in);
        // Any negative count reads as null, matching the -1 written for a null list.
        if (size < 0) {
            return null;
        }
        List<LColumn> columns = new ArrayList<LColumn>(size);
        for (int i = 0; i < size; i++) {
            // Each column fills itself from the stream, in the order the columns were written.
            LColumn column = new LColumn();
            column.readFrom(in);
            columns.add(column);
        }
        return columns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamSchema)) {
            return false;
        }
        StreamSchema other = (StreamSchema) obj;
        // Family names are compared by content, schemas element by element in order; the two metas
        // are not compared.
        return Bytes.equals(valueFamilyName, other.valueFamilyName)
               && Bytes.equals(sequenceFamilyName, other.sequenceFamilyName)
               && Bytes.equals(idempotentFamilyName, other.idempotentFamilyName)
               && (sequenceSchema == null ? other.sequenceSchema == null : sequenceSchema.equals(other.sequenceSchema))
               && (idempotentSchema == null ? other.idempotentSchema == null : idempotentSchema.equals(other.idempotentSchema));
    }

    @Override
    public int hashCode() {
        // Only the value family name is hashed. This agrees with equals, which requires equal
        // value names, but schemas that differ only in other fields share a hash.
        return Arrays.hashCode(valueFamilyName);
    }

    @Override
    public String toString() {
        // Only the three family names appear, decoded as strings; schemas and metas are left out.
        return "StreamSchema{value=" + (valueFamilyName == null ? null : Bytes.toString(valueFamilyName))
               + ", sequence=" + (sequenceFamilyName == null ? null : Bytes.toString(sequenceFamilyName))
               + ", idempotent=" + (idempotentFamilyName == null ? null : Bytes.toString(idempotentFamilyName))
               + "}";
    }
}
