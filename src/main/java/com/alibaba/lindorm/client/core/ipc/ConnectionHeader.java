/*
 * Holds the protocol name that opens a connection and moves it to and from a stream as one
 * WritableUtils string, so both ends must write and read it the same way.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sent once when a connection opens: the protocol that its calls use.
 */
public class ConnectionHeader implements LindormObject {

    private String protocol;

    /**
     * For readFrom, which sets the protocol afterward.
     */
    public ConnectionHeader() {
    }

    public ConnectionHeader(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, protocol);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        protocol = WritableUtils.readString(in);
    }
}
