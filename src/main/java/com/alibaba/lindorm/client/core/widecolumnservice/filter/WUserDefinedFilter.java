package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A filter whose code lives on the server: the name of the server's filter class and the bytes
 * that class reads its fields from.
 */
public class WUserDefinedFilter extends WFilter {

    private String className;
    private byte[] filterBytes;

    public WUserDefinedFilter() {
    }

    /**
     * @param className fully qualified name of the filter class on the server
     * @param filterBytes the serialized fields of that filter
     */
    public WUserDefinedFilter(String className, byte[] filterBytes) {
        this.className = className;
        this.filterBytes = filterBytes;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getFilterBytes() {
        return filterBytes;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, className);
        Bytes.writeByteArray(out, filterBytes);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.className = WritableUtils.readString(in);
        this.filterBytes = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WUserDefinedFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + className + " ("
               + (filterBytes == null ? 0 : filterBytes.length) + " bytes)";
    }
}
