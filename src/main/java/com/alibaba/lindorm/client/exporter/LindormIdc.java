/*
 * Wraps one data-center name as a LindormObject. Its whole wire form is that one string, and
 * equality and hash go by the name alone, so instances work as map keys or set members.
 */
package com.alibaba.lindorm.client.exporter;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * Names the data center (IDC) that holds a log file or a file system.
 */
public class LindormIdc implements LindormObject {

    private String idc;

    /** For deserialization */
    public LindormIdc() {
    }

    public LindormIdc(String idc) {
        this.idc = idc;
    }

    public String getIdc() {
        return idc;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, idc);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        idc = WritableUtils.readString(in);
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances match when both names are null or both are equal; a subclass instance can
        // equal a base one.
        return obj instanceof LindormIdc && Objects.equals(idc, ((LindormIdc) obj).idc);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(idc);
    }

    @Override
    public String toString() {
        return idc;
    }
}
