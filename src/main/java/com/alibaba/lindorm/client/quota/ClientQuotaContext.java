/*
 * Carries one back-off flag between server and client, on top of the versioned attribute payload
 * of its base class. writeTo appends the flag after the base fields and readFrom reads them back
 * in that same order, so the two methods must change together.
 */
package com.alibaba.lindorm.client.quota;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Quota state the server reports with a batch of scan results: whether the client should back off
 * before asking for more.
 */
public class ClientQuotaContext extends VersionedObjectWithAttributes {

    private boolean needBackOff;

    public ClientQuotaContext() {
    }

    public ClientQuotaContext(boolean needBackOff) {
        this.needBackOff = needBackOff;
    }

    public boolean isNeedBackOff() {
        return needBackOff;
    }

    public void setNeedBackOff(boolean needBackOff) {
        this.needBackOff = needBackOff;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(needBackOff);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        needBackOff = in.readBoolean();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the flag and ignores attributes held by the base class; hashCode matches
        // this by returning 1 for true and 0 for false.
        return obj instanceof ClientQuotaContext && ((ClientQuotaContext) obj).needBackOff == needBackOff;
    }

    @Override
    public int hashCode() {
        return needBackOff ? 1 : 0;
    }

    @Override
    public String toString() {
        return "ClientQuotaContext{needBackOff=" + needBackOff + "}";
    }
}
