package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.dml.LTag;

import java.util.List;

/**
 * Performs Put operations on a single row.
 */
public class WPut extends WMutation {

    /**
     * 构造函数
     */
    public WPut() {
    }

    /**
     * 构造函数
     * 
     * @param rowKey 行主键
     */
    public WPut(byte[] rowKey) {
        super(rowKey);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳，未指定时间戳的列都用它
     */
    public WPut(byte[] row, long ts) {
        super(row, ts);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳
     * @param lockId 行锁定id
     */
    public WPut(byte[] row, long ts, long lockId) {
        super(row, ts, lockId);
    }

    /**
     * 设置普通的key-value列，时间戳为本put的时间戳
     */
    public WPut add(byte[] family, byte[] qualifier, byte[] value) {
        return add(family, qualifier, this.ts, value);
    }

    /**
     * 设置指定时间戳的key-value列
     */
    public WPut add(byte[] family, byte[] qualifier, long ts, byte[] value) {
        addColumn(family, new WColumn(family, qualifier, ts, value));
        return this;
    }

    /**
     * 设置指定时间戳、带tag的key-value列
     */
    public WPut add(byte[] family, byte[] qualifier, long ts, byte[] value, List<LTag> tags) {
        WColumn column = new WColumn(family, qualifier, ts, value);
        column.setTags(tags);
        addColumn(family, column);
        return this;
    }

    /**
     * The size this put takes in a client write buffer: the row estimate plus the row key.
     */
    public long getEstimateSize() {
        long size = getEstimatedSize();
        if (rowKey != null) {
            size += rowKey.length;
        }
        return size;
    }

    @Override
    public String toString() {
        return "Put:" + super.toString();
    }
}
