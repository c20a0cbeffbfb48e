package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Used to perform Get operations on a single row.
 * <p>
 * To get everything for a row, instantiate a Get object with the row to get. To
 * further narrow the scope of what to Get, use the methods below.
 * <p>
 * To get all columns from specific families, execute {@link #addFamily(byte[])}
 * for each family to retrieve.
 * <p>
 * To get specific columns, execute {@link #addColumn(byte[], byte[])} for each
 * column to retrieve.
 * <p>
 * To only retrieve columns within a specific range of timestamps, execute
 * {@link #setTimeRange(long, long) setTimeRange}.
 * <p>
 * To only retrieve columns with a specific timestamp, execute
 * {@link #setTimeStamp(long) setTimestamp}.
 * <p>
 * To limit the number of versions of each column to be returned, execute
 * {@link #setMaxVersions(int) setMaxVersions}.
 * <p>
 * To add a filter, call {@link #setFilter(WFilter) setFilter}.
 * 
 */
public class WGet extends VersionedObjectWithAttributes implements OpTimeout {

    private byte[]                                rowKey         = null;
    private long                                  lockId         = -1;
    private int                                   maxVersions    = 1;
    private boolean                               cacheBlocks    = true;
    private WFilter                               filter         = null;
    private WTimeRange                            tr             = new WTimeRange();
    private Map<byte[], NavigableSet<byte[]>> familyMap      = new TreeMap<byte[], NavigableSet<byte[]>>(
                                                                 Bytes.BYTES_COMPARATOR);
    int                                           operationTimeout = -1;
    int                                           glitchTimeout  = -1;
    /**
     * Create an empty Get operation without a row.
     */
    public WGet() {

    }

    /**
     * Create a Get operation for the specified row.
     * <p>
     * If no further operations are done, this will get the latest version of
     * all columns in all families of the specified row.
     * 
     * @param rowKey row key
     */
    public WGet(byte[] rowKey) {
        this(rowKey, -1);
    }

    /**
     * Create a Get operation for the specified row.
     * <p>
     * If no further operations are done, this will get the latest version of
     * all columns in all families of the specified row.
     * 
     * @param rowKey row key
     * @param rowLock previously acquired row lock, or -1
     */
    public WGet(byte[] rowKey, long rowLock) {
        this.rowKey = rowKey;
        this.lockId = rowLock;
    }

    /**
     * Copy-constructor
     * 
     * @param get the Get to copy
     */
    public WGet(WGet get) throws IOException {
        this.rowKey = get.getRowKey();
        this.lockId = get.getLockId();
        this.maxVersions = get.getMaxVersions();
        this.cacheBlocks = get.getCacheBlocks();
        this.filter = get.getFilter();
        WTimeRange ctr = get.getTimeRange();
        this.tr = new WTimeRange(ctr.getMin(), ctr.getMax());
        this.operationTimeout = get.getOperationTimeout();
        this.glitchTimeout = get.getGlitchTimeout();

        Map<byte[], NavigableSet<byte[]>> fams = get.getFamilyMap();
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : fams.entrySet()) {
            byte[] fam = entry.getKey();
            NavigableSet<byte[]> cols = entry.getValue();
            // A null or empty qualifier set means the whole family, so it is copied with addFamily
            // rather than addColumn.
            if (cols != null && cols.size() > 0) {
                for (byte[] col : cols) {
                    addColumn(fam, col);
                }
            } else {
                addFamily(fam);
            }
        }
        // Attributes are copied entry by entry; the byte arrays themselves are shared with the
        // source.
        for (Map.Entry<String, byte[]> attr : get.getAttributesMap().entrySet()) {
            setAttribute(attr.getKey(), attr.getValue());
        }
    }

    /**
     * Get all columns from the specified family.
     * <p>
     * Overrides previous calls to addColumn for this family.
     * 
     * @param family family name
     * @return the Get object
     */
    public WGet addFamily(byte[] family) {
        // Putting null as the value marks the family as "all columns" and drops any qualifiers
        // added earlier.
        familyMap.remove(family);
        familyMap.put(family, null);
        return this;
    }

    /**
     * Get the column from the specified family with the specified qualifier.
     * <p>
     * Overrides previous calls to addFamily for this family.
     * 
     * @param family family name
     * @param qualifier column qualifier
     * @return the Get object
     */
    public WGet addColumn(byte[] family, byte[] qualifier) {
        // If the family was added whole, its value is null, so a new set is made and the family is
        // narrowed to the given qualifiers.
        NavigableSet<byte[]> set = familyMap.get(family);
        if (set == null) {
            set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        }
        set.add(qualifier);
        familyMap.put(family, set);
        return this;
    }

    /**
     * Get versions of columns only within the specified timestamp range,
     * [minStamp, maxStamp).
     * 
     * @param minStamp minimum timestamp value, inclusive
     * @param maxStamp maximum timestamp value, exclusive
     * @return this for invocation chaining
     */
    public WGet setTimeRange(long minStamp, long maxStamp) throws IOException {
        tr = new WTimeRange(minStamp, maxStamp);
        return this;
    }

    /**
     * Get versions of columns with the specified timestamp.
     * 
     * @param timestamp version timestamp
     * @return this for invocation chaining
     */
    public WGet setTimeStamp(long timestamp) {
        try {
            // Range is [timestamp, timestamp + 1), e.g. 100 gives [100, 101); a failing range
            // raises IllegalArgumentException and leaves the previous one in place.
            tr = new WTimeRange(timestamp, timestamp + 1);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid timestamp " + timestamp, e);
        }
        return this;
    }

    /**
     * Get all available versions.
     * 
     * @return this for invocation chaining
     */
    public WGet setMaxVersions() {
        this.maxVersions = Integer.MAX_VALUE;
        return this;
    }

    /**
     * Get up to the specified number of versions of each column.
     * 
     * @param maxVersions maximum versions for each column
     * @throws IOException if invalid number of versions
     * @return this for invocation chaining
     */
    public WGet setMaxVersions(int maxVersions) throws IOException {
        // Zero and negative values are rejected; use setMaxVersions() for all versions.
        if (maxVersions <= 0) {
            throw new IOException("maxVersions must be positive");
        }
        this.maxVersions = maxVersions;
        return this;
    }

    /**
     * Apply the specified server-side filter when performing the Get.
     * 
     * @param filter filter to run on the server
     * @return this for invocation chaining
     */
    public WGet setFilter(WFilter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * @return Filter
     */
    public WFilter getFilter() {
        return this.filter;
    }

    /**
     * Set whether blocks should be cached for this Get.
     * <p>
     * This is true by default.
     * 
     * @param cacheBlocks if false, blocks will not be cached
     */
    public void setCacheBlocks(boolean cacheBlocks) {
        this.cacheBlocks = cacheBlocks;
    }

    /**
     * Get whether blocks should be cached for this Get.
     * 
     * @return true if default caching should be used, false if blocks should
     *         not be cached
     */
    public boolean getCacheBlocks() {
        return cacheBlocks;
    }

    /**
     * @return lockId or -1 if not set
     */
    public long getLockId() {
        return lockId;
    }

    /**
     * 获取用户指定返回的版本数
     */
    public int getMaxVersions() {
        return maxVersions;
    }

    /**
     * 获取查询的时间戳范围
     */
    public WTimeRange getTimeRange() {
        return tr;
    }

    /**
     * 获取该get覆盖到的列族集合
     */
    public Set<byte[]> familySet() {
        return familyMap.keySet();
    }

    /**
     * 获取rowkey
     */
    public byte[] getRowKey() {
        return rowKey;
    }

    /**
     * 获取列族个数
     */
    public int numFamilies() {
        return familyMap.size();
    }

    /**
     * 是否存在列族
     */
    public boolean hasFamilies() {
        return !familyMap.isEmpty();
    }

    /**
     * 获取列族映射
     */
    public Map<byte[], NavigableSet<byte[]>> getFamilyMap() {
        return familyMap;
    }

    /**
     * 设置列族映射
     */
    public void setFamilyMap(Map<byte[], NavigableSet<byte[]>> familyMap) {
        // The map is stored as given; a map not ordered by Bytes.BYTES_COMPARATOR can break
        // byte-array key lookups.
        this.familyMap = familyMap;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.rowKey);
        WritableUtils.writeVLong(out, lockId);
        WritableUtils.writeVInt(out, maxVersions);
        out.writeBoolean(cacheBlocks);
        WFilter.write(out, filter);
        tr.writeTo(out);
        // A whole family is written with a column count of 0, the same as an empty qualifier set.
        WritableUtils.writeVInt(out, familyMap.size());
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            Bytes.writeByteArray(out, entry.getKey());
            NavigableSet<byte[]> columnSet = entry.getValue();
            if (columnSet != null) {
                WritableUtils.writeVInt(out, columnSet.size());
                for (byte[] qualifier : columnSet) {
                    Bytes.writeByteArray(out, qualifier);
                }
            } else {
                WritableUtils.writeVInt(out, 0);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.rowKey = Bytes.readByteArray(in);
        this.lockId = WritableUtils.readVLong(in);
        this.maxVersions = WritableUtils.readVInt(in);
        this.cacheBlocks = in.readBoolean();
        this.filter = WFilter.read(in);
        this.tr = new WTimeRange();
        tr.readFrom(in);
        int numFamilies = WritableUtils.readVInt(in);
        this.familyMap = new TreeMap<byte[], NavigableSet<byte[]>>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < numFamilies; ++i) {
            byte[] family = Bytes.readByteArray(in);
            int numColumns = WritableUtils.readVInt(in);
            // Every family is read back with a set, never null, so a whole family comes back as an
            // empty set rather than null.
            TreeSet<byte[]> set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
            for (int j = 0; j < numColumns; ++j) {
                byte[] qualifier = Bytes.readByteArray(in);
                set.add(qualifier);
            }
            familyMap.put(family, set);
        }
    }

    @Override
    public String toString() {
        int maxCols = 5;
        Map<String, Object> map = new HashMap<String, Object>();
        List<String> families = new ArrayList<String>();
        map.put("families", families);
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            families.add(Bytes.toStringBinary(entry.getKey()));
        }
        Map<String, List<String>> columns = new HashMap<String, List<String>>();
        // This replaces the "families" list put just above, so only the per-family column map is
        // printed.
        map.put("families", columns);
        map.put("row", Bytes.toStringBinary(rowKey));
        if (maxVersions > 1) {
            map.put("maxVersions", maxVersions);
        }
        if (!cacheBlocks) {
            map.put("cacheBlocks", cacheBlocks);
        }
        if (!tr.containsAllTime()) {
            List<Long> timeRange = new ArrayList<Long>();
            timeRange.add(tr.getMin());
            timeRange.add(tr.getMax());
            map.put("timeRange", timeRange);
        }
        map.put("Attributes", this.attributesToString());
        int colCount = 0;
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            List<String> familyList = new ArrayList<String>();
            columns.put(Bytes.toStringBinary(entry.getKey()), familyList);
            if (entry.getValue() == null) {
                colCount++;
                // A whole family uses up one of the printed-column slots, shown as "ALL".
                --maxCols;
                familyList.add("ALL");
            } else {
                colCount += entry.getValue().size();
                if (maxCols <= 0) {
                    continue;
                }
                for (byte[] column : entry.getValue()) {
                    // Decrementing before the check prints at most four qualifiers from the five
                    // slots, while totalColumns still counts all.
                    if (--maxCols <= 0) {
                        continue;
                    }
                    familyList.add(Bytes.toStringBinary(column));
                }
            }
        }
        map.put("totalColumns", colCount);
        if (filter != null) {
            map.put("filter", filter.toString());
        }
        return map.toString();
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

    /**
     * 设置get请求是热端查询还是冷热并查标识
     * 
     * @param hotOnly Boolean 值，true为只查热端，false为冷热并查，null为默认值.
     * @return this 本get对象
     */
    public WGet setQueryHotOnly(Boolean hotOnly) {
        if (hotOnly == null) {
            removeAttribute("HOT_ONLY");
        } else {
            // Hot-only and cold/hot merge exclude each other: setting one removes the other
            // attribute.
            setAttribute("HOT_ONLY", Bytes.toBytes(hotOnly.booleanValue()));
            removeAttribute("COLD_HOT_MERGE");
        }
        return this;
    }

    /**
     * 获取本get请求是否为只查询热端的标识
     * 
     * @return true-只查热端，false-未设置或设置为false
     */
    public boolean isQueryHotOnly() {
        byte[] value = getAttribute("HOT_ONLY");
        // A missing attribute reads as false.
        return value != null && Bytes.toBoolean(value);
    }

    /**
     * 设置get请求是否需要合并冷热数据的标识.
     * 
     * @param autoMerge Boolean 值, false-仅查询热端，true-合并冷热, null-默认值
     * @return this 本get对象
     */
    public WGet setHotColdAutoMerge(Boolean autoMerge) {
        if (autoMerge == null) {
            removeAttribute("COLD_HOT_MERGE");
        } else {
            setAttribute("COLD_HOT_MERGE", Bytes.toBytes(autoMerge.booleanValue()));
            removeAttribute("HOT_ONLY");
        }
        return this;
    }

    /**
     * 获取用户配置的get是否需要合并冷热数据的标识
     * 
     * @return true-合并冷热数据，false-只查热端.
     */
    public boolean isHotColdAutoMerge() {
        byte[] value = getAttribute("COLD_HOT_MERGE");
        return value != null && Bytes.toBoolean(value);
    }

    /**
     * 设置get请求返回的结果为实际存在列
     * 
     * @param value boolean值，true-表示返回的结果为实际存在值
     */
    public void setMustReturnKVForExistentRow(boolean value) {
        setAttribute("KV_EXISTENT_ROW", Bytes.toBytes(value));
    }

    /**
     * get请求是否需要返回实际存在列
     * 
     * @return boolean值，true-表示返回的结果为实际存在值
     */
    public boolean mustReturnKVForExistentRow() {
        byte[] bytes = getAttribute("KV_EXISTENT_ROW");
        return bytes != null && Bytes.toBoolean(bytes);
    }

}
