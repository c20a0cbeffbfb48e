/*
 * Holds how a table maps to an external index: target index name, index type and row formatter
 * type, plus table type, index state and a flag for expanding the index name. writeTo first copies
 * the last three into the inherited attribute map, so they are in place before the superclass
 * writes its part. After that it writes the first three as strings, null when unset. readFrom
 * reads the same sequence back and then restores the attribute-backed fields. Adding a field means
 * choosing between a fixed string slot, which changes the stream layout, and an attribute.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ExternalIndexConfig extends VersionedObjectWithAttributes {
    private static final String TABLE_TYPE     = "TABLE_TYPE";
    private static final String INDEX_STATE    = "INDEX_STATE";
    private static final String EXPAND_INDEX_NAME   = "EXPAND_INDEX_NAME";
    private String targetIndexName             = null;
    private ExternalIndexType             indexType           = null;
    /**
     * Defaults to true; shouldExpandIndexName treats null as false.
     */
    private Boolean expandIndexName            = true;
    private ExternalIndexRowFormatterType rowFormatterType    = null;
    /**
     * Defaults to WIDECOLUMN and keeps that value after readFrom when no TABLE_TYPE attribute was
     * sent.
     */
    private ExternalTableType             tableType           = ExternalTableType.WIDECOLUMN;
    private IndexState indexState;

    public ExternalIndexConfig() {
    }

    public ExternalIndexConfig(String targetIndexName, ExternalIndexType indexType, ExternalIndexRowFormatterType rowFormatterType) {
        // Index state stays null.
        this(targetIndexName, indexType, rowFormatterType, null);
    }

    public ExternalIndexConfig(String targetIndexName, ExternalIndexType indexType,
                               ExternalIndexRowFormatterType rowFormatterType,
                               IndexState indexState) {
        // Null arguments leave the fields at their defaults, which for these three are also null.
        this.targetIndexName = targetIndexName;
        if(indexType != null) {
            this.indexType = indexType;
        }
        if(rowFormatterType != null) {
            this.rowFormatterType = rowFormatterType;
        }
        if (indexState != null) {
            this.indexState = indexState;
        }
    }

    public String getTargetIndexName() {
        return targetIndexName;
    }

    public ExternalIndexType getIndexType() {
        return indexType;
    }

    public ExternalIndexRowFormatterType getRowFormatterType() {
        return rowFormatterType;
    }

    public void setTableType(ExternalTableType tableType) {
        this.tableType = tableType;
    }

    public ExternalTableType getTableType(){
        return tableType;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public IndexState getIndexState() {
        return this.indexState;
    }

    public boolean shouldExpandIndexName() {
        return (expandIndexName != null && expandIndexName);
    }

    public void setExpandIndexName(boolean value) {
        this.expandIndexName = value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must come before super.writeTo so the attribute map already holds the current values.
        setupAttributes();
        super.writeTo(out);
        WritableUtils.writeString(out, targetIndexName);
        if(indexType == null) {
            // A null string marks an unset type; readFrom treats null and empty alike as unset.
            WritableUtils.writeString(out, null);
        } else {
            WritableUtils.writeString(out, indexType.name());
        }
        if(rowFormatterType == null) {
            WritableUtils.writeString(out, null);
        } else {
            WritableUtils.writeString(out, rowFormatterType.name());
        }
    }

    private void setupAttributes() {
        if(tableType != null) {
            // Stored by enum name and read back with valueOf, so renaming a constant breaks older
            // serialized data.
            setAttribute(TABLE_TYPE, tableType.name());
        }
        if (indexState != null) {
            setAttribute(INDEX_STATE, indexState.name());
        }
        if(expandIndexName != null) {
            // Stored as the bytes of "true" or "false".
            setAttribute(EXPAND_INDEX_NAME, Bytes.toBytes(expandIndexName.toString()));
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        targetIndexName = WritableUtils.readString(in);
        String indexTypeStr = WritableUtils.readString(in);
        // Empty or null means unset; an unknown name makes valueOf throw IllegalArgumentException.
        if(indexTypeStr == null || indexTypeStr.length() == 0) {
            indexType = null;
        } else {
            indexType = ExternalIndexType.valueOf(indexTypeStr);
        }
        String rowFormatterTypeStr = WritableUtils.readString(in);
        if (rowFormatterTypeStr == null || rowFormatterTypeStr.length() == 0) {
            rowFormatterType = null;
        } else {
            rowFormatterType = ExternalIndexRowFormatterType.valueOf(rowFormatterTypeStr);
        }
        // Runs after super.readFrom, because only then is the attribute map filled.
        initFromAttributes();
    }

    private void initFromAttributes() {
        byte[] tableTypeBytes = getAttribute(TABLE_TYPE);
        if(tableTypeBytes != null) {
            tableType = ExternalTableType.valueOf(Bytes.toString(tableTypeBytes));
        }

        byte[] indexStateBytes = getAttribute(INDEX_STATE);
        if (indexStateBytes != null) {
            indexState = IndexState.valueOf(Bytes.toString(indexStateBytes));
        }
        byte[] expandIndexNameBytes = getAttribute(EXPAND_INDEX_NAME);
        if(expandIndexNameBytes != null){
            // parseBoolean gives false for anything other than "true", ignoring case.
            expandIndexName = Boolean.parseBoolean(Bytes.toString(expandIndexNameBytes));
        }
    }

    @Override
    public String toString() {
        // Table type and the expand flag are not printed; a null target name prints as empty.
        return "targetIndexName="+(targetIndexName == null ? "" : targetIndexName)
            +", indexType="+indexType
            +", rowFormatterType="+rowFormatterType
            +", indexState="+indexState;
    }
}
