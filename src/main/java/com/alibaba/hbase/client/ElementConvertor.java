/*
 * Turns HBase client requests into the wide-column client's W types, and turns that client's
 * results, descriptors and exceptions back into the HBase types an application handles. Every
 * method is static. The shared state is the list of extended filter convertors, filled at most
 * once per class name by registerExtendedElementConvertors, and two maps built in static
 * initializers. Gets and scans send their filter through toLindormFilter, which recurses into
 * filter lists and wrapping filters and tries the extended convertors last. Table descriptors make
 * a round trip with the wide-column extras packed into reserved descriptor values, so
 * toLindormTableDescripter can rebuild what toHbaseTableDescriptor wrote.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WByteArrayComparable;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnCountGetFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPaginationFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WDependentColumnFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFamilyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyValueMatchingQualifiersFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFuzzyRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WInclusiveStopFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultiRowRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultipleColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WQualifierFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRandomRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueExcludeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueNumFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSkipFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WTimestampsFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WWhileMatchFilter;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.RegionTooBusyException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.OperationWithAttributes;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.coprocessor.BigDecimalColumnInterpreter;
import org.apache.hadoop.hbase.client.coprocessor.DoubleColumnInterpreter;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.client.index.AliHBaseColumn;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.exceptions.TimeoutIOException;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.ColumnCountGetFilter;
import org.apache.hadoop.hbase.filter.ColumnPaginationFilter;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.ColumnValueFilter;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.DependentColumnFilter;
import org.apache.hadoop.hbase.filter.FamilyFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.FirstKeyValueMatchingQualifiersFilter;
import org.apache.hadoop.hbase.filter.FuzzyRowFilter;
import org.apache.hadoop.hbase.filter.InclusiveStopFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.LongComparator;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.filter.MultipleColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.QualifierFilter;
import org.apache.hadoop.hbase.filter.RandomRowFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueExcludeFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SkipFilter;
import org.apache.hadoop.hbase.filter.TimestampsFilter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.filter.WhileMatchFilter;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.quotas.QuotaExceededException;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.shaded.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.UnsafeAvailChecker;

/**
 * Conversions between the HBase client's types (operations, results, filters, descriptors,
 * exceptions) and the Lindorm wide-column client's types.
 * <p>
 * What has no Lindorm counterpart is refused with a {@link DoNotRetryIOException} rather than
 * dropped, so an application never gets a silently different answer. Filters this class does not
 * know are offered to the configured {@link ExtendedElementConvertor}s.
 */
public class ElementConvertor {

    /** Phoenix system tables "SYSTEM.X" live in namespace SYSTEM as table X. */
    private static final String PHOENIX_SYSTEM_PREFIX    = "SYSTEM.";
    /**
     * The namespace that handlePhoenixSystemTable moves a qualifier starting with the prefix above
     * into.
     */
    private static final String PHOENIX_SYSTEM_NAMESPACE = "SYSTEM";

    /** The row key column of a wide-column table, as index columns name it. */
    private static final String ROW_COLUMN = "ROW";

    /** HBase family keys whose Lindorm family attribute has another name. */
    private static final String HBASE_KEEP_DELETED_CELLS   = "KEEP_DELETED_CELLS";
    /**
     * The database's name for the HBase key above; the value changes form too, HBase using
     * TRUE/FALSE and the database a Java boolean string.
     */
    private static final String LINDORM_KEEP_DELETED_DATA  = "KEEP_DELETED_DATA";
    /**
     * Mapped to and from the HBase key AliHBaseConstants.STORAGE_POLICY; the value is passed
     * unchanged.
     */
    private static final String LINDORM_STORAGE_TYPE       = "STORAGETYPE";
    /** HBase's name of the encoding Lindorm calls INDEX. */
    private static final String HBASE_INDEX_ENCODING       = "ROW_INDEX_V1";

    /** The defaults the database gives a family attribute that is not set. */
    private static final Map<String, byte[]> LINDORM_FAMILY_DEFAULTS;

    static {
        // Built once from an empty FamilyAttributes with every unset attribute put to its default,
        // so the map holds exactly the defaults.
        FamilyAttributes defaults = new FamilyAttributes();
        defaults.setToDefaultIfUnset();
        // Read-only because every conversion reads it; toHbaseColumnFamilyDescriptor copies it
        // into a new HashMap before laying a family's own values over it.
        LINDORM_FAMILY_DEFAULTS = Collections.unmodifiableMap(defaults.getAttributesMap());
    }

    /**
     * The HBase exception for each Lindorm exception, most specific first: a failure is given the
     * first whose Lindorm exception is among its causes.
     */
    private static final Map<Class<? extends IOException>, Function<String, IOException>> HBASE_EXCEPTIONS =
            new LinkedHashMap<>();

    static {
        // Order counts: toHBaseIOException tries the entries in turn and stops at the first match,
        // so a failure whose causes hold both a table-not-found and a do-not-retry exception
        // becomes a TableNotFoundException.
        HBASE_EXCEPTIONS.put(com.alibaba.lindorm.client.exception.TableNotFoundException.class,
                TableNotFoundException::new);
        HBASE_EXCEPTIONS.put(com.alibaba.lindorm.client.exception.NoSuchColumnFamilyException.class,
                NoSuchColumnFamilyException::new);
        HBASE_EXCEPTIONS.put(com.alibaba.lindorm.client.exception.RegionTooBusyException.class,
                RegionTooBusyException::new);
        HBASE_EXCEPTIONS.put(com.alibaba.lindorm.client.exception.QuotaExceededException.class,
                QuotaExceededException::new);
        HBASE_EXCEPTIONS.put(com.alibaba.lindorm.client.exception.OperationTimeoutException.class,
                TimeoutIOException::new);
        // Last, so it only catches a do-not-retry failure that matched none of the entries above.
        HBASE_EXCEPTIONS.put(com.alibaba.lindorm.client.exception.DoNotRetryIOException.class,
                DoNotRetryIOException::new);
    }

    /** An exception of the client named in a message, with its own message (to the line's end). */
    private static final Pattern NAMED_CAUSE =
            Pattern.compile("(com\\.alibaba\\.lindorm\\.client\\.exception\\.\\w+): ([^\\n]*)");

    /**
     * Copy-on-write, so conversions can iterate it without a lock while another connection
     * registers convertors; adds are serialized by the synchronized register method.
     */
    private static final List<ExtendedElementConvertor> EXTENDED_CONVERTORS =
            new CopyOnWriteArrayList<>();

    /* ============ extended convertors ============ */

    /**
     * Sets up the convertors named by {@link ExtendedElementConvertor#EXTENDED_ELEMENT_CONVERTOR_CLASS};
     * a class already set up by an earlier connection is not added twice.
     */
    static synchronized void registerExtendedElementConvertors(Configuration conf) throws IOException {
        // getTrimmedStrings splits the comma-separated value and trims each name; an unset key
        // gives an empty array, so nothing is registered.
        for (String className : conf.getTrimmedStrings(
                ExtendedElementConvertor.EXTENDED_ELEMENT_CONVERTOR_CLASS)) {
            boolean known = false;
            for (ExtendedElementConvertor convertor : EXTENDED_CONVERTORS) {
                // Compared by exact class name against the live list, so a class named twice in
                // one value, or by two connections, is created only once.
                known |= convertor.getClass().getName().equals(className);
            }
            if (known) {
                continue;
            }
            try {
                // The class needs a public no-argument constructor; a class that is not an
                // ExtendedElementConvertor fails the cast and is reported in the same way as a
                // missing class.
                EXTENDED_CONVERTORS.add((ExtendedElementConvertor) Class.forName(className)
                        .getConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                // Convertors added earlier in this loop stay registered when a later name fails.
                throw new IOException("Failed to create element convertor " + className, e);
            }
        }
    }

    /* ============ exceptions ============ */

    /**
     * Turns an exception of the Lindorm client into the HBase exception an HBase application
     * expects (TableNotFoundException, NoSuchColumnFamilyException, DoNotRetryIOException...),
     * looking through its causes, and through its message, which is where a failed data operation
     * names its cause; any other exception is returned as it is.
     */
    public static IOException toHBaseIOException(IOException e) {
        // The outer loop runs over exception kinds and findCause walks the whole chain, so the
        // first kind found anywhere in the chain wins, even over a later kind that sits nearer the
        // top.
        for (Class<? extends IOException> lindormClass : HBASE_EXCEPTIONS.keySet()) {
            String message = findCause(e, lindormClass);
            if (message != null) {
                // The new exception gets only the matched cause's message; the original is
                // attached as its cause, so the full chain stays visible.
                IOException converted = HBASE_EXCEPTIONS.get(lindormClass).apply(message);
                // initCause is allowed here because each constructor in the map takes only a
                // message and leaves the cause unset.
                converted.initCause(e);
                return converted;
            }
        }
        // With no match, the same instance comes back, unwrapped.
        return e;
    }

    /**
     * @return the message of the first cause of the given class, from the chain or from a message
     *         that names it ("... caused by the.Class: message"), or null if there is none
     */
    private static String findCause(Throwable e, Class<? extends IOException> lindormClass) {
        // Follows getCause from e until null; each link is checked first by its type, then by the
        // text of its message.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (lindormClass.isInstance(t)) {
                // String.valueOf turns a null message into the text "null", so a match never
                // yields null and the caller can tell it apart from no match.
                return String.valueOf(t.getMessage());
            }
            // A null message is matched as empty, which names no class.
            Matcher named = NAMED_CAUSE.matcher(t.getMessage() == null ? "" : t.getMessage());
            // Each name in one message is tried in the order it appears; e.g. a message naming a
            // RegionTooBusyException and then a DoNotRetryIOException matches both kinds, and the
            // caller's order picks the busy one.
            while (named.find()) {
                try {
                    // Class.forName loads the named class; isAssignableFrom also accepts
                    // subclasses of the wanted kind, as isInstance does above.
                    if (lindormClass.isAssignableFrom(Class.forName(named.group(1)))) {
                        // group(2) is the text after ": " up to the end of that line, trimmed.
                        return named.group(2).trim();
                    }
                } catch (ClassNotFoundException notAnException) {
                    // a name that only looks like an exception of the client
                }
            }
        }
        return null;
    }

    /* ============ table names ============ */

    /**
     * @param name a table name, "namespace:table" or a table of the default namespace
     */
    public static TableName toHBaseTableName(String name) {
        return TableName.valueOf(name);
    }

    /**
     * @return the name the system service knows the table by, "namespace.table"
     */
    public static String toLindormTableFullName(TableName tableName) {
        // Joined with a dot, not HBase's colon; e.g. table t in namespace ns gives "ns.t", and a
        // table of the default namespace gives "default.t".
        return tableName.getNamespaceAsString() + "." + tableName.getQualifierAsString();
    }

    /**
     * Maps a Phoenix system table "SYSTEM.X" to table X of namespace SYSTEM, where createTable puts
     * it when Phoenix mode is on; other names are returned as they are.
     */
    public static TableName handlePhoenixSystemTable(TableName tableName) {
        String qualifier = tableName.getQualifierAsString();
        // e.g. "SYSTEM.CATALOG" in any namespace becomes SYSTEM:CATALOG; its old namespace is
        // dropped.
        if (qualifier.startsWith(PHOENIX_SYSTEM_PREFIX)) {
            return TableName.valueOf(PHOENIX_SYSTEM_NAMESPACE,
                    qualifier.substring(PHOENIX_SYSTEM_PREFIX.length()));
        }
        return tableName;
    }

    /* ============ operations ============ */

    public static WGet toLindormGet(Get get) throws IOException {
        // HBase keeps -1 for no max results and 0 for no offset, so any other value is a request
        // the W get cannot carry.
        if (get.getMaxResultsPerColumnFamily() >= 0 || get.getRowOffsetPerColumnFamily() > 0) {
            throw new DoNotRetryIOException(
                    "Get with max results or row offset per column family is not supported");
        }
        // A time range per family is refused rather than widened to the range of the whole row.
        if (!get.getColumnFamilyTimeRange().isEmpty()) {
            throw new DoNotRetryIOException("Get with a time range per column family is not supported");
        }
        WGet wGet = new WGet(get.getRow());
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : get.getFamilyMap().entrySet()) {
            // A null or empty qualifier set means the whole family, as in HBase's family map.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                wGet.addFamily(entry.getKey());
            } else {
                for (byte[] qualifier : entry.getValue()) {
                    wGet.addColumn(entry.getKey(), qualifier);
                }
            }
        }
        TimeRange timeRange = get.getTimeRange();
        // An all-time range is left out, so the W get keeps its own unbounded default.
        if (!timeRange.isAllTime()) {
            wGet.setTimeRange(timeRange.getMin(), timeRange.getMax());
        }
        wGet.setMaxVersions(get.getMaxVersions());
        // A null filter converts to null, so a Get without a filter sets none; an unsupported
        // filter fails the whole Get here.
        wGet.setFilter(toLindormFilter(get.getFilter()));
        wGet.setCacheBlocks(get.getCacheBlocks());
        copyAttributes(get, wGet.getAttributesMap());
        return wGet;
    }

    public static List<WGet> toLindormGets(List<Get> gets) throws IOException {
        List<WGet> wGets = new ArrayList<>(gets.size());
        // Converted in order, so index i of the result matches gets.get(i); one unsupported Get
        // fails the whole list.
        for (Get get : gets) {
            wGets.add(toLindormGet(get));
        }
        return wGets;
    }

    public static WPut toLindormPut(Put put) throws IOException {
        // The Put's own timestamp is passed as well, while each cell below carries its own
        // timestamp.
        WPut wPut = new WPut(put.getRow(), put.getTimeStamp());
        for (List<Cell> cells : put.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                // Only Put-type cells may reach a WPut; e.g. a cell built with a delete type is
                // refused rather than written as a value.
                if (cell.getTypeByte() != KeyValue.Type.Put.getCode()) {
                    throw new DoNotRetryIOException("Put holds a cell of type "
                            + KeyValue.Type.codeToType(cell.getTypeByte()));
                }
                wPut.add(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell),
                        cell.getTimestamp(), CellUtil.cloneValue(cell));
            }
        }
        copyMutation(put, wPut);
        return wPut;
    }

    public static List<WPut> toLindormPuts(List<Put> puts) throws IOException {
        List<WPut> wPuts = new ArrayList<>(puts.size());
        for (Put put : puts) {
            wPuts.add(toLindormPut(put));
        }
        return wPuts;
    }

    /**
     * A delete without cells deletes the whole row up to its timestamp; each cell is a delete
     * marker of the same kind in Lindorm.
     */
    public static WDelete toLindormDelete(Delete delete) throws IOException {
        // The Delete's timestamp bounds a whole-row delete when no cell is added below.
        WDelete wDelete = new WDelete(delete.getRow(), delete.getTimeStamp());
        for (List<Cell> cells : delete.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                byte[] family = CellUtil.cloneFamily(cell);
                byte[] qualifier = CellUtil.cloneQualifier(cell);
                long ts = cell.getTimestamp();
                KeyValue.Type type = KeyValue.Type.codeToType(cell.getTypeByte());
                switch (type) {
                    // HBase's Delete marks one version of a column, so it maps to deleteColumn;
                    // DeleteColumn marks every version up to ts, so it maps to deleteColumns.
                    case Delete:
                        wDelete.deleteColumn(family, qualifier, ts);
                        break;
                    case DeleteColumn:
                        wDelete.deleteColumns(family, qualifier, ts);
                        break;
                    case DeleteFamily:
                        wDelete.deleteFamily(family, ts);
                        break;
                    // DeleteFamilyVersion covers only cells of the family whose timestamp equals
                    // ts.
                    case DeleteFamilyVersion:
                        wDelete.deleteFamilyVersion(family, ts);
                        break;
                    // A Put or any other type found in a Delete is refused rather than ignored.
                    default:
                        throw new DoNotRetryIOException("Delete holds a cell of type " + type);
                }
            }
        }
        copyMutation(delete, wDelete);
        return wDelete;
    }

    public static List<WDelete> toLindormDeleteList(List<Delete> deletes) throws IOException {
        List<WDelete> wDeletes = new ArrayList<>(deletes.size());
        for (Delete delete : deletes) {
            wDeletes.add(toLindormDelete(delete));
        }
        return wDeletes;
    }

    public static WAppend toLindormAppend(Append append) throws IOException {
        // WAppend gets no timestamp, and the cells' timestamps are not passed either.
        WAppend wAppend = new WAppend(append.getRow());
        for (List<Cell> cells : append.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                wAppend.add(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell),
                        CellUtil.cloneValue(cell));
            }
        }
        // Carries the Append's flag for whether the new values are sent back.
        wAppend.setReturnResults(append.isReturnResults());
        copyMutation(append, wAppend);
        return wAppend;
    }

    /**
     * Each cell of an Increment holds its amount as an 8-byte long.
     */
    public static WIncrement toLindormIncrement(Increment increment) throws IOException {
        WIncrement wIncrement = new WIncrement(increment.getRow());
        for (List<Cell> cells : increment.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                // Checked before Bytes.toLong so that a value of any other length, e.g. a 4-byte
                // int, is refused instead of being read as part of a long.
                if (cell.getValueLength() != Bytes.SIZEOF_LONG) {
                    throw new DoNotRetryIOException("Increment amount must be an 8-byte long");
                }
                wIncrement.addColumn(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell),
                        Bytes.toLong(CellUtil.cloneValue(cell)));
            }
        }
        wIncrement.setReturnResults(increment.isReturnResults());
        copyMutation(increment, wIncrement);
        return wIncrement;
    }

    /**
     * Only puts and deletes can be part of row mutations.
     */
    public static WRowMutations toLindormWRowMutation(RowMutations rowMutations) throws IOException {
        WRowMutations wRowMutations = new WRowMutations(rowMutations.getRow());
        // Mutations are converted in the order they were added, so their order within the row is
        // kept.
        for (Mutation mutation : rowMutations.getMutations()) {
            if (mutation instanceof Put) {
                wRowMutations.add(toLindormPut((Put) mutation));
            } else if (mutation instanceof Delete) {
                wRowMutations.add(toLindormDelete((Delete) mutation));
            } else {
                // e.g. an Increment or an Append inside RowMutations is refused here.
                throw new DoNotRetryIOException("Row mutations hold an unsupported mutation "
                        + mutation.getClass().getName());
            }
        }
        return wRowMutations;
    }

    private static void copyMutation(Mutation mutation, WMutation wMutation) {
        // The TTL travels as the "_ttl" attribute, as in HBase.
        copyAttributes(mutation, wMutation.getAttributesMap());
        // Only SKIP_WAL turns the write-ahead log off; ASYNC_WAL, SYNC_WAL, FSYNC_WAL and
        // USE_DEFAULT all leave the W mutation's default.
        if (mutation.getDurability() == Durability.SKIP_WAL) {
            wMutation.setWriteToWAL(false);
        }
    }

    private static void copyAttributes(OperationWithAttributes operation, Map<String, byte[]> to) {
        // putAll copies the entries, so later changes to the HBase operation's attribute map do
        // not reach the W operation, though the byte arrays themselves are shared.
        to.putAll(operation.getAttributesMap());
    }

    /**
     * Row bounds keep their meaning: an exclusive start row or an inclusive stop row of a forward
     * scan is turned into the next row key. Batching, per-family limits or time ranges, and the
     * same bounds on a reversed scan, have no Lindorm counterpart and are refused.
     */
    public static WScan toLindormScan(Scan scan) throws IOException {
        // A batch above 0 would split one row across several Results, which the W scan cannot do.
        if (scan.getBatch() > 0) {
            throw new DoNotRetryIOException("Scan with batch is not supported");
        }
        if (scan.getMaxResultsPerColumnFamily() >= 0 || scan.getRowOffsetPerColumnFamily() > 0) {
            throw new DoNotRetryIOException(
                    "Scan with max results or row offset per column family is not supported");
        }
        if (!scan.getColumnFamilyTimeRange().isEmpty()) {
            throw new DoNotRetryIOException("Scan with a time range per column family is not supported");
        }
        byte[] startRow = scan.getStartRow();
        byte[] stopRow = scan.getStopRow();
        // An empty start row means the start of the table, where inclusiveness has no effect, so
        // it never counts as exclusive; the same holds for an empty stop row below.
        boolean exclusiveStart = !scan.includeStartRow() && startRow.length > 0;
        boolean inclusiveStop = scan.includeStopRow() && stopRow.length > 0;
        // Appending a zero byte gives the next key only in ascending order; a reversed scan would
        // need the preceding key, which has no such form, so these bounds are refused.
        if (scan.isReversed() && (exclusiveStart || inclusiveStop)) {
            throw new DoNotRetryIOException(
                    "Reversed scan with an exclusive start row or an inclusive stop row is not supported");
        }
        WScan wScan = new WScan();
        // One zero byte appended gives the smallest key greater than startRow; e.g. exclusive
        // start "a" becomes inclusive "a\x00", which skips "a" but keeps "a\x00" and "ab".
        wScan.setStartRowKey(exclusiveStart ? Bytes.add(startRow, new byte[1]) : startRow);
        // The same step for an inclusive stop: "b" becomes "b\x00", the first key after "b", so
        // "b" still lies inside an exclusive bound.
        wScan.setStopRowKey(inclusiveStop ? Bytes.add(stopRow, new byte[1]) : stopRow);
        wScan.setReversed(scan.isReversed());
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : scan.getFamilyMap().entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                wScan.addFamily(entry.getKey());
            } else {
                for (byte[] qualifier : entry.getValue()) {
                    wScan.addColumn(entry.getKey(), qualifier);
                }
            }
        }
        TimeRange timeRange = scan.getTimeRange();
        if (!timeRange.isAllTime()) {
            wScan.setTimeRange(timeRange.getMin(), timeRange.getMax());
        }
        wScan.setMaxVersions(scan.getMaxVersions());
        wScan.setCaching(scan.getCaching());
        // Limit and max result size are passed only when positive, so HBase's unset values leave
        // the W scan's defaults in place.
        if (scan.getLimit() > 0) {
            wScan.setLimit(scan.getLimit());
        }
        if (scan.getMaxResultSize() > 0) {
            wScan.setMaxResultSize(scan.getMaxResultSize());
        }
        wScan.setCacheBlocks(scan.getCacheBlocks());
        wScan.setRaw(scan.isRaw());
        // Only READ_UNCOMMITTED is passed; READ_COMMITTED, HBase's default, leaves the W scan's
        // own level.
        if (scan.getIsolationLevel() == IsolationLevel.READ_UNCOMMITTED) {
            wScan.setIsolationLevel(WScan.IsolationLevel.READ_UNCOMMITTED);
        }
        wScan.setFilter(toLindormFilter(scan.getFilter()));
        copyAttributes(scan, wScan.getAttributesMap());
        return wScan;
    }

    public static WCompareFilter.CompareOp toLindormCompareOp(CompareOperator op) {
        // Matched by enum constant name, so both enums must spell each operator the same way; a
        // name missing from the W enum makes valueOf throw IllegalArgumentException.
        return op == null ? null : WCompareFilter.CompareOp.valueOf(op.name());
    }

    /**
     * The same name-based mapping for the older CompareFilter.CompareOp type.
     */
    private static WCompareFilter.CompareOp toLindormCompareOp(CompareFilter.CompareOp op) {
        return op == null ? null : WCompareFilter.CompareOp.valueOf(op.name());
    }

    /* ============ filters ============ */

    /**
     * @return the Lindorm filter, or null for no filter
     * @throws IOException if neither this class nor a configured ExtendedElementConvertor can
     *         convert the filter
     */
    public static WFilter toLindormFilter(Filter filter) throws IOException {
        if (filter == null) {
            return null;
        }
        // Tested first; the members are converted recursively, so one unsupported member fails the
        // whole list.
        if (filter instanceof FilterList) {
            FilterList filterList = (FilterList) filter;
            List<WFilter> filters = new ArrayList<>(filterList.getFilters().size());
            for (Filter f : filterList.getFilters()) {
                filters.add(toLindormFilter(f));
            }
            // MUST_PASS_ALL is kept, and any other operator becomes MUST_PASS_ONE.
            return new WFilterList(filterList.getOperator() == FilterList.Operator.MUST_PASS_ALL
                    ? WFilterList.Operator.MUST_PASS_ALL : WFilterList.Operator.MUST_PASS_ONE, filters);
        }
        // Tested before the CompareFilter branch because it is itself a CompareFilter; its
        // comparator may be null, which toLindormComparator would refuse.
        if (filter instanceof DependentColumnFilter) {
            DependentColumnFilter f = (DependentColumnFilter) filter;
            return new WDependentColumnFilter(f.getFamily(), f.getQualifier(), f.getDropDependentColumn(),
                    toLindormCompareOp(f.getOperator()),
                    f.getComparator() == null ? null : toLindormComparator(f.getComparator()));
        }
        if (filter instanceof CompareFilter) {
            CompareFilter f = (CompareFilter) filter;
            WCompareFilter.CompareOp op = toLindormCompareOp(f.getOperator());
            // Converted before the kind is known, so a CompareFilter of any other kind with a
            // non-binary comparator fails here instead of reaching the extended convertors.
            WByteArrayComparable comparator = toLindormComparator(f.getComparator());
            if (filter instanceof RowFilter) {
                return new WRowFilter(op, comparator);
            } else if (filter instanceof FamilyFilter) {
                return new WFamilyFilter(op, comparator);
            } else if (filter instanceof QualifierFilter) {
                return new WQualifierFilter(op, comparator);
            } else if (filter instanceof ValueFilter) {
                return new WValueFilter(op, comparator);
            }
        }
        // Also catches SingleColumnValueExcludeFilter, which extends it.
        if (filter instanceof SingleColumnValueFilter) {
            return toLindormSingleColumnValueFilter((SingleColumnValueFilter) filter);
        }
        if (filter instanceof ColumnValueFilter) {
            ColumnValueFilter f = (ColumnValueFilter) filter;
            return new WColumnValueFilter(f.getFamily(), f.getQualifier(),
                    toLindormCompareOp(f.getCompareOperator()), toLindormComparator(f.getComparator()));
        }
        if (filter instanceof PrefixFilter) {
            return new WPrefixFilter(((PrefixFilter) filter).getPrefix());
        }
        if (filter instanceof InclusiveStopFilter) {
            return new WInclusiveStopFilter(((InclusiveStopFilter) filter).getStopRowKey());
        }
        if (filter instanceof PageFilter) {
            return new WPageFilter(((PageFilter) filter).getPageSize());
        }
        if (filter instanceof KeyOnlyFilter) {
            return new WKeyOnlyFilter(parseKeyOnlyFilter((KeyOnlyFilter) filter));
        }
        // Tested before FirstKeyOnlyFilter, which it extends, so its qualifiers are not lost.
        if (filter instanceof FirstKeyValueMatchingQualifiersFilter) {
            return new WFirstKeyValueMatchingQualifiersFilter(
                    parseQualifiers((FirstKeyValueMatchingQualifiersFilter) filter));
        }
        if (filter instanceof FirstKeyOnlyFilter) {
            return new WFirstKeyOnlyFilter();
        }
        if (filter instanceof ColumnCountGetFilter) {
            return new WColumnCountGetFilter(((ColumnCountGetFilter) filter).getLimit());
        }
        if (filter instanceof ColumnPaginationFilter) {
            ColumnPaginationFilter f = (ColumnPaginationFilter) filter;
            // Only the numeric offset form is supported; a filter built with a column-name offset
            // is refused.
            if (f.getColumnOffset() != null) {
                throw new DoNotRetryIOException("ColumnPaginationFilter with a column offset is not supported");
            }
            return new WColumnPaginationFilter(f.getLimit(), f.getOffset());
        }
        if (filter instanceof ColumnPrefixFilter) {
            return new WColumnPrefixFilter(((ColumnPrefixFilter) filter).getPrefix());
        }
        if (filter instanceof MultipleColumnPrefixFilter) {
            return new WMultipleColumnPrefixFilter(((MultipleColumnPrefixFilter) filter).getPrefix());
        }
        if (filter instanceof ColumnRangeFilter) {
            ColumnRangeFilter f = (ColumnRangeFilter) filter;
            return new WColumnRangeFilter(f.getMinColumn(), f.getMinColumnInclusive(),
                    f.getMaxColumn(), f.getMaxColumnInclusive());
        }
        if (filter instanceof FuzzyRowFilter) {
            return new WFuzzyRowFilter(parseFuzzyKeys((FuzzyRowFilter) filter));
        }
        if (filter instanceof MultiRowRangeFilter) {
            List<WMultiRowRangeFilter.RowRange> ranges = new ArrayList<>();
            // Each range keeps its own start and stop inclusive flags.
            for (MultiRowRangeFilter.RowRange range : ((MultiRowRangeFilter) filter).getRowRanges()) {
                ranges.add(new WMultiRowRangeFilter.RowRange(range.getStartRow(),
                        range.isStartRowInclusive(), range.getStopRow(), range.isStopRowInclusive()));
            }
            return new WMultiRowRangeFilter(ranges);
        }
        if (filter instanceof RandomRowFilter) {
            return new WRandomRowFilter(((RandomRowFilter) filter).getChance());
        }
        // The wrapped filter is converted recursively, so an unsupported inner filter fails the
        // outer one too.
        if (filter instanceof SkipFilter) {
            return new WSkipFilter(toLindormFilter(((SkipFilter) filter).getFilter()));
        }
        if (filter instanceof WhileMatchFilter) {
            return new WWhileMatchFilter(toLindormFilter(((WhileMatchFilter) filter).getFilter()));
        }
        if (filter instanceof TimestampsFilter) {
            return new WTimestampsFilter(((TimestampsFilter) filter).getTimestamps());
        }
        // Reached for every filter that no branch above returned, including CompareFilter kinds
        // other than the four handled.
        return toLindormFilterByExtendedConvertors(filter);
    }

    private static WFilter toLindormFilterByExtendedConvertors(Filter filter) throws IOException {
        // Only the last exception is kept, and a convertor that returns a filter after an earlier
        // one threw still wins.
        IOException failure = null;
        for (ExtendedElementConvertor convertor : EXTENDED_CONVERTORS) {
            try {
                WFilter wFilter = convertor.toLindormFilter(filter);
                // A null return means this convertor does not handle the filter, so the next one
                // is asked.
                if (wFilter != null) {
                    return wFilter;
                }
            } catch (IOException e) {
                failure = e;
            }
        }
        // An exception is rethrown only when no convertor returned a filter; with no convertors
        // registered, the unsupported-filter error follows.
        if (failure != null) {
            throw failure;
        }
        throw new DoNotRetryIOException("Unsupported filter " + filter.getClass().getName());
    }

    /**
     * A LongComparator compares the column as a long, which is what the number filter does.
     */
    private static WFilter toLindormSingleColumnValueFilter(SingleColumnValueFilter f) throws IOException {
        WCompareFilter.CompareOp op = toLindormCompareOp(f.getOperator());
        WSingleColumnValueFilter wFilter;
        // The exclude variant stays off the number path; e.g. a SingleColumnValueFilter with a
        // LongComparator becomes a number filter on its 8-byte value, while the exclude variant
        // with the same comparator reaches toLindormComparator and is refused.
        if (f.getComparator() instanceof LongComparator && !(f instanceof SingleColumnValueExcludeFilter)) {
            wFilter = new WSingleColumnValueNumFilter(f.getFamily(), f.getQualifier(), op,
                    f.getComparator().getValue(), WSingleColumnValueNumFilter.NumberType.LONG);
        } else if (f instanceof SingleColumnValueExcludeFilter) {
            wFilter = new WSingleColumnValueExcludeFilter(f.getFamily(), f.getQualifier(), op,
                    toLindormComparator(f.getComparator()));
        } else {
            wFilter = new WSingleColumnValueFilter(f.getFamily(), f.getQualifier(), op,
                    toLindormComparator(f.getComparator()));
        }
        // Set after whichever variant was built, so all three keep filterIfMissing and
        // latestVersionOnly.
        wFilter.setFilterIfMissing(f.getFilterIfMissing());
        wFilter.setLatestVersionOnly(f.getLatestVersionOnly());
        return wFilter;
    }

    /**
     * Only the binary comparator has a Lindorm counterpart.
     */
    private static WByteArrayComparable toLindormComparator(ByteArrayComparable comparator)
            throws IOException {
        // An exact class match, so a subclass of BinaryComparator is refused too, and a null
        // comparator is refused rather than passed as null.
        if (comparator != null && comparator.getClass() == BinaryComparator.class) {
            return new WBinaryComparator(comparator.getValue());
        }
        throw new DoNotRetryIOException("Unsupported comparator "
                + (comparator == null ? null : comparator.getClass().getName()));
    }

    private static boolean parseKeyOnlyFilter(KeyOnlyFilter filter) throws IOException {
        // lenAsVal is read by parsing the filter's own protobuf serialization.
        return FilterProtos.KeyOnlyFilter.parseFrom(filter.toByteArray()).getLenAsVal();
    }

    private static Set<byte[]> parseQualifiers(FirstKeyValueMatchingQualifiersFilter filter)
            throws IOException {
        // A TreeSet with the byte comparator treats equal qualifiers held in different arrays as
        // one; a HashSet would compare arrays by identity.
        Set<byte[]> qualifiers = new TreeSet<>(Bytes.BYTES_COMPARATOR);
        for (org.apache.hbase.thirdparty.com.google.protobuf.ByteString qualifier : FilterProtos
                .FirstKeyValueMatchingQualifiersFilter.parseFrom(filter.toByteArray()).getQualifiersList()) {
            qualifiers.add(qualifier.toByteArray());
        }
        return qualifiers;
    }

    /**
     * The Lindorm mask marks a fixed byte with 0 and any byte with 1, as an application gives it
     * to HBase. HBase may have rewritten the mask for its fast path (fixed -1, any 0); that form is
     * turned back.
     */
    private static List<com.alibaba.lindorm.client.core.utils.Pair<byte[], byte[]>> parseFuzzyKeys(
            FuzzyRowFilter filter) throws IOException {
        List<com.alibaba.lindorm.client.core.utils.Pair<byte[], byte[]>> keys = new ArrayList<>();
        for (HBaseProtos.BytesBytesPair pair : FilterProtos.FuzzyRowFilter
                .parseFrom(filter.toByteArray()).getFuzzyKeysDataList()) {
            // toByteArray gives a fresh copy of the protobuf bytes, so rewriting the mask in place
            // leaves the HBase filter untouched.
            byte[] mask = pair.getSecond().toByteArray();
            // The mask is turned back only when unaligned access is available, the same condition
            // HBase's rewrite depends on.
            if (UnsafeAvailChecker.unaligned()) {
                for (int i = 0; i < mask.length; i++) {
                    // e.g. a rewritten mask {-1, 0, -1} becomes {0, 1, 0}: fixed, any, fixed.
                    mask[i] = (byte) (mask[i] == -1 ? 0 : 1);
                }
            }
            keys.add(new com.alibaba.lindorm.client.core.utils.Pair<>(pair.getFirst().toByteArray(), mask));
        }
        return keys;
    }

    /* ============ results ============ */

    public static Result toHBaseResult(WResult wResult) {
        return toHBaseResult(wResult, false);
    }

    /**
     * @param checkExistenceOnly whether to answer only whether the row has cells, as
     *        Get.setCheckExistenceOnly asks
     */
    public static Result toHBaseResult(WResult wResult, boolean checkExistenceOnly) {
        List<Cell> cells = new ArrayList<>();
        // A null W result gives an empty Result, or a does-not-exist answer when only existence is
        // asked.
        if (wResult != null) {
            for (List<WColumn> columns : wResult.getFamilyMap().values()) {
                for (WColumn column : columns) {
                    // Each column becomes a KeyValue under the result's row key, and its type code
                    // is read back through KeyValue.Type.
                    cells.add(new KeyValue(wResult.getRowKey(), column.getFamily(), column.getQualifier(),
                            column.getTs(), KeyValue.Type.codeToType(column.getType().getCode()),
                            column.getValue()));
                }
            }
        }
        if (checkExistenceOnly) {
            // No cells are kept: the Result holds only the exists flag, true when any cell came
            // back.
            return Result.create((Cell[]) null, !cells.isEmpty(), false);
        }
        // Result looks cells up by binary search, so they must be in HBase's order.
        cells.sort(CellComparator.getInstance());
        return Result.create(cells);
    }

    public static Result[] toHBaseResults(WResult[] wResults, List<Get> gets) {
        // gets.get(i) is paired with wResults[i] by index, so gets must be in the same order and
        // at least as long.
        Result[] results = new Result[wResults.length];
        for (int i = 0; i < wResults.length; i++) {
            results[i] = toHBaseResult(wResults[i], gets.get(i).isCheckExistenceOnly());
        }
        return results;
    }

    /* ============ descriptors ============ */

    /**
     * Makes the HBase descriptor of a table: its families with their attributes under HBase's
     * names, the table attributes as values. Whatever HBase has no place for travels in the values
     * {@link AliHBaseConstants#TABLE_ATTRIBUTES_KEY} and friends, so
     * {@link #toLindormTableDescripter} gives the table back as it was.
     */
    public static HTableDescriptor toHbaseTableDescriptor(String namespace, LindormTableDescriptor desc)
            throws IOException {
        // The namespace comes from the caller; the W descriptor holds only the bare table name.
        HTableDescriptor htd = new HTableDescriptor(TableName.valueOf(namespace, desc.getName()));
        for (com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor family : desc.getFamilies()) {
            htd.addFamily(toHbaseColumnFamilyDescriptor(family));
        }
        // Each table attribute is also set as a readable descriptor value under its own key,
        // besides the packed copy below.
        for (Map.Entry<String, byte[]> attribute : desc.getTableAttributes().getAttributesMap().entrySet()) {
            htd.setValue(Bytes.toBytes(attribute.getKey()), attribute.getValue());
        }
        // toLindormTableDescripter reads these packed copies first.
        htd.setValue(AliHBaseConstants.TABLE_ATTRIBUTES_KEY_BYTES,
                WritableUtils.getBytes(desc.getTableAttributes()));
        htd.setValue(AliHBaseConstants.FAMILY_ATTRIBUTES_KEY_BYTES,
                WritableUtils.getBytes(desc.getFamilyAttributes()));
        // A table that is not wide-column has declared key and column schemas, which must be
        // carried as well.
        boolean tableService = !isWideColumnTable(desc);
        htd.setValue(AliHBaseConstants.TABLESERVICE_ATTRIBUTES_KEY_BYTES, Bytes.toBytes(tableService));
        if (tableService) {
            // Written in the layout readPkColumns expects, and the same holds for the non-key
            // columns.
            htd.setValue(AliHBaseConstants.PK_ATTRIBUTES_KEY_BYTES, writePkColumns(desc.getPkColumns()));
            htd.setValue(AliHBaseConstants.NONPK_ATTRIBUTES_KEY_BYTES,
                    writeNonPkColumns(desc.getNonPkColumns()));
        }
        return htd;
    }

    private static boolean isWideColumnTable(LindormTableDescriptor desc) {
        List<PrimaryKeySchema> pks = desc.getPkColumns();
        // e.g. dynamic columns on with no key, or with a single key column named ROW, counts as
        // wide-column; dynamic columns off, or any other key, makes it a table-service table.
        return desc.isDynamicColumnsEnabled() && (pks == null || pks.isEmpty()
                || (pks.size() == 1 && ROW_COLUMN.equals(pks.get(0).getNameAsString())));
    }

    private static HColumnDescriptor toHbaseColumnFamilyDescriptor(
            com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor family) {
        HColumnDescriptor hcd = new HColumnDescriptor(family.getName());
        // The database's defaults, not HBase's, hold for what the family leaves unset.
        Map<String, byte[]> attributes = new HashMap<>(LINDORM_FAMILY_DEFAULTS);
        // The family's own values are laid over the defaults.
        attributes.putAll(family.getFamilyAttributes().getAttributesMap());
        for (Map.Entry<String, byte[]> attribute : attributes.entrySet()) {
            String key = attribute.getKey();
            // Values are decoded as UTF-8 strings, since the descriptor's values are set as
            // strings here.
            String value = Bytes.toString(attribute.getValue());
            if (LINDORM_KEEP_DELETED_DATA.equals(key)) {
                key = HBASE_KEEP_DELETED_CELLS;
                // e.g. "true" becomes "TRUE"; anything that parseBoolean does not read as true
                // becomes "FALSE".
                value = Boolean.parseBoolean(value) ? "TRUE" : "FALSE";
            } else if (LINDORM_STORAGE_TYPE.equals(key)) {
                key = AliHBaseConstants.STORAGE_POLICY;
            } else if (AliHBaseConstants.ENCODING_SETTING.equals(key)
                    && AliHBaseConstants.INDEX_ENCODING.equals(value)) {
                // Only the encoding value is renamed; the key is the same on both sides.
                value = HBASE_INDEX_ENCODING;
            }
            hcd.setValue(key, value);
        }
        return hcd;
    }

    /**
     * @param includeDefaults whether to send also the attributes HBase filled in with its defaults
     *        where the database has another default (false lets the database's default apply)
     */
    public static LindormTableDescriptor toLindormTableDescripter(TableDescriptor td, boolean includeDefaults)
            throws IOException {
        // Only the qualifier is used, so the namespace does not reach the W descriptor.
        LindormTableDescriptor desc = new LindormTableDescriptor(td.getTableName().getQualifierAsString());
        byte[] tableAttributes = td.getValue(AliHBaseConstants.TABLE_ATTRIBUTES_KEY_BYTES);
        if (tableAttributes != null) {
            // A descriptor that never came from toHbaseTableDescriptor has no packed copy and
            // starts from empty attributes.
            desc.setTableAttributes(WritableUtils.getWritable(tableAttributes, new TableAttributes()));
        }
        byte[] familyAttributes = td.getValue(AliHBaseConstants.FAMILY_ATTRIBUTES_KEY_BYTES);
        if (familyAttributes != null) {
            desc.setFamilyAttributes(WritableUtils.getWritable(familyAttributes, new FamilyAttributes()));
        }
        // Attributes set on the HBase descriptor itself win over the ones carried along.
        for (Map.Entry<org.apache.hadoop.hbase.util.Bytes, org.apache.hadoop.hbase.util.Bytes> value
                : td.getValues().entrySet()) {
            String key = Bytes.toString(value.getKey().copyBytes());
            // Only keys the W table attributes know are taken; other descriptor values, the packed
            // ones among them, are skipped.
            if (TableAttributes.isTableAttributes(key)) {
                desc.setTableAttributes(key, value.getValue().copyBytes());
            }
        }
        byte[] tableService = td.getValue(AliHBaseConstants.TABLESERVICE_ATTRIBUTES_KEY_BYTES);
        // A missing flag counts as wide-column, so a plain HBase descriptor creates a
        // dynamic-column table.
        if (tableService != null && Bytes.toBoolean(tableService)) {
            byte[] pks = td.getValue(AliHBaseConstants.PK_ATTRIBUTES_KEY_BYTES);
            if (pks != null) {
                desc.setPkColumns(readPkColumns(pks));
            }
            byte[] nonPks = td.getValue(AliHBaseConstants.NONPK_ATTRIBUTES_KEY_BYTES);
            if (nonPks != null) {
                desc.setNonPkColumns(readNonPkColumns(nonPks));
            }
        } else {
            // Every cell of a wide-column table is a dynamic column.
            desc.setDynamicColumnsEnabled(true);
        }
        for (ColumnFamilyDescriptor family : td.getColumnFamilies()) {
            // Families are added after the table settings, with includeDefaults applied to each.
            desc.addFamily(toLindormcolumnFamilyDescriptor(family, includeDefaults));
        }
        return desc;
    }

    /**
     * @param includeDefaults as for {@link #toLindormTableDescripter}
     */
    public static com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor toLindormcolumnFamilyDescriptor(
            ColumnFamilyDescriptor family, boolean includeDefaults) {
        com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor lindormFamily =
                new com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor(family.getName());
        for (LindormAttribute attribute : toLindormAttributes(family, includeDefaults)) {
            lindormFamily.getFamilyAttributes().setAttribute(attribute.getName(), attribute.getValue());
        }
        return lindormFamily;
    }

    /**
     * @param includeDefaults as for {@link #toLindormTableDescripter}
     * @return the attributes of the family, as one modification
     */
    public static List<LindormFamilyAttributes> toLindormFamilyAttributes(ColumnFamilyDescriptor family,
                                                                        boolean includeDefaults) {
        // A one-element list holding one LindormFamilyAttributes for the named family.
        return Collections.singletonList(new LindormFamilyAttributes(family.getNameAsString(),
                toLindormAttributes(family, includeDefaults)));
    }

    /**
     * The family's values under the database's names; values only HBase knows are left out.
     */
    private static List<LindormAttribute> toLindormAttributes(ColumnFamilyDescriptor family,
                                                            boolean includeDefaults) {
        // HBase's defaults are keyed by HBase's names, so they are compared with the untranslated
        // key and value.
        Map<String, String> hbaseDefaults = ColumnFamilyDescriptorBuilder.getDefaultValues();
        List<LindormAttribute> attributes = new ArrayList<>();
        for (Map.Entry<org.apache.hadoop.hbase.util.Bytes, org.apache.hadoop.hbase.util.Bytes> entry
                : family.getValues().entrySet()) {
            String hbaseKey = Bytes.toString(entry.getKey().copyBytes());
            String hbaseValue = Bytes.toString(entry.getValue().copyBytes());
            String key = hbaseKey;
            String value = hbaseValue;
            if (HBASE_KEEP_DELETED_CELLS.equals(key)) {
                key = LINDORM_KEEP_DELETED_DATA;
                // Anything other than FALSE, in any case, becomes "true"; e.g. HBase's TTL setting
                // for this key gives true.
                value = Boolean.toString(!"FALSE".equalsIgnoreCase(value));
            } else if (AliHBaseConstants.STORAGE_POLICY.equals(key)) {
                key = LINDORM_STORAGE_TYPE;
            } else if (AliHBaseConstants.ENCODING_SETTING.equals(key) && HBASE_INDEX_ENCODING.equals(value)) {
                value = AliHBaseConstants.INDEX_ENCODING;
            }
            // Tested on the renamed key, so keys the database does not know are dropped.
            if (!FamilyAttributes.isFamilyAttributes(key)) {
                continue;
            }
            byte[] lindormDefault = LINDORM_FAMILY_DEFAULTS.get(key);
            // Skipped only when all four hold: defaults are not wanted, the HBase value equals
            // HBase's default, the database has a default of its own, and the translated value
            // differs from it. The database's default then applies.
            if (!includeDefaults && hbaseValue.equals(hbaseDefaults.get(hbaseKey)) && lindormDefault != null
                    && !value.equals(Bytes.toString(lindormDefault))) {
                continue;
            }
            attributes.add(new LindormAttribute(key, value));
        }
        return attributes;
    }

    /**
     * Layout: a vint count, then for each column its name bytes, its data type name and its sort
     * order name or null; readPkColumns reads the same order, so the two must change together.
     */
    private static byte[] writePkColumns(List<PrimaryKeySchema> pks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null list is written as zero columns.
        List<PrimaryKeySchema> columns = pks == null ? Collections.<PrimaryKeySchema>emptyList() : pks;
        WritableUtils.writeVInt(out, columns.size());
        for (PrimaryKeySchema pk : columns) {
            com.alibaba.lindorm.client.core.utils.Bytes.writeByteArray(out, pk.getName());
            WritableUtils.writeString(out, pk.getDataType().name());
            // A null sort order is written as a null string and read back as a key built without
            // one.
            WritableUtils.writeString(out, pk.getSortOrder() == null ? null : pk.getSortOrder().name());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static List<PrimaryKeySchema> readPkColumns(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int size = WritableUtils.readVInt(in);
        List<PrimaryKeySchema> pks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            byte[] name = com.alibaba.lindorm.client.core.utils.Bytes.readByteArray(in);
            // DataType.valueOf throws IllegalArgumentException for a type name this client does
            // not know.
            DataType type = DataType.valueOf(WritableUtils.readString(in));
            String sortOrder = WritableUtils.readString(in);
            pks.add(sortOrder == null ? new PrimaryKeySchema(name, type)
                    : new PrimaryKeySchema(name, type, SortOrder.valueOf(sortOrder)));
        }
        return pks;
    }

    /**
     * For each column: a boolean saying whether a family follows, the family if so, the column
     * name and the data type name; readNonPkColumns mirrors this.
     */
    private static byte[] writeNonPkColumns(List<ColumnSchema> columns) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<ColumnSchema> list = columns == null ? Collections.<ColumnSchema>emptyList() : columns;
        WritableUtils.writeVInt(out, list.size());
        for (ColumnSchema column : list) {
            out.writeBoolean(column.getFamilyName() != null);
            if (column.getFamilyName() != null) {
                com.alibaba.lindorm.client.core.utils.Bytes.writeByteArray(out, column.getFamilyName());
            }
            com.alibaba.lindorm.client.core.utils.Bytes.writeByteArray(out, column.getColumnName());
            WritableUtils.writeString(out, column.getDataType().name());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static List<ColumnSchema> readNonPkColumns(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int size = WritableUtils.readVInt(in);
        List<ColumnSchema> columns = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            byte[] family = in.readBoolean()
                    ? com.alibaba.lindorm.client.core.utils.Bytes.readByteArray(in) : null;
            byte[] name = com.alibaba.lindorm.client.core.utils.Bytes.readByteArray(in);
            DataType type = DataType.valueOf(WritableUtils.readString(in));
            columns.add(family == null ? new ColumnSchema(name, type) : new ColumnSchema(family, name, type));
        }
        return columns;
    }

    /* ============ secondary indexes ============ */

    public static LindormIndexDescriptor toLindormIndexDescriptor(AliHBaseIndexDescriptor desc) {
        // The data table is named by its qualifier only; the namespace is not carried.
        LindormIndexDescriptor lid = new LindormIndexDescriptor(desc.getIndexName(),
                desc.getDataTable().getQualifierAsString());
        for (AliHBaseColumn column : desc.getIndexedColumns()) {
            lid.addIndexedColumns(new IndexedColumnSchema(column.getFamily(), column.getQualifier(),
                    column.getSortOrder().getImplSortOrder()));
        }
        for (AliHBaseColumn column : desc.getCoveredColumns()) {
            // Every cell of a wide-column table is a dynamic column.
            lid.addCoveredColumn(column == AliHBaseColumn.COVER_ALL
                    ? LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS
                    : new ColumnKey(column.getFamily(), column.getQualifier()));
        }
        return lid;
    }

    public static AliHBaseIndexDescriptor toAliHBaseIndexDescriptor(String namespace, LindormIndexDescriptor lid) {
        AliHBaseIndexDescriptor desc = new AliHBaseIndexDescriptor(lid.getIndexName(),
                TableName.valueOf(namespace, lid.getDataTableName()));
        for (IndexedColumnSchema column : lid.getIndexedColumns()) {
            desc.addIndexedColumn(familyOf(column.getColumnKey()), column.getColumnKey().getQualifier(),
                    AliHBaseColumn.SortOrder.fromImplSortOrder(column.getSortOrder()));
        }
        for (ColumnKey column : lid.getCoveredColumns()) {
            // Either all-columns marker becomes the single covered-all setting, so an index
            // covering every schema column comes back the same as one covering dynamic columns.
            if (LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS.equals(column)
                    || LindormSecondaryIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA.equals(column)) {
                desc.setCoveredAllColumns();
            } else {
                desc.addCoveredColumn(familyOf(column), column.getQualifier());
            }
        }
        return desc;
    }

    /**
     * The database leaves out the family of a column in its default family; the row key has none.
     */
    private static byte[] familyOf(ColumnKey column) {
        // e.g. a column q with no family gets the default family, while ROW keeps a null family.
        if (column.getFamily() == null && !ROW_COLUMN.equals(column.getQualifierAsString())) {
            return SchemaUtils.DEFAULT_FAMILY_NAME_BYTES;
        }
        return column.getFamily();
    }

    /* ============ aggregation ============ */

    /**
     * @return the type the database aggregates a column in for an HBase column interpreter
     */
    public static DataType toInterpreterDataType(String interpreterClassName) throws IOException {
        // Matched by full class name, so a subclass of these interpreters is refused.
        if (LongColumnInterpreter.class.getName().equals(interpreterClassName)) {
            return DataType.LONG;
        } else if (DoubleColumnInterpreter.class.getName().equals(interpreterClassName)) {
            return DataType.DOUBLE;
        } else if (BigDecimalColumnInterpreter.class.getName().equals(interpreterClassName)) {
            return DataType.DECIMAL;
        }
        throw new DoNotRetryIOException("Unsupported column interpreter " + interpreterClassName);
    }

    /**
     * @return the aggregate value as the cell bytes the interpreter reads it from; empty for no
     *         value
     */
    public static byte[] toValueBytes(ColumnValue cv, ColumnInterpreter<?, ?, ?, ?, ?> ci) throws IOException {
        Object value = cv == null ? null : cv.getValueObject();
        if (value == null) {
            // No value, or no ColumnValue, gives an empty array rather than null.
            return new byte[0];
        }
        if (value instanceof byte[]) {
            // Raw bytes are passed unchanged, whatever the interpreter.
            return (byte[]) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // The interpreter decides the encoding, not the value's Java type; e.g. a Long 5 given
            // to DoubleColumnInterpreter becomes the 8 bytes of 5.0.
            if (ci instanceof LongColumnInterpreter) {
                return Bytes.toBytes(number.longValue());
            } else if (ci instanceof DoubleColumnInterpreter) {
                return Bytes.toBytes(number.doubleValue());
            } else if (ci instanceof BigDecimalColumnInterpreter) {
                // A number that is not a BigDecimal goes through its string form, so a Double 0.1
                // becomes BigDecimal 0.1, not the binary expansion that new BigDecimal(double)
                // would give.
                return Bytes.toBytes(number instanceof BigDecimal ? (BigDecimal) number
                        : new BigDecimal(number.toString()));
            }
        }
        // Reached for values of any other type, or for numbers paired with another interpreter.
        throw new DoNotRetryIOException("Cannot give " + value + " to column interpreter "
                + ci.getClass().getName());
    }
}
