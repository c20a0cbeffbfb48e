/*
 * Carries a request for table information, naming a table by idc name, namespace and table name,
 * with the size and index choices stored as string attributes in the inherited attribute map
 * rather than as fields. Setters store an enum constant's name under a fixed key, and getters
 * parse it back with valueOf, falling back to GET_STORE_FILE_SIZE and NO_INDEX when the key is
 * unset. The two index setters split the IndexOption values: setIndexOption takes only the two
 * that need no names, and setIndexNames takes only the two that do and also stores the names
 * encoded by SchemaUtils. writeTo and readFrom handle the three name strings after the inherited
 * state, in the same order.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 用于展现Table大小的option参数
 */
public class LindormTableInfoOptions extends VersionedObjectWithAttributes {

    /**
     * Attribute keys shared by the setters and getters below; a getter finds nothing unless it
     * uses the same key its setter wrote.
     */
    private static final String TABLE_SIZE_OPTIONS = "TABLE_SIZE_OPTION";

    private static final String INDEX_OPTION       = "INDEX_OPTION";

    private static final String INDEX_NAMES        = "INDEX_NAMES";

    private String              idcName;

    private String              namespace;

    private String              tableName;

    public LindormTableInfoOptions() {
    }

    public LindormTableInfoOptions(String namespace, String tableName) {
        // Leaves idcName null, which toString prints as no prefix at all.
        this(null, namespace, tableName);
    }

    public LindormTableInfoOptions(String idcName, String namespace,
                                   String tableName) {
        this.idcName = idcName;
        this.namespace = namespace;
        this.tableName = tableName;
    }

    public String getIdcName() {
        return idcName;
    }

    public void setIdcName(String idcName) {
        this.idcName = idcName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public static enum TableSizeOption {
        GET_STORE_FILE_SIZE, GET_DFS_DIR_SIZE
    }

    public static enum IndexOption {
        NO_INDEX, INCLUDE_ALL_INDEX, SPECIFIC_INDEX_ONLY, INCLUDE_SPECIFIC_INDEX
    }

    public void setTableSizeOption(TableSizeOption sizeOption) {
        setAttribute(TABLE_SIZE_OPTIONS, sizeOption.name());
    }

    public TableSizeOption getTableSizeOption() {
        String optionString = getAttribute(TABLE_SIZE_OPTIONS,
                                           TableSizeOption.GET_STORE_FILE_SIZE
                                               .name());
        // valueOf throws IllegalArgumentException if the stored string names no constant;
        // setTableSizeOption always stores a valid constant name.
        return TableSizeOption.valueOf(optionString);
    }

    /**
     * Rejects the two options that need names, so that SPECIFIC_INDEX_ONLY or
     * INCLUDE_SPECIFIC_INDEX can only be stored through setIndexNames, together with its names.
     */
    public void setIndexOption(IndexOption option) throws IllegalRequestException {
        if (option == IndexOption.SPECIFIC_INDEX_ONLY
            || option == IndexOption.INCLUDE_SPECIFIC_INDEX) {
            throw new IllegalRequestException(
                "Please call the override method to set index names for " + option);
        }
        setAttribute(INDEX_OPTION, option.name());
    }

    /**
     * Accepts only SPECIFIC_INDEX_ONLY and INCLUDE_SPECIFIC_INDEX and stores the names in the byte
     * form that getIndexNames decodes.
     */
    public void setIndexNames(IndexOption option, List<String> indexNames) throws IllegalRequestException {
        if (option != IndexOption.SPECIFIC_INDEX_ONLY
            && option != IndexOption.INCLUDE_SPECIFIC_INDEX) {
            throw new IllegalRequestException(
                "Please call the override method to set index option without index names for " + option);
        }
        setAttribute(INDEX_OPTION, option.name());
        setAttribute(INDEX_NAMES, SchemaUtils.indexNamesToBytes(indexNames));
    }

    public IndexOption getIndexOption() {
        String optionString = getAttribute(INDEX_OPTION,
                                           IndexOption.NO_INDEX.name());
        return IndexOption.valueOf(optionString);
    }

    /**
     * Returns null rather than an empty list when no names were stored, for example after only
     * setIndexOption(NO_INDEX).
     */
    public List<String> getIndexNames() {
        byte[] indexNameBytes = getAttribute(INDEX_NAMES);
        if (indexNameBytes != null) {
            return SchemaUtils.indexNamesFromBytes(indexNameBytes);
        }
        return null;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The inherited attributes go first and the three strings follow; readFrom reads them back
        // in exactly this order, so the two methods must change together.
        super.writeTo(out);
        WritableUtils.writeString(out, idcName);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.idcName = WritableUtils.readString(in);
        this.namespace = WritableUtils.readString(in);
        this.tableName = WritableUtils.readString(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || !(obj instanceof LindormTableInfoOptions)) {
            return false;
        }
        LindormTableInfoOptions other = (LindormTableInfoOptions) obj;

        if (!this.namespace.equals(other.namespace)) {
            return false;
        }

        if (!this.tableName.equals(other.tableName)) {
            return false;
        }

        // Compares the resolved options, so an instance with no TABLE_SIZE_OPTION attribute equals
        // one that set GET_STORE_FILE_SIZE explicitly; idcName and the index names take no part in
        // equality.
        if (!this.getTableSizeOption().name()
            .equals(other.getTableSizeOption().name())) {
            return false;
        }

        if (!this.getIndexOption().name()
            .equals(other.getIndexOption().name())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int prime = 37;
        // Combines only namespace, table name and index option; equal objects agree on all three,
        // so leaving the size option out keeps hashCode consistent with equals.
        int result = namespace.hashCode() + prime * tableName.hashCode()
                     + prime * prime * getIndexOption().hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(StringUtils.isNullOrEmpty(idcName) ? "" : idcName + ":");
        builder.append(namespace);
        builder.append(".");
        builder.append(tableName);
        builder.append(", params");
        // Prints the attribute count right after "params", then each key and its value decoded
        // with Bytes.toString.
        builder.append(getAttributesMap().size());
        builder.append("[");
        for (Map.Entry<String, byte[]> entry : getAttributesMap().entrySet()) {
            builder.append(entry.getKey());
            builder.append(" => ");
            builder.append(Bytes.toString(entry.getValue()));
        }
        builder.append("]");
        return builder.toString();
    }
}
