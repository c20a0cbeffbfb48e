package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns LindormObjects and lists of byte arrays into byte arrays and back, mostly to carry them
 * as attributes.
 */
public final class LindormObjectUtils {

    private LindormObjectUtils() {
    }

    /**
     * Serialises the object with its writeTo.
     */
    public static byte[] getBytes(LindormObject object) throws IOException {
        return WritableUtils.getBytes(object);
    }

    /**
     * Fills the given object from bytes made by {@link #getBytes(LindormObject)} and returns it.
     */
    public static <T extends LindormObject> T getWritable(byte[] bytes, T object) throws IOException {
        return WritableUtils.getWritable(bytes, object);
    }

    /**
     * Encodes the list as a VInt count followed by each array as written by
     * {@link Bytes#writeByteArray(java.io.DataOutput, byte[])}.
     */
    public static byte[] byteArraysToBytes(List<byte[]> arrays) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            WritableUtils.writeVInt(out, arrays.size());
            for (byte[] array : arrays) {
                Bytes.writeByteArray(out, array);
            }
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes a list made by {@link #byteArraysToBytes(List)}.
     */
    public static List<byte[]> byteArraysFromBytes(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int count = WritableUtils.readVInt(in);
            List<byte[]> arrays = new ArrayList<byte[]>(count);
            for (int i = 0; i < count; i++) {
                arrays.add(Bytes.readByteArray(in));
            }
            return arrays;
        } finally {
            in.close();
        }
    }
}
