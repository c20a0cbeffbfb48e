package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes its own fields to a stream and reads them back in the same order.
 */
public interface LindormObject {

    void writeTo(DataOutput out) throws IOException;

    void readFrom(DataInput in) throws IOException;
}
