/*
 * Holds the row key ranges of a table as a sorted map from start key to target, and writes it
 * after the versioned attributes of its superclass. Equality compares keys by content and targets
 * by value, and then the attributes; the hash uses the start keys only.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Routes the row key ranges of a table: each range starts at a key and runs to the start key of
 * the next one, and goes to a named target. A table keeps it in its attributes under
 * {@link TableMeta#RANGE_ROUTER_KEY}.
 */
public class RangeRouter extends VersionedObjectWithAttributes {

    /** Target by range start key, in key order. */
    private NavigableMap<byte[], String> routes = new TreeMap<byte[], String>(Bytes.BYTES_COMPARATOR);

    /** For reading off the wire. */
    public RangeRouter() {
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The superclass part goes first, and readFrom reads it first too; the two orders must
        // stay in step.
        super.writeTo(out);
        // The format is a varint count, then one start key and target pair per route, in key
        // order.
        WritableUtils.writeVInt(out, routes.size());
        for (Map.Entry<byte[], String> route : routes.entrySet()) {
            Bytes.writeByteArray(out, route.getKey());
            WritableUtils.writeString(out, route.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // A new map with the byte comparator, because arrays compare by identity. The comparator
        // matches start keys by content. If the stream repeats a start key, the last target read
        // wins.
        routes = new TreeMap<byte[], String>(Bytes.BYTES_COMPARATOR);
        int count = WritableUtils.readVInt(in);
        for (int i = 0; i < count; i++) {
            byte[] startKey = Bytes.readByteArray(in);
            routes.put(startKey, WritableUtils.readString(in));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RangeRouter)) {
            return false;
        }
        RangeRouter other = (RangeRouter) obj;
        if (routes.size() != other.routes.size()) {
            return false;
        }
        for (Map.Entry<byte[], String> route : routes.entrySet()) {
            // The lookup matches by key content. A null here means either a null target or no such
            // key, and containsKey tells the two apart. Example: {k => null} against {j => x}
            // gives null for k and no key, so the routers are not equal.
            String target = other.routes.get(route.getKey());
            if (target == null ? route.getValue() != null || !other.routes.containsKey(route.getKey())
                : !target.equals(route.getValue())) {
                return false;
            }
        }
        return equalsAttributes(other);
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<byte[], String> route : routes.entrySet()) {
            // Targets and attributes are left out, which still agrees with equals, since equal
            // routers share their keys. Example: keys a then b give 31 * hash(a) + hash(b).
            h = 31 * h + Bytes.hashCode(route.getKey());
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (Map.Entry<byte[], String> route : routes.entrySet()) {
            if (str.length() > 0) {
                str.append(", ");
            }
            // Each route prints as "key => target", separated by ", ", with the key in printable
            // binary form.
            str.append(Bytes.toStringBinary(route.getKey())).append(" => ").append(route.getValue());
        }
        return str.toString();
    }
}
