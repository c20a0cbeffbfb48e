/*
 * Models one wide-column row: a row key, a row timestamp and columns grouped by family in a map
 * sorted by the bytes of the family names. Columns enter through addColumn, which also tracks
 * whether every column shares the row timestamp. When they do, writeFamilyMap sends each column
 * with timestamp 0 and readFamilyMap puts the row timestamp back on each one. writeTo and readFrom
 * keep the order attributes, row key, flag, timestamp, families, so the flag and timestamp are
 * known before any column is read; validate and getEstimatedSize walk the same family map.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WRow extends VersionedObjectWithAttributes {

    protected byte[]                    rowKey;
    /**
     * Starts true and is only cleared, by addNewTimestamp; besides readFrom and the copy
     * constructor, nothing here sets it back.
     */
    private boolean                     allSameTS = true;
    protected long                      ts        = Long.MAX_VALUE;
    /**
     * The comparator compares byte[] keys by content, so two arrays holding the same bytes map to
     * one family.
     */
    protected Map<byte[], List<WColumn>> familyMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);

    public WRow() {
    }

    public WRow(byte[] rowKey) {
        this(rowKey, Long.MAX_VALUE);
    }

    /**
     * Each column is filed under its own family, and its timestamp is compared with
     * Long.MAX_VALUE, so any column with another timestamp clears the flag.
     */
    public WRow(byte[] rowKey, List<WColumn> wColumns) {
        this(rowKey, Long.MAX_VALUE);
        for (WColumn wColumn : wColumns) {
            addColumn(wColumn.getFamily(), wColumn);
        }
    }

    public WRow(byte[] rowKey, long ts) {
        this.rowKey = rowKey;
        this.ts = ts;
    }

    public WRow(WRow wRowToCopy) {
        this(wRowToCopy.rowKey, wRowToCopy.ts);
        // clone the allSameTS flag
        this.allSameTS = wRowToCopy.allSameTS;
        // Clone all the families with original timestamp
        this.familyMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
        for (Map.Entry<byte[], List<WColumn>> entry : wRowToCopy.getFamilyMap().entrySet()) {
            this.familyMap.put(entry.getKey(), entry.getValue());
        }
    }

    public byte[] getRowKey() {
        return rowKey;
    }

    public long getTimeStamp() {
        return ts;
    }

    public Map<byte[], List<WColumn>> getFamilyMap() {
        return familyMap;
    }

    /**
     * Clear the allSameTS flag if the given timestamp differs from the row timestamp.
     * @param ts
     */
    protected void addNewTimestamp(long ts) {
        // Example: row ts 100 and column ts 100 keep the flag, while a column with ts 99 clears it
        // for good.
        if (allSameTS & this.ts != ts)
            allSameTS = false;
    }

    /**
     * Add a column to the column list of the given family.
     */
    protected void addColumn(byte[] family, WColumn column) {
        // A family seen for the first time gets a new list; the column's timestamp is checked only
        // after it is added.
        List<WColumn> list = getColumnList(family);
        if (list == null) {
            list = new ArrayList<WColumn>();
            // add the family to familyMap
            familyMap.put(family, list);
        }
        list.add(column);
        addNewTimestamp(column.getTs());
    }

    /**
     * @return the column list of the given family, or null if absent
     */
    protected List<WColumn> getColumnList(byte[] family) {
        return familyMap.get(family);
    }

    /**
     * @return true if empty
     */
    public boolean isEmpty() {
        return familyMap.isEmpty();

    }

    /**
     * Verify that this mutation has reasonable data.
     * 
     * @param maxRowColumnSize
     *            the maximum that rowkey size + columnFamily + RowColumn size
     *            can be; <=0 means no maximum
     * @throws IllegalArgumentException
     */
    public void validate(long maxRowColumnSize) throws IllegalArgumentException {
        if (isEmpty()) {
            throw new IllegalArgumentException("No columns to insert");
        }

        if (getRowKey() == null) {
            throw new IllegalArgumentException("rowkey is null");
        }

        // Runs only when a positive limit is given, and checks each column as row key length plus
        // family length plus column length. Example: a 10-byte key, a 2-byte family and a 100-byte
        // column give 112, which fails against a limit of 100.
        if (maxRowColumnSize > 0) {
            int rowSize = getRowKey().length;
            for (Map.Entry<byte[], List<WColumn>> familySet : getFamilyMap().entrySet()) {
                if (familySet.getKey() == null) {
                    throw new IllegalArgumentException("family is null");
                }
                // validate columnfamily size
                int familySize = familySet.getKey().length;
                for (WColumn wColumn : familySet.getValue()) {
                    long totalSize = rowSize + familySize + wColumn.getLength();
                    if (totalSize > maxRowColumnSize) {
                        throw new IllegalArgumentException("RowColumn size too large, "
                                                           + "expected max size="
                                                           + maxRowColumnSize
                                                           + ", actual size=" + totalSize);
                    }
                }
            }
        }
    }

    protected void writeFamilyMap(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, familyMap.size());
        for (Map.Entry<byte[], List<WColumn>> entry : familyMap.entrySet()) {
            Bytes.writeByteArray(out, entry.getKey());
            List<WColumn> list = entry.getValue();
            out.writeInt(list.size());
            for (WColumn column : list) {
                // The timestamp is changed on the column objects this row holds, not on a copy;
                // readFamilyMap restores it from the row timestamp.
                if (allSameTS) {
                    // We're setting every KVs timestamp to 0 when they are all
                    // the same on write.
                    column.setTs(0L);
                }
                column.writeTo(out);
            }
        }
    }

    protected void readFamilyMap(DataInput in) throws IOException {
        int numFamilies = WritableUtils.readVInt(in);
        // Reading into a row that is already in use discards its old families.
        if (!this.familyMap.isEmpty()) {
            this.familyMap.clear();
        }

        for (int i = 0; i < numFamilies; i++) {
            byte[] family = Bytes.readByteArray(in);
            int numColumns = in.readInt();
            List<WColumn> list = new ArrayList<WColumn>(numColumns);
            for (int j = 0; j < numColumns; j++) {
                WColumn column = new WColumn();
                column.readFrom(in);
                // Each column is given the family key read just before its group.
                column.setFamily(family);
                // allSameTS and ts must already be read at this point, which is why readFrom reads
                // them before calling this.
                if (allSameTS) {
                    column.setTs(this.ts);
                }
                list.add(column);
            }
            this.familyMap.put(family, list);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.rowKey);

        // write TS flag
        out.writeBoolean(allSameTS);

        WritableUtils.writeVLong(out, this.ts);

        writeFamilyMap(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.rowKey = Bytes.readByteArray(in);

        allSameTS = in.readBoolean();

        this.ts = WritableUtils.readVLong(in);

        readFamilyMap(in);
    }

    @Override
    public String toString() {
        int maxcols = 10;
        int appendcols = 0;
        int totalkv = 0;

        StringBuilder buffer = new StringBuilder(256);

        buffer.append("[Row=");
        buffer.append(Bytes.toStringBinary(this.rowKey));
        buffer.append("]");

        for (Map.Entry<byte[], List<WColumn>> entry : familyMap.entrySet()) {
            // Every column is counted even after the display limit stops appending, because the
            // break leaves only the inner loop. Example: three families of five columns print 10
            // columns and get the prefix [kv count=15].
            totalkv += entry.getValue().size();
            for (WColumn column : entry.getValue()) {
                if (appendcols >= maxcols) {
                    break;
                }
                buffer.append("[");
                buffer.append(column);
                buffer.append("]");
                appendcols++;
            }
        }

        if (appendcols >= maxcols) {
            buffer.append("[...]");
            buffer.insert(0, "[kv count=" + totalkv + "]");
        }

        return buffer.toString();
    }

    public int getEstimatedSize() {
        int size = 0;

        // flatting
        size++;

        // partial size
        size += 16;

        // Attrs size
        size += getAttrEstimatedSize();

        // Adds each family name's length once plus the estimate of each of its columns, on top of
        // the fixed 1 + 16 and the attribute estimate; entries with a null family are skipped.
        if (this.familyMap != null) {
            for (Map.Entry<byte[], List<WColumn>> entry : familyMap.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                size += entry.getKey().length;
                for (WColumn column : entry.getValue()) {
                    size += column.getEstimatedSize();
                }
            }
        }
        return size;
    }
}
