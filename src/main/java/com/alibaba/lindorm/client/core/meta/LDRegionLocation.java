package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Where a region of a table is served, as the server lists the regions of a table in a zone: the
 * region and the server that holds it (null when it is not assigned).
 */
public class LDRegionLocation implements LindormObject {

    private RegionInfo      regionInfo;
    private LDServerAddress serverAddress;

    /** For reading off the wire. */
    public LDRegionLocation() {
    }

    public LDRegionLocation(RegionInfo regionInfo, LDServerAddress serverAddress) {
        this.regionInfo = regionInfo;
        this.serverAddress = serverAddress;
    }

    public RegionInfo getRegionInfo() {
        return regionInfo;
    }

    public LDServerAddress getServerAddress() {
        return serverAddress;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        regionInfo.writeTo(out);
        out.writeBoolean(serverAddress != null);
        if (serverAddress != null) {
            serverAddress.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        regionInfo = new RegionInfo();
        regionInfo.readFrom(in);
        if (in.readBoolean()) {
            serverAddress = new LDServerAddress();
            serverAddress.readFrom(in);
        } else {
            serverAddress = null;
        }
    }

    @Override
    public String toString() {
        return "region=" + regionInfo + ", server=" + (serverAddress == null ? null : serverAddress.getHostAndPort());
    }

    /**
     * A region of a table: its key range [startKey, endKey), where an empty end key is the end of
     * the table, and its encoded name, by which the system service addresses a single region.
     */
    public static class RegionInfo implements LindormObject {
        private String namespace;
        private String tableName;
        private byte[] startKey = Bytes.EMPTY_BYTE_ARRAY;
        private byte[] endKey   = Bytes.EMPTY_BYTE_ARRAY;
        private String encodedName;

        /** For reading off the wire. */
        public RegionInfo() {
        }

        /**
         * Null keys stand for the start or the end of the table.
         */
        public RegionInfo(String namespace, String tableName, byte[] startKey, byte[] endKey,
                          String encodedName) {
            this.namespace = namespace;
            this.tableName = tableName;
            this.startKey = startKey == null ? Bytes.EMPTY_BYTE_ARRAY : startKey;
            this.endKey = endKey == null ? Bytes.EMPTY_BYTE_ARRAY : endKey;
            this.encodedName = encodedName;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getTableName() {
            return tableName;
        }

        public byte[] getStartKey() {
            return startKey;
        }

        public byte[] getEndKey() {
            return endKey;
        }

        public String getEncodedName() {
            return encodedName;
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            WritableUtils.writeString(out, namespace);
            WritableUtils.writeString(out, tableName);
            Bytes.writeByteArray(out, startKey);
            Bytes.writeByteArray(out, endKey);
            WritableUtils.writeString(out, encodedName);
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            namespace = WritableUtils.readString(in);
            tableName = WritableUtils.readString(in);
            startKey = Bytes.readByteArray(in);
            endKey = Bytes.readByteArray(in);
            encodedName = WritableUtils.readString(in);
        }

        @Override
        public String toString() {
            return namespace + "." + tableName + "," + Bytes.toStringBinary(startKey) + ","
                   + Bytes.toStringBinary(endKey) + "," + encodedName;
        }
    }
}
