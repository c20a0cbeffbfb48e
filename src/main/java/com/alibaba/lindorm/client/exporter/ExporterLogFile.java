/*
 * Describes one change-log file and is compared by its IDC, path and length. It is serialized
 * after the versioned base fields as an optional IDC, then the path, then the length. readFrom
 * must read in exactly the order writeTo writes, because the stream carries no field tags.
 */
package com.alibaba.lindorm.client.exporter;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * One change-log file of a consumer: the IDC that holds it, its path in that IDC's file system
 * (see {@link FileSystemInfo}) and its length in bytes.
 */
public class ExporterLogFile extends VersionedObjectWithAttributes {

    private LindormIdc lindormIdc;
    private String     path;
    private long       length;

    /** For deserialization */
    public ExporterLogFile() {
    }

    public ExporterLogFile(LindormIdc lindormIdc, String path, long length) {
        this.lindormIdc = lindormIdc;
        this.path = path;
        this.length = length;
    }

    public LindormIdc getLindormIdc() {
        return lindormIdc;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // A presence flag comes before the IDC so that a null IDC round-trips as null; readFrom
        // checks this flag before it reads any IDC fields.
        out.writeBoolean(lindormIdc != null);
        if (lindormIdc != null) {
            lindormIdc.writeTo(out);
        }
        WritableUtils.writeString(out, path);
        WritableUtils.writeVLong(out, length);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Reset first so that a reused object does not keep the IDC from an earlier read when the
        // flag is false.
        lindormIdc = null;
        if (in.readBoolean()) {
            lindormIdc = new LindormIdc();
            lindormIdc.readFrom(in);
        }
        path = WritableUtils.readString(in);
        length = WritableUtils.readVLong(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExporterLogFile)) {
            return false;
        }
        ExporterLogFile other = (ExporterLogFile) obj;
        // The IDC is compared through its own equals, and Objects.equals accepts null on either
        // side. hashCode uses the same three fields, so equal files hash alike.
        return Objects.equals(lindormIdc, other.lindormIdc) && Objects.equals(path, other.path)
               && length == other.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lindormIdc, path, length);
    }

    @Override
    public String toString() {
        return "ExporterLogFile{idc=" + lindormIdc + ", path=" + path + ", length=" + length + "}";
    }
}
