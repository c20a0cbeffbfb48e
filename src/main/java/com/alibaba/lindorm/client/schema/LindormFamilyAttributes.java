/*
 * Groups attribute changes under one column family name and sends them as the family name, a
 * count, then each LindormAttribute in list order. The static check walks a list of such groups
 * and rejects repeated family names. It hands each group's own list to
 * LindormAttribute.checkDuplicateAttributes. readFrom builds new LindormAttribute objects into a
 * fresh list, replacing whatever list the instance held.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attributes to modify on one column family: the family name and its name/value pairs.
 */
public class LindormFamilyAttributes implements LindormObject {
    private String familyName;
    private List<LindormAttribute> attributes;

    public LindormFamilyAttributes() {
        // Starts with an empty list, so a default instance can be written as a family with zero
        // attributes before any readFrom.
        this.attributes = new ArrayList<LindormAttribute>();
    }

    public LindormFamilyAttributes(String familyName, List<LindormAttribute> attributes) {
        this.familyName = familyName;
        // The caller's list is stored as given, not copied, so later changes to that list show up
        // here.
        this.attributes = attributes;
    }

    public String getFamilyName() {
        return familyName;
    }

    public List<LindormAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Rejects a list that names one family twice, or one attribute twice within a family. A null
     * list passes.
     */
    public static void checkDuplicateAttributes(List<LindormFamilyAttributes> familyAttributes)
            throws IllegalRequestException {
        if (familyAttributes == null) {
            return;
        }
        Set<String> families = new HashSet<String>();
        for (LindormFamilyAttributes family : familyAttributes) {
            // Family names must be unique across the whole list, attribute names only within one
            // family. So f1 and f2 may each set A, but a second f1 fails here before its
            // attributes are checked.
            if (!families.add(family.getFamilyName())) {
                throw new IllegalRequestException("Duplicate family " + family.getFamilyName());
            }
            LindormAttribute.checkDuplicateAttributes(family.getAttributes());
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, familyName);
        WritableUtils.writeVInt(out, attributes.size());
        for (LindormAttribute attribute : attributes) {
            attribute.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        familyName = WritableUtils.readString(in);
        int size = WritableUtils.readVInt(in);
        // Sized from the count just read; the loop then adds exactly that many attributes, each
        // read with its own readFrom.
        attributes = new ArrayList<LindormAttribute>(size);
        for (int i = 0; i < size; i++) {
            LindormAttribute attribute = new LindormAttribute();
            attribute.readFrom(in);
            attributes.add(attribute);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LindormFamilyAttributes)) {
            return false;
        }
        LindormFamilyAttributes o = (LindormFamilyAttributes) obj;
        return (familyName == null ? o.familyName == null : familyName.equals(o.familyName))
                && (attributes == null ? o.attributes == null : attributes.equals(o.attributes));
    }

    @Override
    public int hashCode() {
        return 31 * (familyName == null ? 0 : familyName.hashCode())
                + (attributes == null ? 0 : attributes.hashCode());
    }

    @Override
    public String toString() {
        // Appends the list's own text to the name, e.g. f1[A=1, B=2].
        return familyName + attributes;
    }
}
