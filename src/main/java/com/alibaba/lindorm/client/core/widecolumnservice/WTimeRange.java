package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A range of timestamps, [min, max): min is inclusive, max is exclusive. The default range, 0 to
 * Long.MAX_VALUE, covers all time.
 */
public class WTimeRange implements LindormObject {

    private long min = 0L;
    private long max = Long.MAX_VALUE;

    /**
     * Creates a range covering all time.
     */
    public WTimeRange() {
    }

    /**
     * @param min minimum timestamp, inclusive
     * @param max maximum timestamp, exclusive
     * @throws IOException if max is less than min
     */
    public WTimeRange(long min, long max) throws IOException {
        if (max < min) {
            throw new IOException("maxStamp is smaller than minStamp, minStamp=" + min
                                  + ", maxStamp=" + max);
        }
        this.min = min;
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    /**
     * @return true if this range is the whole of time, 0 to Long.MAX_VALUE
     */
    public boolean containsAllTime() {
        return min == 0L && max == Long.MAX_VALUE;
    }

    /**
     * @return true if the timestamp lies in [min, max); every timestamp does when the range covers
     *         all time
     */
    public boolean withinTimeRange(long timestamp) {
        if (containsAllTime()) {
            return true;
        }
        return min <= timestamp && timestamp < max;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(min);
        out.writeLong(max);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        this.min = in.readLong();
        this.max = in.readLong();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WTimeRange)) {
            return false;
        }
        WTimeRange other = (WTimeRange) obj;
        return min == other.min && max == other.max;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(min) * 31 + Long.hashCode(max);
    }

    @Override
    public String toString() {
        if (containsAllTime()) {
            return "ALL_TIME";
        }
        return "[" + min + ", " + max + ")";
    }
}
