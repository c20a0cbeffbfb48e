/*
 * Describes one source column, identified by family and qualifier, and the target field name and
 * value type it maps to in an external index. After the superclass data, writeTo writes these four
 * as strings in a fixed sequence and readFrom reads them back in the same sequence. The type is
 * written by its enum constant name.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 一个字段的索引信息
 */
public class ExternalIndexField extends VersionedObjectWithAttributes {

    private String family;
    private String qualifier;
    private String targetFeildName;
    private ValueType type;

    public ExternalIndexField() {
    }

    public ExternalIndexField(String family, String qualifier,
                              String targetFieldName, ValueType type) {
        this.family = family;
        this.qualifier = qualifier;
        this.targetFeildName = targetFieldName;
        this.type = type;
    }

    public String getFamily() {
        return family;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getTargetFeildName() {
        return targetFeildName;
    }

    public ValueType getType() {
        return type;
    }


    /**
     * Serialization uses name(), e.g. "BIGDECIMAL", while toString gives the lowercase label
     * "bigdecimal"; only the constant name works with valueOf when reading.
     */
    public enum ValueType {
        INT("int"),
        LONG("long"),
        STRING("string"),
        BOOLEAN("boolean"),
        FLOAT("float"),
        DOUBLE("double"),
        SHORT("short"),
        BIGDECIMAL("bigdecimal"),
        LDATATYPE("ldatatype");

        private String valueType;

        private ValueType(String valueType) {
            this.valueType = valueType;
        }

        @Override
        public String toString() {
            return this.valueType;
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, family);
        WritableUtils.writeString(out, qualifier);
        WritableUtils.writeString(out, targetFeildName);
        // The type must be set before writing, since name() is called on it.
        WritableUtils.writeString(out, type.name());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.family = WritableUtils.readString(in);
        this.qualifier = WritableUtils.readString(in);
        this.targetFeildName = WritableUtils.readString(in);
        // A missing or unknown type name makes valueOf throw, failing the whole read.
        this.type = ValueType.valueOf(WritableUtils.readString(in));
    }
}
