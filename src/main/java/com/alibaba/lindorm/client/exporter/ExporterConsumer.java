package com.alibaba.lindorm.client.exporter;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * A consumer of the change logs of a table. A ttl above zero is sent to the server with the
 * consumer; zero or less means the server default.
 */
public class ExporterConsumer extends VersionedObjectWithAttributes {

    private String consumerId;
    private String consumerName;
    private long   ttl = 0;

    /** For deserialization */
    public ExporterConsumer() {
    }

    public ExporterConsumer(String consumerId, String consumerName) {
        this.consumerId = consumerId;
        this.consumerName = consumerName;
    }

    public ExporterConsumer(String consumerId, String consumerName, long ttl) {
        this(consumerId, consumerName);
        this.ttl = ttl;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public long getTtl() {
        return ttl;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, consumerId);
        WritableUtils.writeString(out, consumerName);
        WritableUtils.writeVLong(out, ttl);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        consumerId = WritableUtils.readString(in);
        consumerName = WritableUtils.readString(in);
        ttl = WritableUtils.readVLong(in);
    }

    /**
     * Consumers listed by different IDCs are compared with this, so it looks at the fields only.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExporterConsumer)) {
            return false;
        }
        ExporterConsumer other = (ExporterConsumer) obj;
        return Objects.equals(consumerId, other.consumerId)
               && Objects.equals(consumerName, other.consumerName) && ttl == other.ttl;
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumerId, consumerName, ttl);
    }

    @Override
    public String toString() {
        return "ExporterConsumer{consumerId=" + consumerId + ", consumerName=" + consumerName
               + ", ttl=" + ttl + "}";
    }
}
