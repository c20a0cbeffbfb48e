/*
 * Carries the region count, row count and size of one table, with its namespace and name, as a
 * LindormObject for the RPC layer. writeTo and readFrom keep the same field order, using
 * variable-length ints and longs for the counts.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The size of a table in one IDC: its regions, rows and bytes.
 */
public class LindormTableInfo implements LindormObject {

    private String namespace;
    private String tableName;
    private int    regionCount;
    private long   rowCount;
    private long   size;

    /**
     * Lets LindormRawObject create an instance through reflection before readFrom fills it.
     */
    public LindormTableInfo() {
    }

    public LindormTableInfo(String namespace, String tableName, int regionCount, long rowCount, long size) {
        this.namespace = namespace;
        this.tableName = tableName;
        this.regionCount = regionCount;
        this.rowCount = rowCount;
        this.size = size;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public int getRegionCount() {
        return regionCount;
    }

    public long getRowCount() {
        return rowCount;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // This field order must match readFrom exactly; changing one side shifts every field read
        // after it.
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeVInt(out, regionCount);
        WritableUtils.writeVLong(out, rowCount);
        WritableUtils.writeVLong(out, size);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        namespace = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        regionCount = WritableUtils.readVInt(in);
        rowCount = WritableUtils.readVLong(in);
        size = WritableUtils.readVLong(in);
    }

    @Override
    public String toString() {
        // Example: namespace ns, table t, 3 regions, 100 rows and size 2048 give ns.t{regions=3,
        // rows=100, size=2048}.
        return namespace + "." + tableName + "{regions=" + regionCount + ", rows=" + rowCount + ", size="
               + size + "}";
    }
}
