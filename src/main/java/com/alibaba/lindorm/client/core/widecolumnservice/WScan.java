package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.HintInfo;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.dml.Hint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Used to perform Scan operations.
 * <p>
 * Rather than specifying a single row, an optional startRow and stopRow may be defined. If rows are not specified,
 * the Scanner will iterate over all rows.
 * <p>
 * To scan everything for each row, instantiate a Scan object.
 * <p>
 * To modify scanner caching for just this scan, use {@link #setCaching(int) setCaching}.
 * <p>
 * To further define the scope of what to get when scanning, perform additional methods as outlined below.
 * <p>
 * To get all taggedDatas for a family, use {@link #addFamily(byte [])}.
 * <br>
 * To get taggedDatas for specific families, execute {@link #addFamily(byte [])} for each family to retrieve.
 * <p>
 * To only retrieve columns within a specific range of version timestamps, execute {@link #setTimeRange(long, long)
 * setTimeRange}.
 * <p>
 * To only retrieve columns with a specific timestamp,
 * execute {@link #setTimeStamp(long) setTimestamp}.
 * <p>
 * To limit the number of versions of each column to be returned, execute {@link #setMaxVersions(int) setMaxVersions}.
 * <p>
 * To add a filter, call {@link #setFilter(WFilter) setFilter}.
 * <p>
 * Expert: To explicitly disable server-side block caching for this scan, execute {@link #setCacheBlocks(boolean)}.
 * 
 */
public class WScan extends VersionedObjectWithAttributes implements OpTimeout {
    /**
     * Attribute key under which the resume row travels; getResumeRow and setResumeRow both use it,
     * so the key must stay the same on both ends.
     */
    private static final String RESUME_ROW = "_resume_";
    private boolean isRawScan = false;
    
    /**
     * isolation level
     */
    private IsolationLevel isolationLevel = IsolationLevel.READ_COMMITTED;

    /**
     * Start and stop default to the constants meaning an open range, so a scan built with no rows
     * covers the whole table.
     */
    private byte[] startRowKey = LindormClientConstants.EMPTY_START_ROW;
    private byte[] stopRowKey = LindormClientConstants.EMPTY_END_ROW;

    private int maxVersions = 1;
    private int caching = -1;
    
    /**
     * A Boolean rather than a boolean, so null is possible; isSupportEmptyResult and
     * setupAttributes treat null as true on the way out and as false when read.
     */
    private Boolean supportEmptyResult = true;

    // default -1 means no limit.
    private int limit = -1;

    /**
     * 1024 * 1024 * 16 = 16,777,216 bytes (16 MiB); the product fits in int before widening to
     * long. toString omits maxResultSize while it equals this value.
     */
    public static final long DEFAULT_MAX_RESULT_SIZE = 1024 * 1024 * 16;
    private long maxResultSize = DEFAULT_MAX_RESULT_SIZE;

    private boolean cacheBlocks = true;
    private int offset = 0;
    private boolean reversed = false;

    private WFilter filter = null;
    private WTimeRange tr = new WTimeRange();

    /**
     * Keyed with Bytes.BYTES_COMPARATOR so byte[] families compare by content; a plain HashMap
     * would compare arrays by identity and never find an existing family. A null value means the
     * whole family, a set means only those qualifiers.
     */
    private Map<byte[], NavigableSet<byte[]>> familyMap = new TreeMap<byte[], NavigableSet<byte[]>>(
                                                                Bytes.BYTES_COMPARATOR);

    /* range timeout config */
    int operationTimeout = -1;
    /**
     * -1 means unset, like operationTimeout.
     */
    int glitchTimeout = -1;
    
    /**
     * Not serialized as a field; setupAttributes packs it into the "SELECT_CONTEXT" attribute, and
     * readFrom unpacks it.
     */
    private LQueryResults.SelectContext selectContext;
    private HintInfo hint;

    /**
     * Create a Scan operation across all rows.
     */
    public WScan() {
    }

    /**
     * Creates a new instance of this class while copying all values.
     * 
     * @param scan The scan instance to copy from.
     * @throws IOException When copying the values fails.
     */
    public WScan(WScan scan) throws IOException {
        // Row keys, filter and hint are shared with the source by reference; the time range and
        // family map are rebuilt, so changing their contents here leaves the source unchanged.
        // selectContext is left null in the copy.
        isRawScan = scan.isRaw();
        isolationLevel = scan.getIsolationLevel();

        startRowKey = scan.getStartRowKey();
        stopRowKey = scan.getStopRowKey();
        maxVersions = scan.getMaxVersions();
        caching = scan.getCaching();
        limit = scan.getLimit();
        maxResultSize = scan.getMaxResultSize();
        cacheBlocks = scan.getCacheBlocks();
        offset = scan.getOffset();
        reversed = scan.getReversed();
        filter = scan.getFilter();
        WTimeRange ctr = scan.getTimeRange();
        tr = new WTimeRange(ctr.getMin(), ctr.getMax());
        Map<byte[], NavigableSet<byte[]>> fams = scan.getFamilyMap();
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : fams.entrySet()) {
            byte[] fam = entry.getKey();
            NavigableSet<byte[]> cols = entry.getValue();
            // A null or empty qualifier set both become a whole-family entry here, so an entry
            // read back by readFrom (always a set) is normalised back to null.
            if (cols != null && cols.size() > 0) {
                for (byte[] col : cols) {
                    addColumn(fam, col);
                }
            } else {
                addFamily(fam);
            }
        }
        for (Map.Entry<String, byte[]> attr : scan.getAttributesMap().entrySet()) {
            setAttribute(attr.getKey(), attr.getValue());
        }
        
        this.operationTimeout = scan.getOperationTimeout();
        this.glitchTimeout = scan.getGlitchTimeout();
        
        this.hint = scan.getHint();
        this.supportEmptyResult = scan.supportEmptyResult;
    }

    /**
     * Create a Scan operation starting at the specified row, with a filter.
     * 
     * @param startRow row to start scanner at or after
     * @param filter set filter for scan operation
     */
    public WScan(byte[] startRow, WFilter filter) {
        this(startRow);
        this.filter = filter;
    }

    /**
     * Create a Scan operation starting at the specified row.
     * <p>
     * If the specified row does not exist, the Scanner will start from the next closest row after the specified row.
     * 
     * @param startRow row to start scanner at or after
     */
    public WScan(byte[] startRow) {
        this.startRowKey = startRow;
    }

    /**
     * Create a Scan operation for the range of rows specified.
     * 
     * @param startRow row to start scanner at or after (inclusive)
     * @param stopRow row to stop scanner before (exclusive)
     */
    public WScan(byte[] startRow, byte[] stopRow) {
        this.startRowKey = startRow;
        this.stopRowKey = stopRow;
    }

    /**
     * Get all columns from the specified family.
     * <p>
     * Overrides previous calls to addColumn for this family.
     * 
     * @param family family name
     * @return this
     */
    public WScan addFamily(byte[] family) {
        // Removing first matters: TreeMap.put on an existing key keeps the old key array and only
        // swaps the value. The null value then drops any qualifiers added earlier.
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
     * @return this
     */
    public WScan addColumn(byte[] family, byte[] qualifier) {
        // If the family was added whole (null value), a fresh set is started, which turns it into
        // a column-limited family holding just this qualifier.
        NavigableSet<byte[]> set = familyMap.get(family);
        if (set == null) {
            set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        }
        set.add(qualifier);
        familyMap.put(family, set);

        return this;
    }

    /**
     * Get versions of columns only within the specified timestamp range, [minStamp, maxStamp).
     * 
     * @param minStamp minimum timestamp value, inclusive
     * @param maxStamp maximum timestamp value, exclusive
     * @return this
     * @throws IOException
     */
    public WScan setTimeRange(long minStamp, long maxStamp) throws IOException {
        tr = new WTimeRange(minStamp, maxStamp);
        return this;
    }

    /**
     * Get versions of columns with the specified timestamp.
     * 
     * @param timestamp version timestamp
     * @return this
     */
    public WScan setTimeStamp(long timestamp) {
        // The range is [timestamp, timestamp + 1), for example setTimeStamp(100) gives [100, 101).
        // timestamp + 1 overflows to Long.MIN_VALUE for Long.MAX_VALUE; if WTimeRange throws, an
        // IllegalArgumentException is raised and the previous range is kept.
        try {
            tr = new WTimeRange(timestamp, timestamp + 1);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid timestamp " + timestamp, e);
        }
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        // Negative offsets are clamped to 0, for example setOffset(-5) stores 0.
        this.offset = Math.max(0, offset);
    }

    /**
     * Set the start row of the scan.
     * <p>
     * If the specified row does not exist, the Scanner will start from the next closest row after the specified row.
     * 
     * @param startRowKey row to start scanner at or after
     * @return this
     */
    public WScan setStartRowKey(byte[] startRowKey) {
        this.startRowKey = startRowKey;
        return this;
    }

    /**
     * Get resume row <br>
     * Be careful to use consistant each other between write/read/modify and query.
     * 
     * @return the resumeRow
     */
    public byte[] getResumeRow() {
        return getAttribute(RESUME_ROW);
    }

    /**
     * Set resume row <br>
     * Be careful to use consistant each other between write/read/modify and query.
     * 
     * @param resumeRow the resumeRow to set
     * @return this
     */
    public WScan setResumeRow(byte[] resumeRow) {
        // A null argument leaves any existing resume row in place; it does not clear it.
        if (resumeRow != null) {
            setAttribute(RESUME_ROW, resumeRow);
        }

        return this;
    }

    /**
     * Set the stop row.
     * 
     * @param stopRowKey row to end at (exclusive)
     * @return this
     */
    public WScan setStopRowKey(byte[] stopRowKey) {
        this.stopRowKey = stopRowKey;
        return this;
    }

    /**
     * Get all available versions.
     * 
     * @return this
     */
    public WScan setMaxVersions() {
        // Integer.MAX_VALUE stands for "all versions"; toString shows maxVersions only when it is
        // above 1.
        this.maxVersions = Integer.MAX_VALUE;
        return this;
    }

    /**
     * Get up to the specified number of versions of each column.
     * 
     * @param maxVersions maximum versions for each column
     * @return this
     */
    public WScan setMaxVersions(int maxVersions) {
        this.maxVersions = maxVersions;
        return this;
    }

    /**
     * Set the number of rows for caching that will be passed to scanners. Higher caching values will enable faster
     * scanners but will use more memory.
     * 
     * @param caching the number of rows for caching
     * @return this
     */
    public WScan setCaching(int caching) {
        this.caching = caching;
        return this;
    }

    public boolean isSupportEmptyResult() {
        if (supportEmptyResult == null) {
            return false;
        }
        return supportEmptyResult.booleanValue();
    }

    public WScan setSupportEmptyResult(boolean supportEmptyResult) {
        this.supportEmptyResult = supportEmptyResult;
        return this;
    }

    /**
     * Set the limit of rows returned by the scan. -1 means no limit.
     * 
     * @param limit - the maximum number of rows to return
     * @return this
     */
    public WScan setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Get the maximum result size. The default is {@link #DEFAULT_MAX_RESULT_SIZE}.
     * 
     * @return the maxResultSize
     */
    public long getMaxResultSize() {
        return maxResultSize;
    }

    /**
     * Set the maximum result size. The default is {@link #DEFAULT_MAX_RESULT_SIZE}.
     * 
     * @param maxResultSize The maximum result size in bytes.
     * @return this
     */
    public WScan setMaxResultSize(long maxResultSize) {
        this.maxResultSize = maxResultSize;
        return this;
    }

    /**
     * Apply the specified server-side filter when performing the Scan.
     * 
     * @param filter filter to run on the server
     * @return this
     */
    public WScan setFilter(WFilter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Setting the familyMap
     * 
     * @param familyMap map of family to qualifier
     * @return this
     */
    public WScan setFamilyMap(Map<byte[], NavigableSet<byte[]>> familyMap) {
        // Replaces the map outright. addFamily and addColumn only find existing families if this
        // map compares byte[] keys by content, as the default TreeMap does.
        this.familyMap = familyMap;
        return this;
    }

    /**
     * Getting the familyMap
     * 
     * @return familyMap
     */
    public Map<byte[], NavigableSet<byte[]>> getFamilyMap() {
        return this.familyMap;
    }

    /**
     * @return the number of families in familyMap
     */
    public int numFamilies() {
        if (hasFamilies()) {
            return this.familyMap.size();
        }
        return 0;
    }

    /**
     * @return true if familyMap is non empty, false otherwise
     */
    public boolean hasFamilies() {
        return !this.familyMap.isEmpty();
    }

    /**
     * @return the keys of the familyMap
     */
    public byte[][] getFamilies() {
        if (hasFamilies()) {
            // Returns null, not an empty array, when no family has been added.
            return this.familyMap.keySet().toArray(new byte[0][0]);
        }
        return null;
    }

    /**
     * @return the startrow
     */
    public byte[] getStartRowKey() {
        return startRowKey;
    }

    /**
     * @return the stoprow
     */
    public byte[] getStopRowKey() {
        return stopRowKey;
    }

    /**
     * @return the max number of versions to fetch
     */
    public int getMaxVersions() {
        return maxVersions;
    }

    /**
     * @return caching the number of rows fetched when scanning
     */
    public int getCaching() {
        return caching;
    }

    /**
     * @return limit the number of rows will be returned when scanning
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @return TimeRange
     */
    public WTimeRange getTimeRange() {
        return tr;
    }

    /**
     * @return RowFilter
     */
    public WFilter getFilter() {
        return filter;
    }

    /** Returns true is a filter has been specified, false if not */
    public boolean hasFilter() {
        return filter != null;
    }

    /**
     * Set whether blocks should be cached for this Scan.
     * <p>
     * This is true by default. When true, default settings of the table and family are used (this will never override
     * caching blocks if the block cache is disabled for that family or entirely).
     * 
     * @param cacheBlocks if false, default settings are overridden and blocks will not be cached
     */
    public WScan setCacheBlocks(boolean cacheBlocks) {
        this.cacheBlocks = cacheBlocks;
        return this;
    }

    /**
     * Get whether blocks should be cached for this Scan.
     * 
     * @return true if default caching should be used, false if blocks should not be cached
     */
    public boolean getCacheBlocks() {
        return cacheBlocks;
    }

    /**
     * get whether this scan is reversed order
     * 
     * @return true if scan in reversed order, false if not
     */
    public boolean getReversed() {
        return reversed;
    }

    /**
     * mark whether this scan is reversed order
     * 
     * @param value true if scan in reversed order, false if not
     */
    public void setReversed(boolean value) {
        this.reversed = value;
    }

    /**
     * Set the isolation level for this query. If the isolation level is set to READ_UNCOMMITTED, then this query will
     * return data from committed and uncommitted transactions. If the isolation level is set to READ_COMMITTED, then
     * this query will return data from committed transactions only. If a isolation level is not explicitly set on a
     * Scan, then it is assumed to be READ_COMMITTED.
     * 
     * @param level IsolationLevel for this scan
     */
    public WScan setIsolationLevel(IsolationLevel level) {
        isolationLevel = level;
        return this;
    }

    /**
     * @return The isolation level of this scan. If no isolation level was set for this scan object, then it returns
     *         READ_COMMITTED, which is the default behavior.
     */
    public IsolationLevel getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * The isolation level of a read operation.
     *
     */
    public enum IsolationLevel {
        /**
         * the read operation will contain the committed data only.
         */
        READ_COMMITTED(1),

        /**
         * the read operation will also contain the uncommitted data
         */
        READ_UNCOMMITTED(2);

        /**
         * The argument is not stored; the wire byte comes from ordinal(), so READ_COMMITTED is
         * written as 0 and READ_UNCOMMITTED as 1. Reordering the constants changes the encoding on
         * both ends.
         */
        IsolationLevel(int value) {
        }

        public byte[] toBytes() {
            return new byte[] { toByte() };
        }

        public byte toByte() {
            return (byte) this.ordinal();
        }

        public static IsolationLevel fromBytes(byte[] bytes) {
            return fromByte(bytes[0]);
        }

        public static IsolationLevel fromByte(byte vbyte) {
            // Indexes values() directly, so a byte outside 0..values().length-1, including any
            // negative byte, throws ArrayIndexOutOfBoundsException.
            return IsolationLevel.values()[vbyte];
        }
    }

    /**
     * Enable/disable "raw" mode for this scan. If "raw" is enabled the scan will return all intermediate delete
     * markers, deleted rows and taggedDatas.
     * 
     * @param raw True/False to enable/disable "raw" mode.
     */
    public WScan setRaw(boolean raw) {
        isRawScan = raw;
        return this;
    }

    /** Returns True if this Scan is in "raw" mode. */
    public boolean isRaw() {
        return isRawScan;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must run before super.writeTo so the attributes reflect the current selectContext, hint,
        // limit and supportEmptyResult at the moment they are serialized.
        setupAttributes();
        super.writeTo(out);
        
        // The field order from here down is the wire format and must match readFrom exactly.
        Bytes.writeByteArray(out, this.startRowKey);
        Bytes.writeByteArray(out, this.stopRowKey);
        WritableUtils.writeVInt(out, this.maxVersions);
        WritableUtils.writeVInt(out, this.caching);
        out.writeBoolean(this.cacheBlocks);
        WritableUtils.writeVLong(out, this.maxResultSize);
        out.writeBoolean(this.reversed);
        out.writeBoolean(isRawScan);
        
        out.writeByte(getIsolationLevel().toByte());

        WritableUtils.writeVInt(out, this.offset);
        WFilter.write(out, this.filter);
        tr.writeTo(out);
        WritableUtils.writeVInt(out, this.familyMap.size());
        
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            Bytes.writeByteArray(out, entry.getKey());

            NavigableSet<byte[]> columnSet = entry.getValue();
            // A null set (whole family) and an empty set are both written as count 0, so the
            // reader cannot tell them apart.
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
    
    private void setupAttributes() throws IOException {
        if (selectContext != null) {
            setupSelectContextAttribute(selectContext);
        } else {
            removeAttribute("SELECT_CONTEXT");
        }
        if (hint != null) {
            setAttribute("HINT", HintInfo.toBytes(hint));
        } else {
            removeAttribute("HINT");
        }
        // limit is not one of the fixed fields; it travels only as the "LIMIT" attribute, and -1
        // (no limit) is sent by leaving the attribute out.
        if (limit != -1) {
            setAttribute("LIMIT", Bytes.toBytes(limit));
        } else {
            removeAttribute("LIMIT");
        }
        // Only an explicit false drops the attribute; null and true both send true.
        if (supportEmptyResult != null && !supportEmptyResult) {
            // an absent attribute is read back as false
            removeAttribute("EMPTY");
        } else {
            setAttribute("EMPTY", Bytes.toBytes(true));
        }
    }

    private void setupSelectContextAttribute(LQueryResults.SelectContext context) throws IOException {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesStream);
        // Closing in finally also ensures everything written by writeTo is in bytesStream before
        // toByteArray is called.
        try {
            selectContext.writeTo(out);
        } finally {
            out.close();
        }
        setAttribute("SELECT_CONTEXT", bytesStream.toByteArray());
    }
    
    @Override
    public void readFrom(DataInput in) throws IOException {
        // super.readFrom must come first: it restores the attribute map that initFromAttributes
        // reads at the end.
        super.readFrom(in);
        
        this.startRowKey = Bytes.readByteArray(in);
        this.stopRowKey = Bytes.readByteArray(in);
        this.maxVersions = WritableUtils.readVInt(in);
        this.caching = WritableUtils.readVInt(in);
        this.cacheBlocks = in.readBoolean();
        this.maxResultSize = WritableUtils.readVLong(in);
        this.reversed = in.readBoolean();
        this.isRawScan = in.readBoolean();
        // Reads the ordinal byte written by writeTo; see IsolationLevel.fromByte for out-of-range
        // bytes.
        isolationLevel = IsolationLevel.fromByte(in.readByte());

        this.offset = WritableUtils.readVInt(in);

        this.filter = WFilter.read(in);

        tr = new WTimeRange();
        tr.readFrom(in);

        // get the familyMap
        int numFamilies = WritableUtils.readVInt(in);
        // A fresh map replaces any previous contents instead of merging into them.
        familyMap = new TreeMap<byte[], NavigableSet<byte[]>>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < numFamilies; i++) {
            byte[] family = Bytes.readByteArray(in);

            // get the columns for this family
            int numColumns = WritableUtils.readVInt(in);
            // Every family gets a set, even when numColumns is 0, so a whole-family entry comes
            // back as an empty set rather than null.
            TreeSet<byte[]> set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
            for (int j = 0; j < numColumns; j++) {
                byte[] qualifier = Bytes.readByteArray(in);
                set.add(qualifier);
            }
            familyMap.put(family, set);
        }
        
        // Runs last so the fixed fields are in place before the attribute-derived fields are
        // applied.
        initFromAttributes();
    }
    
    private void initFromAttributes() throws IOException {
        byte[] selectContextBytes = getAttribute("SELECT_CONTEXT");
        if (selectContextBytes != null) {
            readSelectContextFrom(selectContextBytes);
        }
        byte[] hintBytes = getAttribute("HINT");
        if (hintBytes != null) {
            this.hint = HintInfo.fromBytes(hintBytes);
        }
        // When "LIMIT" is absent, limit keeps its current value, which is -1 on a new instance. A
        // present attribute must hold the 4 bytes written by Bytes.toBytes(int).
        byte[] limitBytes = getAttribute("LIMIT");
        if (limitBytes != null) {
            this.limit = Bytes.toInt(limitBytes);
        }
        // The attribute is set for null and true and dropped for false, so absence must map back
        // to false.
        byte[] supportEmptyResult = getAttribute("EMPTY");
        if (supportEmptyResult != null) {
            this.supportEmptyResult = Bytes.toBoolean(supportEmptyResult);
        } else {
            // Null means false.
            this.supportEmptyResult = false;
        }
    }

    private void readSelectContextFrom(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        selectContext = new LQueryResults.SelectContext();
        selectContext.readFrom(in);
    }
    
    /**
     * Compile the table and column family (i.e. schema) information into a String. Useful for parsing and aggregation by
     * debugging, logging, and administration tools.
     */
    @Override
    public String toString() {
        // Listing budget for column names. totalColumns below still counts every column, including
        // those left out of the listing.
        int maxCols = 5;

        Map<String, Object> map = new HashMap<String, Object>();
        List<String> families = new ArrayList<String>();
        map.put("families", families);
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            families.add(Bytes.toStringBinary(entry.getKey()));
        }
        Map<String, List<String>> columns = new HashMap<String, List<String>>();
        map.put("families", columns);
        map.put("startRowKey", Bytes.toStringBinary(this.startRowKey));
        map.put("stopRowKey", Bytes.toStringBinary(this.stopRowKey));

        if (maxVersions > 1) {
            map.put("maxVersions", maxVersions);
        }

        if (!cacheBlocks) {
            map.put("cacheBlocks", cacheBlocks);
        }

        if (caching != -1) {
            map.put("caching", caching);
        }

        if (maxResultSize != DEFAULT_MAX_RESULT_SIZE) {
            map.put("maxResultSize", maxResultSize);
        }

        if (reversed) {
            map.put("reversed", reversed);
        }

        if (isRawScan) {
            map.put("isRawScan", isRawScan);
        }

        if (supportEmptyResult) {
            map.put("EmptyResult", isSupportEmptyResult());
        }

        if (isolationLevel != IsolationLevel.READ_COMMITTED) {
            map.put("isolationLevel", isolationLevel);
        }

        map.put("Attributes", this.attributesToString());

        if (!tr.containsAllTime()) {
            List<Long> timeRange = new ArrayList<Long>();
            timeRange.add(tr.getMin());
            timeRange.add(tr.getMax());
            map.put("timeRange", timeRange);
        }
        int colCount = 0;
        // iterate through all column families affected, listing at most maxCols columns
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            List<String> familyList = new ArrayList<String>();
            columns.put(Bytes.toStringBinary(entry.getKey()), familyList);
            if (entry.getValue() == null) {
                // A whole-family entry counts as one column and uses one slot of the listing
                // budget.
                colCount++;
                --maxCols;
                familyList.add("ALL");
            } else {
                colCount += entry.getValue().size();
                if (maxCols <= 0) {
                    continue;
                }
                for (byte[] column : entry.getValue()) {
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
     * HOT_ONLY and COLD_HOT_MERGE are kept mutually exclusive: setting one removes the other.
     * Passing null removes only this one.
     */
    public WScan setQueryHotOnly(Boolean hotOnly) {
        if (hotOnly == null) {
            removeAttribute("HOT_ONLY");
        } else {
            setAttribute("HOT_ONLY", Bytes.toBytes(hotOnly.booleanValue()));
            // remove merge operation
            removeAttribute("COLD_HOT_MERGE");
        }
        return this;
    }

    public boolean isQueryHotOnly() {
        byte[] value = getAttribute("HOT_ONLY");
        // An absent attribute reads as false.
        return value == null ? false : Bytes.toBoolean(value);
    }

    /**
     * Mirror of setQueryHotOnly: setting the merge flag removes HOT_ONLY, and null removes only
     * COLD_HOT_MERGE.
     */
    public WScan setHotColdAutoMerge(Boolean autoMerge) {
        if (autoMerge == null) {
            removeAttribute("COLD_HOT_MERGE");
        } else {
            setAttribute("COLD_HOT_MERGE", Bytes.toBytes(autoMerge.booleanValue()));
            // remove hot only operation
            removeAttribute("HOT_ONLY");
        }
        return this;
    }

    public boolean isHotColdAutoMerge() {
        byte[] value = getAttribute("COLD_HOT_MERGE");
        return value == null ? false : Bytes.toBoolean(value);
    }

    public void setSelectContext(LQueryResults.SelectContext context) {
        this.selectContext = context;
    }
    
    public LQueryResults.SelectContext getSelectContext() {
        return selectContext;
    }

    public WScan setAllowFiltering(boolean allowFiltering) {
        // Always stores an explicit value, so false is sent as an attribute, unlike the hint and
        // limit fields.
        setAttribute("ALLOW_FILTERING", Bytes.toBytes(allowFiltering));
        return this;
    }

    public boolean isAllowFiltering() {
        byte[] value = getAttribute("ALLOW_FILTERING");
        return value == null ? false : Bytes.toBoolean(value);
    }
    
    public WScan explain() {
        return explain(true);
    }
    
    public WScan explain(boolean isExplain) {
        // Stored as an explicit true/false attribute; isExplain treats an absent attribute as
        // false.
        setAttribute("EXPLAIN", Bytes.toBytes(isExplain));
        return this;
    }
    
    public boolean isExplain() {
        byte[] value = getAttribute("EXPLAIN");
        return value == null ? false : Bytes.toBoolean(value);
    }

    public WScan hint(Hint hint) {
        return hint(hint, null);
    }

    public WScan hint(Hint hint, String detail) {
        // A null hint clears any earlier hint, and detail is ignored.
        if (hint == null) {
            this.hint = null;
            return this;
        }
        // NO_INDEX takes no detail, while USE_INDEX needs a non-empty detail naming the index. Any
        // other hint accepts detail as given, including null.
        if (hint.equals(Hint.NO_INDEX) && detail != null) {
            throw new IllegalArgumentException("the detail must be null when hint is " + Hint.NO_INDEX.toString());
        }
        if (hint.equals(Hint.USE_INDEX) && StringUtils.isNullOrEmpty(detail)) {
            throw new IllegalArgumentException("the detail can not be null or empty when hint is " + Hint.USE_INDEX.toString());
        }
        this.hint = new HintInfo(hint, detail);
        return this;
    }
    
    public HintInfo getHint() {
        return this.hint;
    }

    public void setMustReturnKVForExistentRow(boolean value) {
        // There is no way to remove this attribute here; false is sent explicitly, and an absent
        // attribute reads as false.
        setAttribute("KV_EXISTENT_ROW", Bytes.toBytes(value));
    }
    
    public boolean mustReturnKVForExistentRow() {
        byte[] bytes = getAttribute("KV_EXISTENT_ROW");
        return bytes == null ? false : Bytes.toBoolean(bytes);
    }
    
}
