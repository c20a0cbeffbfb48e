package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Passes only the cells whose timestamp is one of the given timestamps.
 */
public class WTimestampsFilter extends WFilter {

    private TreeSet<Long> timestamps = new TreeSet<Long>();

    public WTimestampsFilter() {
        super();
    }

    /**
     * @param timestamps the timestamps to keep, each zero or more
     */
    public WTimestampsFilter(List<Long> timestamps) {
        for (Long timestamp : timestamps) {
            if (timestamp < 0) {
                throw new IllegalArgumentException("must be positive " + timestamp);
            }
        }
        this.timestamps.addAll(timestamps);
    }

    /**
     * @return the timestamps in ascending order
     */
    public List<Long> getTimestamps() {
        return new ArrayList<Long>(timestamps);
    }

    /**
     * @return the smallest timestamp, or Long.MAX_VALUE when there is none
     */
    public long getMin() {
        return timestamps.isEmpty() ? Long.MAX_VALUE : timestamps.first();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, timestamps.size());
        for (Long timestamp : timestamps) {
            WritableUtils.writeVLong(out, timestamp);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        this.timestamps = new TreeSet<Long>();
        for (int i = 0; i < size; i++) {
            this.timestamps.add(WritableUtils.readVLong(in));
        }
    }

    @Override
    public Type getType() {
        return Type.WTimestampsFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + timestamps;
    }
}
