/*
 * Models one attribute change as a name string and a value string, written and read in that order.
 * A static check rejects a list of them that names any attribute twice. Equality and hash go by
 * both strings, with null matching only null.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One name/value pair of a table or index attribute to modify, e.g. ("CONSISTENCY", "strong").
 */
public class LindormAttribute implements LindormObject {
    private String name;
    private String value;

    public LindormAttribute() {
    }

    public LindormAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Rejects a list that names one attribute twice, since only one of the values could be
     * applied. A null list passes.
     */
    public static void checkDuplicateAttributes(List<LindormAttribute> attributes) throws IllegalRequestException {
        if (attributes == null) {
            return;
        }
        // HashSet.add returns false for a name already seen, so the first repeat throws. For
        // example, [A=1, A=2] fails on A=2 even though the values differ. Names are compared
        // exactly, case included, and two null names also count as a repeat.
        Set<String> names = new HashSet<String>();
        for (LindormAttribute attribute : attributes) {
            if (!names.add(attribute.getName())) {
                throw new IllegalRequestException("Duplicate attribute " + attribute.getName());
            }
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, name);
        WritableUtils.writeString(out, value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        name = WritableUtils.readString(in);
        value = WritableUtils.readString(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LindormAttribute)) {
            return false;
        }
        LindormAttribute o = (LindormAttribute) obj;
        return (name == null ? o.name == null : name.equals(o.name))
                && (value == null ? o.value == null : value.equals(o.value));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal attributes give equal
        // hashes.
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        // Prints as name=value, which is the text each element shows inside
        // LindormFamilyAttributes.toString.
        return name + "=" + value;
    }
}
