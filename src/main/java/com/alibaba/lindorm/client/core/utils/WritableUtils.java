package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stream helpers. Variable-length numbers and strings use Hadoop's encoding: a string is an int
 * length (-1 for null) followed by its UTF-8 bytes.
 */
public final class WritableUtils {

    private WritableUtils() {
    }

    public static void writeVInt(DataOutput out, int i) throws IOException {
        org.apache.hadoop.io.WritableUtils.writeVInt(out, i);
    }

    public static int readVInt(DataInput in) throws IOException {
        return org.apache.hadoop.io.WritableUtils.readVInt(in);
    }

    public static void writeVLong(DataOutput out, long i) throws IOException {
        org.apache.hadoop.io.WritableUtils.writeVLong(out, i);
    }

    public static long readVLong(DataInput in) throws IOException {
        return org.apache.hadoop.io.WritableUtils.readVLong(in);
    }

    /**
     * Writes a string; null is allowed and reads back as null.
     */
    public static void writeString(DataOutput out, String s) throws IOException {
        org.apache.hadoop.io.WritableUtils.writeString(out, s);
    }

    public static String readString(DataInput in) throws IOException {
        return org.apache.hadoop.io.WritableUtils.readString(in);
    }

    /**
     * Writes the length as a VInt (-1 for null), then each element as a VInt.
     */
    public static void writeVIntArray(DataOutput out, int[] array) throws IOException {
        if (array == null) {
            writeVInt(out, -1);
            return;
        }
        writeVInt(out, array.length);
        for (int i : array) {
            writeVInt(out, i);
        }
    }

    public static int[] readVIntArray(DataInput in) throws IOException {
        int length = readVInt(in);
        if (length < 0) {
            return null;
        }
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = readVInt(in);
        }
        return array;
    }

    /**
     * Serialises the object with its writeTo.
     */
    public static byte[] getBytes(LindormObject object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            object.writeTo(out);
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Fills the given object from bytes made by {@link #getBytes(LindormObject)} and returns it.
     */
    public static <T extends LindormObject> T getWritable(byte[] bytes, T object) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            object.readFrom(in);
        } finally {
            in.close();
        }
        return object;
    }
}
