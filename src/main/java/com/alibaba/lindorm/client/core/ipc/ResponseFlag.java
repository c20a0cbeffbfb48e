package com.alibaba.lindorm.client.core.ipc;

/**
 * The bits of the flag byte at the head of a response.
 */
public final class ResponseFlag {

    public static final byte ERROR    = 0x01;
    public static final byte LENGTH   = 0x02;
    public static final byte COMPRESS = 0x04;

    private ResponseFlag() {
    }

    public static boolean isError(byte flag) {
        return (flag & ERROR) != 0;
    }

    public static boolean isLength(byte flag) {
        return (flag & LENGTH) != 0;
    }

    public static boolean isCompress(byte flag) {
        return (flag & COMPRESS) != 0;
    }
}
