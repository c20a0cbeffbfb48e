/*
 * Keeps a name-to-bytes attribute map for objects sent on the wire. writeTo emits a version byte,
 * a vint count, and then name and byte-array pairs in name order. readFrom rejects any version
 * above VERSION and replaces the whole map.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the objects sent over the wire: a version byte and the attributes, then the fields of
 * the subclass.
 */
public abstract class VersionedObjectWithAttributes implements LindormObject, Attributes {

    public static final byte VERSION = 1;

    /**
     * A TreeMap, so attributes are written in name order; getAttributesMap returns this live map.
     */
    protected Map<String, byte[]> attributes = new TreeMap<String, byte[]>();

    @Override
    public void setAttribute(String name, byte[] value) {
        // A null value removes the name, so the map never gets a null value through this method.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void setAttribute(String name, String value) {
        setAttribute(name, value == null ? null : Bytes.toBytes(value));
    }

    @Override
    public byte[] getAttribute(String name) {
        return attributes.get(name);
    }

    public byte[] getAttribute(String name, byte[] defaultValue) {
        byte[] value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    public String getAttribute(String name, String defaultValue) {
        byte[] value = attributes.get(name);
        return value == null ? defaultValue : Bytes.toString(value);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public Map<String, byte[]> getAttributesMap() {
        return attributes;
    }

    public int getAttrEstimatedSize() {
        int size = 0;
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            // Counts name characters plus value bytes and ignores encoding overhead. For example,
            // "ttl" with a four-byte value counts 7.
            size += e.getKey().length() + e.getValue().length;
        }
        return size;
    }

    public boolean equalsAttributes(VersionedObjectWithAttributes other) {
        // The sizes are compared first, then each value by content. A name missing from the other
        // map gives null there, and that makes the comparison false.
        if (attributes.size() != other.attributes.size()) {
            return false;
        }
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            if (!Arrays.equals(e.getValue(), other.attributes.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public String attributesToString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append("=").append(Bytes.toStringBinary(e.getValue()));
        }
        return sb.append("}").toString();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(VERSION);
        WritableUtils.writeVInt(out, attributes.size());
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            WritableUtils.writeString(out, e.getKey());
            Bytes.writeByteArray(out, e.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        byte version = in.readByte();
        // Versions at or below VERSION are accepted; only a newer version fails.
        if (version > VERSION) {
            throw new IOException("Unsupported version " + version + " of " + getClass().getName());
        }
        // Cleared before reading, so a reused object keeps no attributes from earlier.
        attributes.clear();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            String name = WritableUtils.readString(in);
            attributes.put(name, Bytes.readByteArray(in));
        }
    }
}
