/*
 * Part of the stand-in for the database server (see StandInServer).
 */
package com.alibaba.lindorm.standin;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutation;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutationResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRow;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.NoSuchColumnFamilyException;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.server.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.WeakHashMap;

/**
 * The wide-column calls: put, get, exists, delete (single and batch), scan with filters,
 * increment, append, check-and-put/delete/mutate, and the external index descriptors of tables.
 * Cells are kept in the table's {@link CellStore}; a get or a scan reads them with a
 * {@link WideColumnReader}.
 */
public class WideColumnPart {

    /** Rows of a scan page when the scan sets no caching. */
    static final int DEFAULT_CACHING = 100;

    private final StandInServer server;

    /** The external index of each table that has one; a dropped table's goes with it. */
    private final Map<DdlPart.TableEntry, ExternalIndex> externalIndexes =
        Collections.synchronizedMap(new WeakHashMap<DdlPart.TableEntry, ExternalIndex>());

    WideColumnPart(StandInServer server) {
        this.server = server;
    }

    /* ============ reads ============ */

    public WMutationResult exists(WGet get, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = readable(operation);
        List<KeyValue> kvs = readRow(entry, get);
        // a non-null slot says the row exists
        return withMeta(operation, entry,
            new WMutationResult(kvs == null ? null : (Object) WideColumnReader.toResult(get.getRowKey(), null)));
    }

    public WMutationResult get(WGet get, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = readable(operation);
        return withMeta(operation, entry,
            new WMutationResult((Object) WideColumnReader.toResult(get.getRowKey(), readRow(entry, get))));
    }

    public WMutationResult batchGet(List<WGet> gets, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = readable(operation);
        Object[] results = new Object[gets.size()];
        for (int i = 0; i < results.length; i++) {
            WGet get = gets.get(i);
            try {
                results[i] = WideColumnReader.toResult(get.getRowKey(), readRow(entry, get));
            } catch (IOException e) {
                results[i] = failure(operation, e);
            }
        }
        return withMeta(operation, entry, new WMutationResult(results));
    }

    private List<KeyValue> readRow(DdlPart.TableEntry entry, WGet get) throws IOException {
        checkRow(get.getRowKey());
        WideColumnReader reader = new WideColumnReader(entry.meta, get.getFamilyMap(), get.getTimeRange(),
            get.getMaxVersions(), FilterFactory.of(get.getFilter(), false));
        synchronized (entry.cells) {
            CellStore.StoredRow stored = entry.cells.rows().get(get.getRowKey());
            return stored == null ? null : reader.read(get.getRowKey(), stored);
        }
    }

    /**
     * One page of a scan: up to caching rows (and the limit), after skipping offset rows. The
     * next start key is the first row not yet read, or null when the scan has ended: no more rows
     * in range, the limit reached, or the filter done.
     */
    public WPartialResult scan(WScan scan, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = readable(operation);
        boolean reversed = scan.getReversed();
        WideColumnReader reader = new WideColumnReader(entry.meta, scan.getFamilyMap(), scan.getTimeRange(),
            scan.getMaxVersions(), FilterFactory.of(scan.getFilter(), reversed));
        int pageRows = scan.getCaching() > 0 ? scan.getCaching() : DEFAULT_CACHING;
        if (scan.getLimit() > 0) {
            pageRows = Math.min(pageRows, scan.getLimit());
        }
        List<WResult> results = new ArrayList<WResult>();
        int skipped = 0;
        long size = 0;
        byte[] nextStartKey = null;
        synchronized (entry.cells) {
            Iterator<Map.Entry<byte[], CellStore.StoredRow>> rows = range(entry.cells.rows(), scan).entrySet().iterator();
            while (rows.hasNext() && !reader.isDone()) {
                Map.Entry<byte[], CellStore.StoredRow> row = rows.next();
                List<KeyValue> kvs = reader.read(row.getKey(), row.getValue());
                if (kvs == null) {
                    continue;
                }
                if (skipped < scan.getOffset()) {
                    skipped++;
                    continue;
                }
                WResult result = WideColumnReader.toResult(row.getKey(), kvs);
                results.add(result);
                size += result.getEstimatedSize();
                if (results.size() >= pageRows || size >= scan.getMaxResultSize()) {
                    boolean limitReached = scan.getLimit() > 0 && results.size() >= scan.getLimit();
                    if (rows.hasNext() && !reader.isDone() && !limitReached) {
                        nextStartKey = rows.next().getKey();
                    }
                    break;
                }
            }
        }
        WPartialResult partial = new WPartialResult(results, nextStartKey);
        partial.setSkipped(skipped);
        return withMeta(operation, entry, partial);
    }

    /**
     * The rows from the start row (inclusive) to the stop row (exclusive); a reversed scan goes
     * down from its start row. An empty row is no bound.
     */
    private static NavigableMap<byte[], CellStore.StoredRow> range(NavigableMap<byte[], CellStore.StoredRow> rows,
                                                                   WScan scan) {
        byte[] start = scan.getStartRowKey();
        byte[] stop = scan.getStopRowKey();
        boolean hasStart = start != null && start.length > 0;
        boolean hasStop = stop != null && stop.length > 0;
        NavigableMap<byte[], CellStore.StoredRow> view = scan.getReversed() ? rows.descendingMap() : rows;
        if (hasStart) {
            view = view.tailMap(start, true);
        }
        if (hasStop) {
            view = view.headMap(stop, false);
        }
        return view;
    }

    /* ============ writes ============ */

    public WMutationResult put(WPut put, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = writable(operation);
        synchronized (entry.cells) {
            applyPut(entry, put, System.currentTimeMillis());
        }
        return withMeta(operation, entry, new WMutationResult((Object) done(put.getRowKey())));
    }

    public WMutationResult batchPut(List<WPut> puts, WOperation operation) throws IOException {
        return writeBatch(puts, operation, (entry, put, now) -> {
            applyPut(entry, put, now);
            return done(put.getRowKey());
        });
    }

    public WMutationResult delete(WDelete delete, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = writable(operation);
        synchronized (entry.cells) {
            applyDelete(entry, delete, System.currentTimeMillis());
        }
        return withMeta(operation, entry, new WMutationResult((Object) done(delete.getRowKey())));
    }

    public WMutationResult batchDelete(List<WDelete> deletes, WOperation operation) throws IOException {
        return writeBatch(deletes, operation, (entry, delete, now) -> {
            applyDelete(entry, delete, now);
            return done(delete.getRowKey());
        });
    }

    /** One write of a batch, on the locked table: it gives the write's result slot. */
    private interface BatchWrite<T> {
        Object apply(DdlPart.TableEntry entry, T item, long now) throws IOException;
    }

    /**
     * Applies the writes in order under the table's lock, at one time; a write that fails gets
     * its failure in its slot, or fails the call (see {@link #failure}).
     */
    private <T> WMutationResult writeBatch(List<T> items, WOperation operation, BatchWrite<T> write)
        throws IOException {
        DdlPart.TableEntry entry = writable(operation);
        Object[] results = new Object[items.size()];
        synchronized (entry.cells) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < results.length; i++) {
                try {
                    results[i] = write.apply(entry, items.get(i), now);
                } catch (IOException e) {
                    results[i] = failure(operation, e);
                }
            }
        }
        return withMeta(operation, entry, new WMutationResult(results));
    }

    /**
     * Stores the put's cells; a cell without a timestamp gets now. All cells are checked before
     * any is stored.
     */
    private void applyPut(DdlPart.TableEntry entry, WPut put, long now) throws IOException {
        checkRow(put.getRowKey());
        if (put.isEmpty()) {
            throw new DoNotRetryIOException("No columns to put in row " + Bytes.toStringBinary(put.getRowKey()));
        }
        for (byte[] family : put.getFamilyMap().keySet()) {
            checkFamily(entry, family);
        }
        for (List<WColumn> columns : put.getFamilyMap().values()) {
            for (WColumn column : columns) {
                entry.cells.put(put.getRowKey(), column.getFamily(), column.getQualifier(),
                    column.getTs() == Long.MAX_VALUE ? now : column.getTs(), column.getValue());
            }
        }
    }

    /**
     * Deletes as WDelete says: the whole row without columns, else each delete marker's cells. A
     * delete without a timestamp deletes up to now; a single-version delete without one deletes
     * the latest version.
     */
    private void applyDelete(DdlPart.TableEntry entry, WDelete delete, long now) throws IOException {
        byte[] row = delete.getRowKey();
        checkRow(row);
        CellStore cells = entry.cells;
        if (delete.isEmpty()) {
            cells.delete(row, null, null, orNow(delete.getTimeStamp(), now), false);
            return;
        }
        for (byte[] family : delete.getFamilyMap().keySet()) {
            checkFamily(entry, family);
        }
        for (List<WColumn> columns : delete.getFamilyMap().values()) {
            for (WColumn column : columns) {
                byte[] family = column.getFamily();
                switch (column.getType()) {
                    case DeleteFamily:
                        cells.delete(row, family, null, orNow(column.getTs(), now), false);
                        break;
                    case DeleteFamilyVersion:
                        cells.delete(row, family, null, column.getTs(), true);
                        break;
                    case DeleteColumn:
                        cells.delete(row, family, column.getQualifier(), orNow(column.getTs(), now), false);
                        break;
                    case Delete: {
                        long ts = column.getTs();
                        if (ts == Long.MAX_VALUE) {
                            NavigableMap<Long, byte[]> versions = versions(cells, row, family, column.getQualifier());
                            if (versions == null || versions.isEmpty()) {
                                break;
                            }
                            ts = versions.firstKey();
                        }
                        cells.delete(row, family, column.getQualifier(), ts, true);
                        break;
                    }
                    default:
                        throw new DoNotRetryIOException("A delete can't hold a " + column.getType() + " cell");
                }
            }
        }
    }

    /**
     * Adds each column's 8-byte amount to the stored 8-byte value (0 when there is none).
     */
    public WMutationResult increment(WIncrement increment, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = writable(operation);
        WResult result;
        synchronized (entry.cells) {
            result = applyIncrement(entry, increment, System.currentTimeMillis());
        }
        return withMeta(operation, entry, new WMutationResult((Object) result));
    }

    public WMutationResult batchIncrement(List<WIncrement> increments, WOperation operation) throws IOException {
        return writeBatch(increments, operation, this::applyIncrement);
    }

    private WResult applyIncrement(DdlPart.TableEntry entry, WIncrement increment, long now) throws IOException {
        List<WColumn> written = readModifyWrite(entry, increment, now, new Combiner() {
            @Override
            public byte[] combine(byte[] stored, WColumn column) throws IOException {
                if (column.getValue().length != Bytes.SIZEOF_LONG) {
                    throw new DoNotRetryIOException("The amount to add to " + Bytes.toStringBinary(column.getQualifier())
                                                    + " is not an 8-byte long");
                }
                if (stored != null && stored.length != Bytes.SIZEOF_LONG) {
                    throw new DoNotRetryIOException("Field " + Bytes.toStringBinary(column.getQualifier())
                                                    + " isn't an 8-byte long, it can't be incremented");
                }
                long base = stored == null ? 0L : Bytes.toLong(stored);
                return Bytes.toBytes(base + Bytes.toLong(column.getValue()));
            }
        });
        return increment.isReturnResults() ? new WResult(new WRow(increment.getRowKey(), written))
            : done(increment.getRowKey());
    }

    /**
     * Appends each column's bytes to the stored value (to nothing when there is none).
     */
    public WMutationResult append(WAppend append, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = writable(operation);
        WResult result;
        synchronized (entry.cells) {
            result = applyAppend(entry, append, System.currentTimeMillis());
        }
        return withMeta(operation, entry, new WMutationResult((Object) result));
    }

    public WMutationResult batchAppend(List<WAppend> appends, WOperation operation) throws IOException {
        return writeBatch(appends, operation, this::applyAppend);
    }

    private WResult applyAppend(DdlPart.TableEntry entry, WAppend append, long now) throws IOException {
        List<WColumn> written = readModifyWrite(entry, append, now, new Combiner() {
            @Override
            public byte[] combine(byte[] stored, WColumn column) {
                return stored == null ? column.getValue() : Bytes.add(stored, column.getValue());
            }
        });
        return append.isReturnResults() ? new WResult(new WRow(append.getRowKey(), written)) : done(append.getRowKey());
    }

    private interface Combiner {
        byte[] combine(byte[] stored, WColumn column) throws IOException;
    }

    /**
     * Writes, for each column of the mutation, what the combiner makes of the stored latest value
     * and the column, as a new version no older than the stored one; all columns are worked out
     * before any is written.
     *
     * @return the written cells
     */
    private List<WColumn> readModifyWrite(DdlPart.TableEntry entry, WMutation mutation, long now, Combiner combiner)
        throws IOException {
        byte[] row = mutation.getRowKey();
        checkRow(row);
        if (mutation.isEmpty()) {
            throw new DoNotRetryIOException("No columns in row " + Bytes.toStringBinary(row));
        }
        Map<String, WColumn> written = new LinkedHashMap<String, WColumn>();
        for (Map.Entry<byte[], List<WColumn>> family : mutation.getFamilyMap().entrySet()) {
            checkFamily(entry, family.getKey());
            for (WColumn column : family.getValue()) {
                String key = Bytes.toStringBinary(family.getKey()) + ":" + Bytes.toStringBinary(column.getQualifier());
                WColumn before = written.get(key);
                byte[] stored;
                long storedTs;
                if (before != null) {
                    stored = before.getValue();
                    storedTs = before.getTs();
                } else {
                    NavigableMap<Long, byte[]> versions = versions(entry.cells, row, family.getKey(), column.getQualifier());
                    stored = versions == null || versions.isEmpty() ? null : versions.firstEntry().getValue();
                    storedTs = versions == null || versions.isEmpty() ? Long.MIN_VALUE : versions.firstKey();
                }
                long ts = Math.max(now, storedTs == Long.MIN_VALUE ? now : storedTs + 1);
                written.put(key, new WColumn(family.getKey(), column.getQualifier(), ts, combiner.combine(stored, column)));
            }
        }
        for (WColumn column : written.values()) {
            entry.cells.put(row, column.getFamily(), column.getQualifier(), column.getTs(), column.getValue());
        }
        return new ArrayList<WColumn>(written.values());
    }

    /* ============ check and mutate ============ */

    public WMutationResult checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, WPut put,
                                       WOperation operation) throws IOException {
        return checkAndPut(row, family, qualifier, WCompareFilter.CompareOp.EQUAL, value, put, operation);
    }

    public WMutationResult checkAndPut(byte[] row, byte[] family, byte[] qualifier,
                                       WCompareFilter.CompareOp compareOp, byte[] value, WPut put,
                                       WOperation operation) throws IOException {
        WRowMutations mutations = new WRowMutations(row);
        sameRow(row, put);
        mutations.add(put);
        return checkAndMutate(row, family, qualifier, compareOp, value, mutations, operation);
    }

    public WMutationResult checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value,
                                          WDelete delete, WOperation operation) throws IOException {
        return checkAndDelete(row, family, qualifier, WCompareFilter.CompareOp.EQUAL, value, delete, operation);
    }

    public WMutationResult checkAndDelete(byte[] row, byte[] family, byte[] qualifier,
                                          WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete,
                                          WOperation operation) throws IOException {
        WRowMutations mutations = new WRowMutations(row);
        sameRow(row, delete);
        mutations.add(delete);
        return checkAndMutate(row, family, qualifier, compareOp, value, mutations, operation);
    }

    /**
     * Applies the mutations, all or none, only if "stored value OP value" holds for the latest
     * cell of family:qualifier. A missing cell holds for an empty (or null) value under the
     * operators that allow equality, and for nothing else.
     *
     * @return a result with a non-null slot if the mutations were applied, a null slot if not
     */
    public WMutationResult checkAndMutate(byte[] row, byte[] family, byte[] qualifier,
                                          WCompareFilter.CompareOp compareOp, byte[] value,
                                          WRowMutations rowMutations, WOperation operation) throws IOException {
        DdlPart.TableEntry entry = writable(operation);
        checkRow(row);
        if (compareOp == null || compareOp == WCompareFilter.CompareOp.NO_OP) {
            throw new DoNotRetryIOException("A check needs a comparison, not " + compareOp);
        }
        checkFamily(entry, family);
        for (WMutation mutation : rowMutations.getMutations()) {
            sameRow(row, mutation);
            if (!(mutation instanceof WPut) && !(mutation instanceof WDelete)) {
                throw new DoNotRetryIOException("Only puts and deletes can be checked, not " + mutation);
            }
            for (byte[] f : mutation.getFamilyMap().keySet()) {
                checkFamily(entry, f);
            }
        }
        boolean applied;
        synchronized (entry.cells) {
            NavigableMap<Long, byte[]> versions = versions(entry.cells, row, family, qualifier);
            byte[] stored = versions == null || versions.isEmpty() ? null : versions.firstEntry().getValue();
            byte[] expected = value == null ? Bytes.EMPTY_BYTE_ARRAY : value;
            if (stored == null) {
                applied = expected.length == 0 && FilterFactory.holds(compareOp, 0);
            } else {
                applied = FilterFactory.holds(compareOp, Integer.signum(Bytes.compareTo(stored, expected)));
            }
            if (applied) {
                long now = System.currentTimeMillis();
                for (WMutation mutation : rowMutations.getMutations()) {
                    if (mutation instanceof WPut) {
                        applyPut(entry, (WPut) mutation, now);
                    } else {
                        applyDelete(entry, (WDelete) mutation, now);
                    }
                }
            }
        }
        return withMeta(operation, entry, new WMutationResult(applied ? (Object) done(row) : null));
    }

    private static void sameRow(byte[] row, WMutation mutation) throws DoNotRetryIOException {
        if (Bytes.compareTo(row, mutation.getRowKey()) != 0) {
            throw new DoNotRetryIOException("The mutation's row " + Bytes.toStringBinary(mutation.getRowKey())
                                            + " doesn't match the checked row " + Bytes.toStringBinary(row));
        }
    }

    /* ============ external indexes ============ */

    /** The external index of a table: where it goes, what it indexes and its state. */
    private static final class ExternalIndex {
        ExternalIndexConfig                           config;
        final LinkedHashMap<String, ExternalIndexField> fields = new LinkedHashMap<String, ExternalIndexField>();
        IndexState                                    state;
        IndexState                                    stateBeforeBuild;
    }

    /**
     * Adds the fields (a column is indexed once: a field of the same family and qualifier is
     * replaced) to the table's external index, made with the config if the table has none; the
     * config's set parts replace the kept ones. Null fields change the config alone.
     */
    public void addExternalIndex(String namespace, String tableName, ExternalIndexConfig config,
                                 List<ExternalIndexField> externalIndexFields) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(namespace, tableName);
        synchronized (externalIndexes) {
            ExternalIndex index = externalIndexes.get(entry);
            if (externalIndexFields == null) {
                if (index == null) {
                    throw new DoNotRetryIOException("Table " + tableName + " has no external index to alter");
                }
                merge(index, config);
                return;
            }
            if (externalIndexFields.isEmpty()) {
                throw new DoNotRetryIOException("No field to index in table " + tableName);
            }
            for (ExternalIndexField field : externalIndexFields) {
                checkFamily(entry, Bytes.toBytes(field.getFamily()));
                if (field.getQualifier() == null || field.getTargetFeildName() == null || field.getType() == null) {
                    throw new DoNotRetryIOException("An indexed field needs a qualifier, a target field and a type");
                }
            }
            if (index == null) {
                if (config == null || config.getTargetIndexName() == null || config.getIndexType() == null) {
                    throw new DoNotRetryIOException("Table " + tableName
                                                    + " has no external index: give the target index's name and type");
                }
                index = new ExternalIndex();
                index.config = config;
                index.state = config.getIndexState() == null ? IndexState.ACTIVE : config.getIndexState();
                externalIndexes.put(entry, index);
            } else {
                merge(index, config);
            }
            for (ExternalIndexField field : externalIndexFields) {
                index.fields.put(field.getFamily() + ":" + field.getQualifier(), field);
            }
        }
    }

    private static void merge(ExternalIndex index, ExternalIndexConfig config) {
        if (config == null) {
            return;
        }
        ExternalIndexConfig kept = index.config;
        ExternalIndexConfig merged = new ExternalIndexConfig(
            config.getTargetIndexName() != null ? config.getTargetIndexName() : kept.getTargetIndexName(),
            config.getIndexType() != null ? config.getIndexType() : kept.getIndexType(),
            config.getRowFormatterType() != null ? config.getRowFormatterType() : kept.getRowFormatterType());
        merged.setTableType(config.getTableType() != null ? config.getTableType() : kept.getTableType());
        merged.setExpandIndexName(config.shouldExpandIndexName());
        index.config = merged;
        if (config.getIndexState() != null) {
            index.state = config.getIndexState();
        }
    }

    /**
     * Points the table's external index at the named target index.
     */
    public void alterExternalIndex(String namespace, String tableName, String indexName) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(namespace, tableName);
        if (indexName == null || indexName.isEmpty()) {
            throw new DoNotRetryIOException("No index name to alter table " + tableName + "'s external index to");
        }
        synchronized (externalIndexes) {
            ExternalIndex index = index(entry, tableName);
            merge(index, new ExternalIndexConfig(indexName, null, null));
        }
    }

    /**
     * Each name removes the indexed field of that target field name or family:qualifier; the
     * target index's own name removes the whole external index, as does removing its last field.
     */
    public void removeExternalIndex(String namespace, String tableName, List<String> indexNames) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(namespace, tableName);
        synchronized (externalIndexes) {
            ExternalIndex index = index(entry, tableName);
            for (String name : indexNames) {
                if (name.equals(index.config.getTargetIndexName())) {
                    index.fields.clear();
                    continue;
                }
                boolean removed = index.fields.remove(name) != null;
                for (Iterator<ExternalIndexField> it = index.fields.values().iterator(); it.hasNext();) {
                    if (name.equals(it.next().getTargetFeildName())) {
                        it.remove();
                        removed = true;
                    }
                }
                if (!removed) {
                    throw new DoNotRetryIOException("Table " + tableName + "'s external index has no field " + name);
                }
            }
            if (index.fields.isEmpty()) {
                externalIndexes.remove(entry);
            }
        }
    }

    /**
     * Starts filling the external index from the table's data: the index is BUILDING until the
     * build is cancelled (the stand-in has no search engine to finish it in).
     */
    public void buildExternalIndex(String namespace, String tableName) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(namespace, tableName);
        synchronized (externalIndexes) {
            ExternalIndex index = index(entry, tableName);
            if (index.state == IndexState.BUILDING) {
                throw new DoNotRetryIOException("Table " + tableName + "'s external index is already building");
            }
            index.stateBeforeBuild = index.state;
            index.state = IndexState.BUILDING;
        }
    }

    /**
     * Stops a running build: the index goes back to the state it had before.
     */
    public void cancelBuildExternalIndex(String namespace, String tableName) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(namespace, tableName);
        synchronized (externalIndexes) {
            ExternalIndex index = index(entry, tableName);
            if (index.state != IndexState.BUILDING) {
                throw new DoNotRetryIOException("Table " + tableName + "'s external index has no build to cancel");
            }
            index.state = index.stateBeforeBuild;
        }
    }

    /**
     * @return the table's external index as JSON (target index, type, row formatter, table type,
     *         state and fields), or "{}" when the table has none
     */
    public String describeExternalIndex(String namespace, String tableName) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(namespace, tableName);
        synchronized (externalIndexes) {
            ExternalIndex index = externalIndexes.get(entry);
            if (index == null) {
                return "{}";
            }
            ExternalIndexConfig config = index.config;
            StringBuilder json = new StringBuilder("{");
            json.append("\"table\":").append(quote(namespace + ":" + tableName));
            json.append(",\"targetIndexName\":").append(quote(config.getTargetIndexName()));
            json.append(",\"indexType\":").append(quote(name(config.getIndexType())));
            json.append(",\"rowFormatterType\":").append(quote(name(config.getRowFormatterType())));
            json.append(",\"tableType\":").append(quote(name(config.getTableType())));
            json.append(",\"indexState\":").append(quote(name(index.state)));
            json.append(",\"fields\":[");
            boolean first = true;
            for (ExternalIndexField field : index.fields.values()) {
                json.append(first ? "" : ",").append("{\"family\":").append(quote(field.getFamily()));
                json.append(",\"qualifier\":").append(quote(field.getQualifier()));
                json.append(",\"targetFieldName\":").append(quote(field.getTargetFeildName()));
                json.append(",\"type\":").append(quote(name(field.getType()))).append("}");
                first = false;
            }
            return json.append("]}").toString();
        }
    }

    private ExternalIndex index(DdlPart.TableEntry entry, String tableName) throws DoNotRetryIOException {
        ExternalIndex index = externalIndexes.get(entry);
        if (index == null) {
            throw new DoNotRetryIOException("Table " + tableName + " has no external index");
        }
        return index;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    /* ============ checks and helpers ============ */

    private DdlPart.TableEntry table(WOperation operation) throws IOException {
        DdlPart.TableEntry entry = server.getParts().ddl.table(operation.getNamespace(), operation.getTableName());
        if (entry.state != TableState.ONLINE) {
            throw new DoNotRetryIOException("Table " + operation.getNamespace() + ":" + operation.getTableName()
                                            + " is " + entry.state);
        }
        return entry;
    }

    private DdlPart.TableEntry readable(WOperation operation) throws IOException {
        DdlPart.TableEntry entry = table(operation);
        if (entry.readForbidden) {
            throw new DoNotRetryIOException("Reading table " + operation.getTableName() + " is forbidden");
        }
        return entry;
    }

    private DdlPart.TableEntry writable(WOperation operation) throws IOException {
        DdlPart.TableEntry entry = table(operation);
        if (entry.writeForbidden) {
            throw new DoNotRetryIOException("Writing table " + operation.getTableName() + " is forbidden");
        }
        return entry;
    }

    private static void checkRow(byte[] row) throws DoNotRetryIOException {
        if (row == null || row.length == 0) {
            throw new DoNotRetryIOException("A row key can't be empty");
        }
    }

    private static void checkFamily(DdlPart.TableEntry entry, byte[] family) throws NoSuchColumnFamilyException {
        if (family == null || entry.meta.getFamilyDescriptorByName(family) == null) {
            throw new NoSuchColumnFamilyException("Column family " + Bytes.toStringBinary(family)
                                                  + " does not exist in table " + entry.meta.getTableName());
        }
    }

    private static NavigableMap<Long, byte[]> versions(CellStore cells, byte[] row, byte[] family, byte[] qualifier) {
        CellStore.StoredRow stored = cells.rows().get(row);
        return stored == null ? null : stored.versions(family, qualifier);
    }

    private static long orNow(long ts, long now) {
        return ts == Long.MAX_VALUE ? now : ts;
    }

    /** The slot of a mutation that was applied: the row, without cells. */
    private static WResult done(byte[] row) {
        return WideColumnReader.toResult(row, null);
    }

    /**
     * A failed item of a batch: the exception, when the operation asks for errors in the
     * results, else it fails the whole call.
     */
    private static Object failure(WOperation operation, IOException e) throws IOException {
        if (operation.getReturnExceptionInResults()) {
            return e;
        }
        throw e;
    }

    /**
     * Sends the table's meta back with the result when the client asks for it or holds an older
     * version of it.
     */
    private static <T extends com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes> T withMeta(
        WOperation operation, DdlPart.TableEntry entry, T result) throws IOException {
        TableMeta meta = entry.meta;
        if (operation.getAttribute(SchemaUtils.TABLE_META_ATTR_KEY) != null
            || operation.getClientMetaVersion() != meta.getMetaVersion()) {
            result.setAttribute(SchemaUtils.TABLE_META_ATTR_KEY, WritableUtils.getBytes(meta));
        }
        return result;
    }
}
