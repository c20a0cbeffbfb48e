package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Performs Increment operations on a single row: each column holds the amount, an 8-byte long,
 * to add to the stored long value of that column.
 */
public class WIncrement extends WMutation {

    private boolean returnResults = true; // whether the incremented values are returned

    /**
     * 构造函数
     */
    public WIncrement() {
    }

    /**
     * 构造函数
     * 
     * @param rowKey 行主键
     */
    public WIncrement(byte[] rowKey) {
        super(rowKey);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳
     */
    public WIncrement(byte[] row, long ts) {
        super(row, ts);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳
     * @param lockId 行锁定id
     */
    public WIncrement(byte[] row, long ts, long lockId) {
        super(row, ts, lockId);
    }

    public boolean isReturnResults() {
        return returnResults;
    }

    public void setReturnResults(boolean returnResults) {
        this.returnResults = returnResults;
    }

    /**
     * 给某列加上amount
     */
    public WIncrement addColumn(byte[] family, byte[] qualifier, long amount) {
        addColumn(family, new WColumn(family, qualifier, Bytes.toBytes(amount)));
        return this;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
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
        return "Increment:" + "returnResults=" + returnResults + super.toString();
    }
}
