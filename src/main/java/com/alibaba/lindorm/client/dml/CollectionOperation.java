/*
 * Enumerates collection operations, each tied to a one-byte code. Set operations use codes from 0,
 * map operations from 30 and list operations from 60. A static table built once from values() maps
 * codes back to constants.
 */
package com.alibaba.lindorm.client.dml;

import java.util.HashMap;
import java.util.Map;

public enum CollectionOperation {
    SET_SET((byte) 0),
    SET_ADD((byte) 1),
    SET_DISCARD((byte) 2),
    SET_VALUE((byte) 3),

    MAP_SET((byte) 30),
    MAP_PUT((byte) 31),
    MAP_DISCARD((byte) 32),
    MAP_VALUE((byte) 33),

    LIST_SET((byte) 60),
    LIST_SET_BY_INDEX((byte) 61),
    LIST_APPEND((byte) 62),
    LIST_PREPEND((byte) 63),
    LIST_DISCARD((byte) 64),
    LIST_DISCARD_BY_INDEX((byte) 65),
    LIST_VALUE((byte) 66);

    private byte value;
    private static Map<Byte, CollectionOperation> map = new HashMap<Byte, CollectionOperation>();

    static {
        for (CollectionOperation item : CollectionOperation.values()) {
            map.put(item.value, item);
        }
    }

    private CollectionOperation(byte value) {
        this.value = value;
    }

    /**
     * Looks the code up in the table and returns null for any code without a constant, e.g.
     * valueOf((byte) 4).
     */
    public static CollectionOperation valueOf(byte value) {
        return (CollectionOperation) map.get(value);
    }

    public byte getValue() {
        return value;
    }
}
