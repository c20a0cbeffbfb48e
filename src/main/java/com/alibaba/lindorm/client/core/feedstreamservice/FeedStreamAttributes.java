/*
 * Carries the previous message ids of a stream upsert as versioned, serializable request data.
 * writeTo and readFrom must stay mirror images: parent attributes first, then a VInt count and one
 * VLong for each id. Equality and hash depend only on the id list.
 */
package com.alibaba.lindorm.client.core.feedstreamservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extra data of a stream upsert: the ids of the previous messages, in the order of the rows.
 */
public class FeedStreamAttributes extends VersionedObjectWithAttributes {

    /**
     * Starts empty, so a default-constructed instance writes a count of zero.
     */
    private List<Long> previousMessageIds = new ArrayList<Long>();

    /** For deserialization */
    public FeedStreamAttributes() {
    }

    public FeedStreamAttributes(List<Long> previousMessageIds) {
        this.previousMessageIds = previousMessageIds;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, previousMessageIds.size());
        for (Long id : previousMessageIds) {
            // Each id is unboxed here, so a null element in the list fails with a
            // NullPointerException.
            WritableUtils.writeVLong(out, id);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        // Replaces the list rather than appending to it, so reading into a reused object drops its
        // earlier ids.
        previousMessageIds = new ArrayList<Long>(size);
        for (int i = 0; i < size; i++) {
            previousMessageIds.add(WritableUtils.readVLong(in));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FeedStreamAttributes
               && previousMessageIds.equals(((FeedStreamAttributes) obj).previousMessageIds);
    }

    @Override
    public int hashCode() {
        return previousMessageIds.hashCode();
    }

    @Override
    public String toString() {
        return "FeedStreamAttributes{previousMessageIds=" + previousMessageIds + "}";
    }
}
