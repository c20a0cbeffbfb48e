package com.alibaba.lindorm.client.core.widecolumnservice;

/**
 * Performs Delete operations on a single row.
 * <p>
 * A delete with no column deletes the whole row: every cell with a timestamp up to the delete's
 * timestamp (all cells when none is given). Otherwise each added column is a delete marker
 * ({@link WColumn.Type}) that tells what to remove.
 */
public class WDelete extends WMutation {

    /**
     * 构造函数
     */
    public WDelete() {
    }

    /**
     * 构造函数，删除整行
     * 
     * @param rowKey 行主键
     */
    public WDelete(byte[] rowKey) {
        super(rowKey);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 删除时间戳小于等于ts的数据，也是未指定时间戳的删除列的时间戳
     */
    public WDelete(byte[] row, long ts) {
        super(row, ts);
    }

    /**
     * 构造函数
     * 
     * @param row 行主键
     * @param ts 固定时间戳
     * @param lockId 行锁定id
     */
    public WDelete(byte[] row, long ts, long lockId) {
        super(row, ts, lockId);
    }

    /**
     * 删除整个列族中时间戳小于等于本delete时间戳的所有版本
     */
    public WDelete deleteFamily(byte[] family) {
        return deleteFamily(family, this.ts);
    }

    /**
     * 删除整个列族中时间戳小于等于ts的所有版本；该列族之前加入的删除列被替换
     */
    public WDelete deleteFamily(byte[] family, long ts) {
        familyMap.remove(family);
        addColumn(family, new WColumn(family, null, ts, WColumn.Type.DeleteFamily, null));
        return this;
    }

    /**
     * 删除整个列族中时间戳等于ts的版本
     */
    public WDelete deleteFamilyVersion(byte[] family, long ts) {
        addColumn(family, new WColumn(family, null, ts, WColumn.Type.DeleteFamilyVersion, null));
        return this;
    }

    /**
     * 删除某列中时间戳小于等于本delete时间戳的所有版本
     */
    public WDelete deleteColumns(byte[] family, byte[] qualifier) {
        return deleteColumns(family, qualifier, this.ts);
    }

    /**
     * 删除某列中时间戳小于等于ts的所有版本
     */
    public WDelete deleteColumns(byte[] family, byte[] qualifier, long ts) {
        addColumn(family, new WColumn(family, qualifier, ts, WColumn.Type.DeleteColumn, null));
        return this;
    }

    /**
     * 删除某列的最新版本
     */
    public WDelete deleteColumn(byte[] family, byte[] qualifier) {
        return deleteColumn(family, qualifier, this.ts);
    }

    /**
     * 删除某列中时间戳等于ts的版本；ts为Long.MAX_VALUE时删除最新版本
     */
    public WDelete deleteColumn(byte[] family, byte[] qualifier, long ts) {
        addColumn(family, new WColumn(family, qualifier, ts, WColumn.Type.Delete, null));
        return this;
    }

    @Override
    public String toString() {
        return "Delete:" + super.toString();
    }
}
