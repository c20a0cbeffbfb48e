/*
 * Holds one quota definition and its wire form: a level, an optional namespace, a name and a
 * sorted map from limit type to value. Callers build it with a constructor, add limits with the
 * chainable setLimit and send it with writeTo. The receiver calls readFrom on an instance made by
 * the no-argument constructor. In both directions the base class fields come first, then the level
 * name, namespace, name, limit count and each type/value pair.
 */
package com.alibaba.lindorm.client.quota;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One quota: the level and target it applies to and its limits, each a named long value. The
 * namespace is set only for table quotas, where name is the table name.
 */
public class QuotaConfig extends VersionedObjectWithAttributes {

    private QuotaLevel        level;
    private String            namespace;
    private String            name;
    /**
     * A TreeMap keeps limits ordered by type, so writeTo emits them in the same order whatever
     * order setLimit received them in.
     */
    private Map<String, Long> limits = new TreeMap<String, Long>();

    /** For deserialization */
    public QuotaConfig() {
    }

    public QuotaConfig(QuotaLevel level, String name) {
        this(level, null, name);
    }

    public QuotaConfig(QuotaLevel level, String namespace, String name) {
        this.level = level;
        this.namespace = namespace;
        this.name = name;
    }

    public QuotaLevel getLevel() {
        return level;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets a limit; a null value removes it.
     */
    public QuotaConfig setLimit(String type, Long value) {
        if (value == null) {
            limits.remove(type);
        } else {
            limits.put(type, value);
        }
        return this;
    }

    /**
     * Returns null when the limit is not set.
     */
    public Long getLimit(String type) {
        return limits.get(type);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The enum travels as its name; a null level is written as a null string, which readFrom
        // turns back into a null level.
        WritableUtils.writeString(out, level == null ? null : level.name());
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, name);
        WritableUtils.writeVInt(out, limits.size());
        for (Map.Entry<String, Long> e : limits.entrySet()) {
            WritableUtils.writeString(out, e.getKey());
            WritableUtils.writeVLong(out, e.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        String levelName = WritableUtils.readString(in);
        // valueOf throws IllegalArgumentException for a name QuotaLevel does not declare, so
        // reading fails on an unknown level name.
        level = levelName == null ? null : QuotaLevel.valueOf(levelName);
        namespace = WritableUtils.readString(in);
        name = WritableUtils.readString(in);
        int size = WritableUtils.readVInt(in);
        // A fresh map replaces the old one, so limits set before readFrom are not kept in the read
        // result.
        limits = new TreeMap<String, Long>();
        for (int i = 0; i < size; i++) {
            String type = WritableUtils.readString(in);
            limits.put(type, WritableUtils.readVLong(in));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QuotaConfig)) {
            return false;
        }
        QuotaConfig other = (QuotaConfig) obj;
        return level == other.level && Objects.equals(namespace, other.namespace)
               && Objects.equals(name, other.name) && limits.equals(other.limits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, namespace, name, limits);
    }

    @Override
    public String toString() {
        return "QuotaConfig{level=" + level + ", namespace=" + namespace + ", name=" + name
               + ", limits=" + limits + "}";
    }
}
