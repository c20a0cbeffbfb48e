/*
 * Lists the kinds of asynchronous DDL operations. Each kind carries a numeric code that is written
 * to and read from a stream, and a readable label. Deserializing cannot build a new constant, so
 * it can only confirm that the stream holds the expected code.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum AsyncDDLType implements LindormObject {
    CREATE(0, "Create Table"),
    ONLINE(1, "Online Table"),
    OFFLINE(2, "Offline Table"),
    TRUNCATE(3, "Truncate Table"),
    ALTER(4, "Modify Table"),
    REGISTER_CONSUMER(5, "Register consumer"),
    UNREGISTER_CONSUMER(6, "Unregister consumer"),
    TURNON_EXPORTER(7, "Turn on exporter"),
    TURNOFF_EXPORTER(8, "Turn off exporter"),
    ALTER_CONSISTENCY(9, "Modify Table Consistency"),
    BUILD_INDEX(10, "Build Index"),
    BUILD_SEARCH_INDEX(11, "Build Search Index"),
    SEARCH_INDEX_ADD_SCHEMA(12, "Add a schema to search index"),
    SEARCH_INDEX_DELETE_SCHEMA(13, "Delete a schema from search index"),
    SEARCH_INDEX_MODIFY_SCHEMA(14, "Modify a schema in search index"),
    SEARCH_INDEX_ADD_CONFIG(15, "Add a config in search index."),
    SEARCH_INDEX_DELETE_CONFIG(16, "Delete a config from search index."),
    SEARCH_INDEX_MODIFY_CONFIG(17, "Modify a config in search index"),
    SEARCH_INDEX_RELOAD(18, "Reload the schema and the config of the search index");

    /**
     * This is the value sent on the wire. It is set explicitly rather than taken from ordinal(),
     * so reordering the constants does not change what is serialized.
     */
    private int code;
    private String operation;

    AsyncDDLType(int c, String operation) {
        this.operation = operation;
        this.code = c;
    }

    public int getCode() {
        return code;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Written as a variable-length int, so small codes such as 0 to 18 each take a single
        // byte.
        WritableUtils.writeVInt(out, code);
    }

    /**
     * Reads a code from the stream and checks that it matches this constant's own code. The shared
     * constant itself is never changed.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        int c = WritableUtils.readVInt(in);
        // For example, reading 4 into ALTER passes, but reading 3 into ALTER throws, naming both
        // codes.
        if (c != code) {
            throw new IOException("Read AsyncDDLType code " + c + " into constant " + name()
                + " with code " + code);
        }
    }

    @Override
    public String toString() {
        // Returns the label instead of the constant name, so ALTER prints as "Modify Table". Use
        // name() when the identifier is needed.
        return this.operation;
    }
}
