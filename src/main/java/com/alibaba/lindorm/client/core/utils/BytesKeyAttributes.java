package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extra attributes of a table or family whose keys and values are byte arrays. On the wire: a
 * VInt count, then each key and value as written by Bytes.writeByteArray, in key order.
 */
public class BytesKeyAttributes implements LindormObject {

    private final Map<ImmutableBytesPtr, ImmutableBytesPtr> attributes =
            new TreeMap<ImmutableBytesPtr, ImmutableBytesPtr>();

    /**
     * Stores copies of the key and value; a null value removes the key.
     */
    public void set(ImmutableBytesPtr key, ImmutableBytesPtr value) {
        ImmutableBytesPtr keyCopy = new ImmutableBytesPtr(key.copyBytes());
        if (value == null) {
            attributes.remove(keyCopy);
        } else {
            attributes.put(keyCopy, new ImmutableBytesPtr(value.copyBytes()));
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, attributes.size());
        for (Map.Entry<ImmutableBytesPtr, ImmutableBytesPtr> e : attributes.entrySet()) {
            Bytes.writeByteArray(out, e.getKey().get(), e.getKey().getOffset(), e.getKey().getLength());
            Bytes.writeByteArray(out, e.getValue().get(), e.getValue().getOffset(), e.getValue().getLength());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        attributes.clear();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            ImmutableBytesPtr key = new ImmutableBytesPtr(Bytes.readByteArray(in));
            attributes.put(key, new ImmutableBytesPtr(Bytes.readByteArray(in)));
        }
    }
}
