package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes the rows whose key matches one of the fuzzy keys. A fuzzy key is a pair of a row key and
 * a mask of the same length: at a position where the mask holds 0 the row key byte must be equal,
 * where it holds 1 any byte matches. A row key must be at least as long as the fuzzy key.
 */
public class WFuzzyRowFilter extends WFilter {

    private List<Pair<byte[], byte[]>> fuzzyKeysData = new ArrayList<Pair<byte[], byte[]>>();

    public WFuzzyRowFilter() {
        super();
    }

    /**
     * @param fuzzyKeysData pairs of row key and mask
     */
    public WFuzzyRowFilter(List<Pair<byte[], byte[]>> fuzzyKeysData) {
        for (Pair<byte[], byte[]> pair : fuzzyKeysData) {
            if (pair.getFirst().length != pair.getSecond().length) {
                throw new IllegalArgumentException("Fuzzy pair lengths do not match: "
                                                   + Bytes.toStringBinary(pair.getFirst()) + " "
                                                   + Bytes.toStringBinary(pair.getSecond()));
            }
        }
        this.fuzzyKeysData = new ArrayList<Pair<byte[], byte[]>>(fuzzyKeysData);
    }

    public List<Pair<byte[], byte[]>> getFuzzyKeysData() {
        return fuzzyKeysData;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, fuzzyKeysData.size());
        for (Pair<byte[], byte[]> pair : fuzzyKeysData) {
            Bytes.writeByteArray(out, pair.getFirst());
            Bytes.writeByteArray(out, pair.getSecond());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        this.fuzzyKeysData = new ArrayList<Pair<byte[], byte[]>>(size);
        for (int i = 0; i < size; i++) {
            byte[] key = Bytes.readByteArray(in);
            byte[] mask = Bytes.readByteArray(in);
            this.fuzzyKeysData.add(new Pair<byte[], byte[]>(key, mask));
        }
    }

    @Override
    public Type getType() {
        return Type.WFuzzyRowFilter;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append(" [");
        for (Pair<byte[], byte[]> pair : fuzzyKeysData) {
            builder.append("{").append(Bytes.toStringBinary(pair.getFirst())).append(":");
            builder.append(Bytes.toStringBinary(pair.getSecond())).append("}");
        }
        return builder.append("]").toString();
    }
}
