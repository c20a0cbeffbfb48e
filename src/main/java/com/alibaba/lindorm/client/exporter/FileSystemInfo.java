/*
 * Holds a file-system URI plus string configuration entries in a TreeMap. Entries are therefore
 * written in ascending key order, and two instances with the same pairs serialize to the same
 * bytes and compare equal, whatever map type the caller passed. Serialization writes the base
 * fields, the URI, an entry count, then each key and value. readFrom reads back the same sequence.
 */
package com.alibaba.lindorm.client.exporter;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * How to reach the file system of one IDC that holds the change-log files: its URI and the
 * configuration entries a file system client needs.
 */
public class FileSystemInfo extends VersionedObjectWithAttributes {

    private String              uri;
    /**
     * Starts as an empty map, so passing a null configuration to the constructor still leaves a
     * usable, serializable map.
     */
    private Map<String, String> configuration = new TreeMap<String, String>();

    /** For deserialization */
    public FileSystemInfo() {
    }

    public FileSystemInfo(String uri, Map<String, String> configuration) {
        this.uri = uri;
        if (configuration != null) {
            // Copies the entries instead of keeping the caller's map, so later changes to that map
            // do not reach this object. A TreeMap with natural ordering throws
            // NullPointerException on a null key.
            this.configuration.putAll(configuration);
        }
    }

    public String getUri() {
        return uri;
    }

    public Map<String, String> getConfiguration() {
        // Returns the internal map itself, so changes made through it are written by writeTo and
        // seen by equals and hashCode.
        return configuration;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, uri);
        WritableUtils.writeVInt(out, configuration.size());
        for (Map.Entry<String, String> e : configuration.entrySet()) {
            WritableUtils.writeString(out, e.getKey());
            WritableUtils.writeString(out, e.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        uri = WritableUtils.readString(in);
        int size = WritableUtils.readVInt(in);
        // A fresh map replaces the old one so entries from an earlier read are not mixed in; a
        // count of 0 leaves it empty.
        configuration = new TreeMap<String, String>();
        for (int i = 0; i < size; i++) {
            String key = WritableUtils.readString(in);
            configuration.put(key, WritableUtils.readString(in));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileSystemInfo)) {
            return false;
        }
        FileSystemInfo other = (FileSystemInfo) obj;
        // Map.equals compares the entries, so equality does not depend on which Map implementation
        // the other object holds.
        return Objects.equals(uri, other.uri) && configuration.equals(other.configuration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, configuration);
    }

    @Override
    public String toString() {
        return "FileSystemInfo{uri=" + uri + ", configuration=" + configuration + "}";
    }
}
