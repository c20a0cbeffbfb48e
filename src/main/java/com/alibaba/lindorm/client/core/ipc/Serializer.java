package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes RPC parameters and return values, and reads them back.
 */
public interface Serializer {

    void serialize(DataOutput out, Object instance, Class<?> declaredClass) throws IOException;

    Object deserialize(DataInput in) throws IOException;
}
