package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An index that is silent for a while from a point in time: while silent it is left out of the
 * work done for its data table. A data table keeps its silent indexes by index name (see
 * {@link TableMeta#isSilenceIndex(String, long, long)}).
 */
public class SilenceIndex extends VersionedObjectWithAttributes {

    /** When the silence began, in milliseconds since the epoch. */
    private long silenceStartTime;

    /** For reading off the wire. */
    public SilenceIndex() {
    }

    public SilenceIndex(long silenceStartTime) {
        this.silenceStartTime = silenceStartTime;
    }

    public long getSilenceStartTime() {
        return silenceStartTime;
    }

    /**
     * Silent from the start time until timeOut milliseconds have passed.
     */
    public boolean isSilent(long currTime, long timeOut) {
        return currTime - silenceStartTime < timeOut;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVLong(out, silenceStartTime);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        silenceStartTime = WritableUtils.readVLong(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SilenceIndex)) {
            return false;
        }
        SilenceIndex other = (SilenceIndex) obj;
        return silenceStartTime == other.silenceStartTime && equalsAttributes(other);
    }

    @Override
    public int hashCode() {
        return (int) (silenceStartTime ^ (silenceStartTime >>> 32));
    }

    @Override
    public String toString() {
        return "SilenceIndex[startTime=" + silenceStartTime + "]";
    }
}
