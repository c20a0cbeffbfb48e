/*
 * Maps index hints to one-byte ids and back; fromId scans values() in order and throws
 * LindormException for any unknown id, e.g. 0x3.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.exception.LindormException;

public enum Hint {
    NO_INDEX((byte) 0x1),
    USE_INDEX((byte) 0x2);

    private byte id;

    private Hint(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    public static Hint fromId(byte id) throws LindormException {
        for (Hint h : Hint.values())
            if (h.id == id) return h;

        throw new LindormException("Unknown hint id: " + id);
    }
}
