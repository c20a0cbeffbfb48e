/*
 * Serializes a map from IDC-pair keys to times as a vint count followed by string-key and
 * vlong-value pairs.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * How far replication between IDCs has come: for each "source->sink" pair of IDCs, the time up to
 * which the sink holds the source's data.
 */
public class SyncState implements LindormObject {

    private Map<String, Long> syncTimes = new TreeMap<String, Long>();

    public SyncState() {
    }

    public SyncState(Map<String, Long> syncTimes) {
        // The given map is stored without copying, and writeTo iterates it in that map's own
        // order.
        this.syncTimes = syncTimes;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, syncTimes.size());
        for (Map.Entry<String, Long> e : syncTimes.entrySet()) {
            WritableUtils.writeString(out, e.getKey());
            WritableUtils.writeVLong(out, e.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // A fresh TreeMap replaces the old one, so entries read back are sorted by key and nothing
        // earlier survives.
        syncTimes = new TreeMap<String, Long>();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            syncTimes.put(WritableUtils.readString(in), WritableUtils.readVLong(in));
        }
    }

    @Override
    public String toString() {
        return "SyncState" + syncTimes;
    }
}
