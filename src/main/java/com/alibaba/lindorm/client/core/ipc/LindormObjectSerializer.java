package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The default RPC serializer: every value is written as a {@link LindormRawObject}.
 */
public class LindormObjectSerializer implements Serializer {

    @Override
    public void serialize(DataOutput out, Object instance, Class<?> declaredClass) throws IOException {
        LindormRawObject.writeObject(out, instance, declaredClass);
    }

    @Override
    public Object deserialize(DataInput in) throws IOException {
        return LindormRawObject.readObject(in);
    }
}
