/*
 * Base for single-row writes such as appends: it adds a row lock id, a write-ahead-log flag and
 * two timeouts to WRow, and keeps per-operation metadata (TTL, a cluster id, a list of consumed
 * cluster ids, replica and exporter markers) as named byte-array attributes. writeTo and readFrom
 * put the lock id and WAL flag after the superclass fields, so a subclass calls super first and
 * then adds its own fields, as WAppend does with its return flag. The timeouts are not serialized,
 * and the copy constructor carries only the lock id and WAL flag, leaving the timeouts at -1.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 写入操作公共类
 * 
 */
public abstract class WMutation extends WRow implements OpTimeout {
    /**
     * Lock id meaning no row lock is held; used as the default by the constructors that take no
     * lock.
     */
    public static final long NOLOCK              = -1;

    protected long           lockId              = NOLOCK;
    protected boolean        writeToWAL          = true;
    /**
     * -1 marks the timeout as unset.
     */
    private int              operationTimeout    = -1;
    private int              glitchTimeout       = -1;

    /**
     * Attribute keys; the two sync markers are only checked for presence, their stored values are
     * never read here.
     */
    private static final String CLUSTER_ID_ATTR      = "CID";                //clusterId
    private static final String CONSUMED_CLUSTER_IDS = "_cs.id";             //clusterIds
    private static final String REPLICA_SYNC         = "REPLICA_SYNC";       //标识数据从副本同步过来
    private static final String EXPORTER2_SYNC       = "EXPORTER2_SYNC";     //标识数据从exporter2同步过来
    
    /**
     * TTL attribute key; the value is written with Bytes.toBytes(long) and read back with
     * Bytes.toLong.
     */
    public static final String  OP_ATTRIBUTE_TTL        = "_ttl";

    public WMutation() {
    }

    /**
     * 构造函数.
     * 
     * @param rowKey 行主键
     */
    public WMutation(byte[] rowKey) {
        // With only a row key, the timestamp is Long.MAX_VALUE and no lock is taken.
        this(rowKey, Long.MAX_VALUE, NOLOCK);
    }

    /**
     * 构造函数.
     * 
     * @param row 行主键
     * @param ts same as {@link #WMutation(byte[], long, long)}
     */
    public WMutation(byte[] row, long ts) {
        this(row, ts, NOLOCK);
    }

    /**
     * 构造函数.
     * 
     * @param rowKey 行主键
     * @param ts 固定时间戳
     * @param lockId 锁标识，不指定的话，为-1，无锁
     */
    public WMutation(byte[] rowKey, long ts, long lockId) {
        super(rowKey, ts);
        this.lockId = lockId;
    }

    /**
     * 拷贝构造函数.
     * 
     * @param wMutationToCopy 要拷贝的mutation
     */
    public WMutation(WMutation wMutationToCopy) {
        // Attributes and row data are copied by WRow; timeouts are not carried over.
        super(wMutationToCopy);
        this.lockId = wMutationToCopy.lockId;
        this.writeToWAL = wMutationToCopy.writeToWAL;
    }

    /**
     * 获取加锁的锁id
     * 
     * @return lockId
     */
    public long getLockId() {
        return lockId;
    }

    /**
     * 判断写入时是否需要wal
     * 
     * @return true - 需要wal，false - 不需要wal
     */
    public boolean isWriteToWAL() {
        return writeToWAL;
    }

    /**
     * 设置加lock id
     * 
     * @param lockId 锁标识
     */
    public void setLockId(long lockId) {
        this.lockId = lockId;
    }

    /**
     * 设置是否需要write to wal
     * 
     * @param writeToWAL true - 需要，false - 不需要
     */
    public void setWriteToWAL(boolean writeToWAL) {
        this.writeToWAL = writeToWAL;
    }
    
    /**
     * 设置该次put/append/... ttl时间
     * 
     * @param ttl 超时删除
     */
    public void setTTL(long ttl) {
        setAttribute(OP_ATTRIBUTE_TTL, Bytes.toBytes(ttl));
    }

    /**
     * 获取设置的ttl时间
     * 
     * @return 默认ttl为Long.MAX_VALUE
     */
    public long getTTL() {
        // An absent attribute means no TTL was set, reported as Long.MAX_VALUE, which toString
        // also treats as unset.
        byte[] ttlBytes = getAttribute(OP_ATTRIBUTE_TTL);
        if (ttlBytes != null) {
            return Bytes.toLong(ttlBytes);
        }
        return Long.MAX_VALUE;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Lock id is a variable-length long; readFrom must read it before the WAL flag, in this
        // order.
        WritableUtils.writeVLong(out, lockId);
        out.writeBoolean(writeToWAL);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.lockId = WritableUtils.readVLong(in);
        this.writeToWAL = in.readBoolean();
    }

    /**
     * Sets the cluster id attribute of the mutation.
     */
    public void setClusterId(UUID clusterId) {
        // Packs the UUID into 16 bytes, high half at offset 0 and low half at 8; getClusterId
        // reads the same offsets back.
        byte[] val = new byte[16];
        Bytes.putLong(val, 0, clusterId.getMostSignificantBits());
        Bytes.putLong(val, 8, clusterId.getLeastSignificantBits());
        setAttribute(CLUSTER_ID_ATTR, val);
    }

    /**
     * 设置已消费的cluster id列表
     */
    public void setClusterIds(List<UUID> clusterIds) throws IOException {
        // An empty list writes nothing and leaves any earlier value in place; otherwise the buffer
        // holds a 4-byte count plus 16 bytes per id, e.g. 2 ids give 36 bytes.
        if (clusterIds.size() > 0) {
            int size = 4 + 16 * clusterIds.size();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(size);
            DataOutputStream out = new DataOutputStream(outStream);
            out.writeInt(clusterIds.size());
            for (UUID clusterId : clusterIds) {
                out.writeLong(clusterId.getMostSignificantBits());
                out.writeLong(clusterId.getLeastSignificantBits());
            }
            setAttribute(CONSUMED_CLUSTER_IDS, outStream.toByteArray());
        }
    }

    /**
     * 获取当前设置的cluster id
     * 
     * @return null if cluster id is not set
     */
    public UUID getClusterId() {
        byte[] attr = this.getAttribute(CLUSTER_ID_ATTR);
        if (attr == null) {
            return null;
        }
        // The attribute must be at least 16 bytes, as written by setClusterId.
        return new UUID(Bytes.toLong(attr, 0), Bytes.toLong(attr, 8));
    }

    /**
     * 获取已消费的cluster Id列表
     */
    public List<UUID> getClusterIds() throws IOException {
        List<UUID> clusterIds = new ArrayList<UUID>();
        byte[] bytes = getAttribute(CONSUMED_CLUSTER_IDS);
        if (bytes != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Reads the count and then that many high/low long pairs, in the layout setClusterIds
            // writes; too few bytes raises an EOFException from DataInputStream.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                UUID uuid = new UUID(in.readLong(), in.readLong());
                clusterIds.add(uuid);
            }
            in.close();
        }
        return clusterIds;
    }

    /**
     * 判断是否是从副本同步过来的数据
     */
    public boolean isFromReplica() {
        // Only presence of the marker counts, so any value, even an empty array, marks the row as
        // replicated.
        return getAttribute(REPLICA_SYNC) != null;
    }
    
    /**
     * 判断是否是从Exporter2同步复制过来的数据
     */
    public boolean isFromExporter2() {
        return getAttribute(EXPORTER2_SYNC) != null;
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256) ;
        builder.append("[").append("wal=").append(writeToWAL);
        // TTL is printed only when set, with no separator; e.g. a TTL of 60 prints "ttl60".
        if(getTTL() != Long.MAX_VALUE) {
            builder.append("ttl").append(getTTL());
        }
        
        builder.append("]");
        builder.append(super.toString()) ;
        
        return builder.toString();
    }
}
