/*
 * Carries a request to change a table's attributes, its column families' attributes, or both,
 * tagged with the meta version it was built against and the kind of change as an enum ordinal. A
 * caller builds it with the constructor, sets the meta version and, if needed, the operation, then
 * calls validate before sending. writeTo and readFrom handle the same fields in the same order
 * after the header written by the parent class, so a change to one must be matched in the other.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * A change of table metadata that carries only what changes: table attributes and/or family
 * attributes, the meta version the change was made against, and the {@link ModifySchemaOperation}
 * as its ordinal. The namespace is passed beside it.
 */
public class LModifyTableRequest extends VersionedObjectWithAttributes {

    private String                        tableName;
    private List<LindormAttribute>        tableAttributes;
    private List<LindormFamilyAttributes> familyAttributes;
    /**
     * Starts at -1, which validate refuses, so a request cannot pass validate until setMetaVersion
     * gives it 0 or more.
     */
    private int                           metaVersion = -1;
    /**
     * Held as the enum's ordinal, so the wire value depends on the order of the
     * ModifySchemaOperation constants; by default it is the ordinal of MODIFY_TABLE_ATTRIBUTES.
     */
    private int                           operation   = ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES.ordinal();

    /** For deserialization */
    public LModifyTableRequest() {
    }

    /**
     * Either list may be null when nothing of that kind changes.
     */
    public LModifyTableRequest(String tableName, List<LindormAttribute> tableAttributes,
                               List<LindormFamilyAttributes> familyAttributes) {
        // The lists are kept as given, not copied, so changes the caller makes to them later reach
        // writeTo.
        this.tableName = tableName;
        this.tableAttributes = tableAttributes;
        this.familyAttributes = familyAttributes;
    }

    public String getTableName() {
        return tableName;
    }

    public List<LindormAttribute> getTableAttributes() {
        return tableAttributes;
    }

    public List<LindormFamilyAttributes> getFamilyAttributes() {
        return familyAttributes;
    }

    public int getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(int metaVersion) {
        this.metaVersion = metaVersion;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    /**
     * Needs a table name, at least one attribute to change, a meta version of 0 or more and a
     * known operation.
     */
    public void validate() throws IllegalRequestException {
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalRequestException("Table name must not be null or empty.");
        }
        // Null and empty lists count the same here; one non-empty list of either kind is enough to
        // pass.
        if (isEmpty(tableAttributes) && isEmpty(familyAttributes)) {
            throw new IllegalRequestException("No table or family attribute to modify for table " + tableName);
        }
        if (metaVersion < 0) {
            throw new IllegalRequestException("Illegal meta version " + metaVersion + " for table " + tableName);
        }
        // Called only for its check: an ordinal outside the enum throws, and that message is
        // passed on as a request error.
        try {
            ModifySchemaOperation.fromOrdinal(operation);
        } catch (IllegalArgumentException e) {
            throw new IllegalRequestException(e.getMessage());
        }
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The attribute lists are written as raw objects, so each element writes itself and a null
     * list stays null.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The parent's header must come first, since readFrom reads it first.
        super.writeTo(out);
        WritableUtils.writeString(out, tableName);
        LindormRawObject.writeObject(out, tableAttributes, List.class);
        LindormRawObject.writeObject(out, familyAttributes, List.class);
        // Both ints are variable-length; if validate was skipped, the default -1 goes out
        // unchanged.
        WritableUtils.writeVInt(out, metaVersion);
        WritableUtils.writeVInt(out, operation);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        tableName = WritableUtils.readString(in);
        tableAttributes = (List<LindormAttribute>) LindormRawObject.readObject(in);
        familyAttributes = (List<LindormFamilyAttributes>) LindormRawObject.readObject(in);
        metaVersion = WritableUtils.readVInt(in);
        operation = WritableUtils.readVInt(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LModifyTableRequest)) {
            return false;
        }
        LModifyTableRequest other = (LModifyTableRequest) obj;
        // The lists compare with List.equals, element by element and in order.
        return Objects.equals(tableName, other.tableName)
               && Objects.equals(tableAttributes, other.tableAttributes)
               && Objects.equals(familyAttributes, other.familyAttributes)
               && metaVersion == other.metaVersion && operation == other.operation;
    }

    @Override
    public int hashCode() {
        // Hashes only some of the fields that equals compares, so equal requests still get equal
        // hashes, while requests that differ only in their lists share a hash.
        return Objects.hash(tableName, metaVersion, operation);
    }

    @Override
    public String toString() {
        return "LModifyTableRequest{table=" + tableName + ", tableAttributes=" + tableAttributes
               + ", familyAttributes=" + familyAttributes + ", metaVersion=" + metaVersion
               + ", operation=" + operationName() + "}";
    }

    private String operationName() {
        ModifySchemaOperation[] values = ModifySchemaOperation.values();
        // Ordinals outside the enum print as the bare number, so a request holding -1 shows "-1"
        // and toString still works on a request that validate would refuse.
        return operation >= 0 && operation < values.length ? values[operation].name() : String.valueOf(operation);
    }
}
