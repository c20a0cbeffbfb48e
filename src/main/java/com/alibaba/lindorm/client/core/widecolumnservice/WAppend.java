package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.dml.LTag;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Performs Append operations on a single row.
 */
public class WAppend extends WMutation {
    /*
     * Member Variables
     */
    private boolean        returnResults = true; // whether the append result is returned, true by default

    public boolean isReturnResults() {
        return returnResults;
    }

    public void setReturnResults(boolean returnResults) {
        this.returnResults = returnResults;
    }

    /**
     * 构造函数
     */
    public WAppend() {
    }

    /**
     * 构造函数
     * 
     * @param rowKey 行主键
     */
    public WAppend(byte[] rowKey) {
        super(rowKey);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳
     */
    public WAppend(byte[] row, long ts) {
        super(row, ts);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳
     * @param lockId 行锁定id
     */
    public WAppend(byte[] row, long ts, long lockId) {
        super(row, ts, lockId);
    }

    /**
     * 设置普通的key-value列
     */
    public WAppend add(byte[] family, byte[] qualifier, byte[] value) {
        // Each call creates a new column and hands it to addColumn; how repeated qualifiers are
        // merged is decided there.
        WColumn column = new WColumn(family, qualifier, value);
        addColumn(family, column);
        return this;
    }

    /**
     * 设置带tag的key-value列
     */
    public WAppend add(byte[] family, byte[] qualifier, byte[] value, List<LTag> tags) {
        WColumn column = new WColumn(family, qualifier, value);
        // Tags are attached before the column is added, so the stored column already carries them.
        column.setTags(tags);
        addColumn(family, column);
        return this;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The returnResults flag is written after all WMutation fields, so readFrom must read it
        // last in the same order.
        super.writeTo(out);
        out.writeBoolean(returnResults);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.returnResults = in.readBoolean();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("Append:").append("returnResults=").append(returnResults).append("writeToWAL=").append(writeToWAL).append(super.toString());
        return builder.toString();
    }
}
