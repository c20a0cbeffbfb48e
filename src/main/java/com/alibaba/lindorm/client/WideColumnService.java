/*
 * Declares the client contract for a wide-column store: point reads, existence checks, scans,
 * puts, deletes, conditional writes, appends and increments, plus administration of tables, column
 * families and external indexes. Most data operations have three shapes: a blocking call, a void
 * call that hands the outcome to an AsyncCallback, and a call returning a
 * java.util.concurrent.Future of the blocking call's result type. Each data call takes the table
 * as a String beside a request object such as WGet, WPut or WScan. Because the interface extends
 * Closeable, holders of an instance can release it with close() or try-with-resources.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Extending Closeable adds close() declaring IOException, so a try-with-resources block around an
 * instance must handle IOException as well as the LindormException the other methods declare.
 */
public interface WideColumnService extends Closeable {

    // --------------------------------- conf -----------------------------------
    String getNamespace() throws LindormException;

    /**
     * Unlike getNamespace, this setter declares no checked exception, so callers can switch
     * namespace without a try/catch.
     */
    void useNamespace(String namespace);

    /**
     * The timeout is a bare int with no unit in the signature. The table-management overloads
     * below that take an int timeout give no unit either, so check the implementation before
     * choosing values.
     */
    void setOperationTimeout(int operationTimeout);

    // ------------------------------ read request ------------------------------

    boolean exists(String tableName, WGet get) throws LindormException;

    /**
     * Callback shape: the return type is void, so the Boolean reaches the caller only through the
     * callback. The signature still declares LindormException, so a failure can also surface
     * synchronously and callers must handle both paths.
     */
    void existsAsync(String tableName, WGet get, AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Future shape: the Boolean comes from Future.get(), which blocks until done and wraps a
     * failure in ExecutionException. The method may still throw LindormException before any Future
     * is returned.
     */
    Future<Boolean> existsAsync(String tableName, WGet get) throws LindormException;

    WResult get(String tableName, WGet get) throws LindormException;

    void getAsync(String tableName, WGet get, AsyncCallback<WResult> callback) throws LindormException;

    Future<WResult> getAsync(String tableName, WGet get) throws LindormException;

    /**
     * Takes a List of WGet and returns a WResult array. The signature gives nothing but the array
     * index for pairing each result with its request.
     */
    WResult[] batchGet(String tableName, List<WGet> gets) throws LindormException;

    void batchGetAsync(String tableName, List<WGet> gets, AsyncCallback<WResult[]> callback) throws LindormException;

    Future<WResult[]> batchGetAsync(String tableName, List<WGet> gets) throws LindormException;

    /**
     * Scanning is the only read whose blocking form returns an iterator-like WScanner rather than
     * the type its async forms deliver.
     */
    WScanner getScanner(String tableName, WScan scan) throws LindormException;

    /**
     * The callback and Future scan forms deliver one List<WResult>, so the consumer receives the
     * whole result set in memory at once rather than through a scanner.
     */
    void scanAsync(String tableName, WScan scan, AsyncCallback<List<WResult>> callback) throws LindormException;

    Future<List<WResult>> scanAsync(String tableName, WScan scan) throws LindormException;

    // ------------------------------ write request -----------------------------

    void put(String tableName, WPut put) throws LindormException;

    /**
     * The callback is typed Void, so it signals completion or failure and carries no value.
     */
    void putAsync(String tableName, WPut put, AsyncCallback<Void> callback) throws LindormException;

    Future<Void> putAsync(String tableName, WPut put) throws LindormException;

    /**
     * The list-only batch put returns nothing. The overload below also takes a caller-supplied
     * Object[] named result, whose length and contents its signature does not fix.
     */
    void batchPut(String tableName, List<WPut> puts) throws LindormException;

    // ----------------------- batch put stuff -------------------------------
    void batchPut(final String tableName, final List<WPut> puts, final Object[] result) throws LindormException;

    /**
     * Async batch put reports only completion through a Void callback, matching the void return of
     * the blocking batchPut.
     */
    void batchPutAsync(String tableName, List<WPut> puts, AsyncCallback<Void> callback) throws LindormException;

    Future<Void> batchPutAsync(String tableName, List<WPut> puts) throws LindormException;

    // ------------------------- check and put stuff ----------------------------------
    boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WPut put) throws LindormException;

    /**
     * Same shape as the overload above, with an explicit WCompareFilter.CompareOp placed between
     * qualifier and value. Both take one row, family, qualifier and value for the check, then the
     * WPut, and return a boolean.
     */
    boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WPut put) throws LindormException;

    /**
     * Callback form of the CompareOp-free checkAndPut; its boolean arrives only as
     * AsyncCallback<Boolean>.
     */
    void checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WPut put, AsyncCallback<Boolean> callback)
        throws LindormException;

    void checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WPut put,
                          AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Future forms mirror the two blocking overloads one for one, each with and without CompareOp.
     */
    Future<Boolean> checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WPut put) throws LindormException;

    Future<Boolean> checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WPut put)
        throws LindormException;

    // ------------------------- delete request stuff ----------------------------------

    void delete(String tableName, WDelete delete) throws LindormException;

    /**
     * Delete follows the put pattern: blocking void, Void callback and Future<Void>.
     */
    void deleteAsync(String tableName, WDelete delete, AsyncCallback<Void> callback) throws LindormException;

    Future<Void> deleteAsync(String tableName, WDelete delete) throws LindormException;

    /**
     * Batch delete takes a List of WDelete and returns nothing, so the caller gets no result per
     * delete.
     */
    void batchDelete(String tableName, List<WDelete> deletes) throws LindormException;

    void batchDeleteAsync(String tableName, List<WDelete> deletes, AsyncCallback<Void> callback) throws LindormException;

    Future<Void> batchDeleteAsync(String tableName, List<WDelete> deletes) throws LindormException;

    // ------------------------- check and delete stuff ----------------------------------
    boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WDelete delete) throws LindormException;

    /**
     * The conditional delete takes the same checked cell arguments as checkAndPut, with a WDelete
     * instead of a WPut.
     */
    boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete)
        throws LindormException;

    void checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WDelete delete, AsyncCallback<Boolean> callback)
        throws LindormException;

    void checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete,
                             AsyncCallback<Boolean> callback) throws LindormException;

    Future<Boolean> checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WDelete delete) throws LindormException;

    Future<Boolean> checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete)
        throws LindormException;

    /**
     * The only conditional call that takes WRowMutations instead of a single WPut or WDelete. None
     * of its three forms lacks a CompareOp, so the operator is required every time.
     */
    boolean checkAndMutate(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations rm)
        throws LindormException;

    void checkAndMutateAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations rm,
                             AsyncCallback<Boolean> callback) throws LindormException;

    Future<Boolean> checkAndMutateAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations rm)
        throws LindormException;

    // ----------------------- append request stuff -------------------------------
    WResult append(String tableName, WAppend append) throws LindormException;

    /**
     * Unlike put, append returns a WResult in every form, blocking, callback and Future.
     */
    void appendAsync(String tableName, WAppend append, AsyncCallback<WResult> callback) throws LindormException;

    Future<WResult> appendAsync(String tableName, WAppend append) throws LindormException;

    /**
     * Batch append returns a WResult array for a List of WAppend, paired only by index, like
     * batchGet.
     */
    WResult[] batchAppend(String tableName, List<WAppend> appends) throws LindormException;

    void batchAppendAsync(String tableName, List<WAppend> appends, AsyncCallback<WResult[]> callback) throws LindormException;

    Future<WResult[]> batchAppendAsync(String tableName, List<WAppend> appends) throws LindormException;

    // ------------------------ increment request stuff ----------------------------------
    WResult increment(String tableName, WIncrement increment) throws LindormException;

    /**
     * Increment mirrors append: a WResult for one request and a WResult array for a list.
     */
    void incrementAsync(String tableName, WIncrement increment, AsyncCallback<WResult> callback) throws LindormException;

    Future<WResult> incrementAsync(String tableName, WIncrement increment) throws LindormException;

    WResult[] batchIncrement(String tableName, List<WIncrement> increments) throws LindormException;

    void batchIncrementAsync(String tableName, List<WIncrement> increments, AsyncCallback<WResult[]> callback) throws LindormException;

    Future<WResult[]> batchIncrementAsync(String tableName, List<WIncrement> increments) throws LindormException;

    // ------------------------ route cache stuff ----------------------------------
    void prefetchRouteCache(final String tableName) throws LindormException;

    // ------------------------ table management stuff ----------------------------------

    List<String> listTables() throws LindormException;

    /**
     * Adds a TableCategory filter to the no-argument listTables, which takes none.
     */
    List<String> listTables(TableCategory type) throws LindormException;

    void createTable(LindormTableDescriptor tableDescriptor) throws LindormException;

    /**
     * Key range plus numRegions as byte arrays. The next overload takes the same range as Object,
     * so the key type alone picks the overload.
     */
    void createTable(LindormTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions) throws LindormException;

    void createTable(LindormTableDescriptor desc, Object startKey, Object endKey, int numRegions) throws LindormException;

    /**
     * The Object-key and byte[]-key range overloads each have a variant that adds an int timeout.
     */
    void createTable(LindormTableDescriptor desc, Object startKey, Object endKey, int numRegions, int timeout) throws LindormException;

    void createTable(LindormTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions, int timeout) throws LindormException;

    /**
     * Explicit split keys come either as a List<Object> or as a byte[][], each with a timeout
     * variant.
     */
    void createTable(LindormTableDescriptor desc, List<Object> splitKeys) throws LindormException;

    void createTable(LindormTableDescriptor desc, List<Object> splitKeys, int timeout) throws LindormException;

    void createTable(LindormTableDescriptor desc, byte[][] splitKeys) throws LindormException;

    void createTable(LindormTableDescriptor desc, byte[][] splitKeys, int timeout) throws LindormException;

    /**
     * The async create exists only for the byte[][] split-key shape. Like the other *Async admin
     * calls it returns void, so the result must be queried afterward, for example with the boolean
     * is*Success(String) methods below.
     */
    void createTableAsync(LindormTableDescriptor desc, byte[][] splitKeys) throws LindormException;

    void createTableLike(String newTableName, String likeTableName) throws LindormException;

    /**
     * Adds a CreateTableLikeOptions argument to the two-name form.
     */
    void createTableLike(String newTableName, String likeTableName, CreateTableLikeOptions options) throws LindormException;

    void deleteTable(String tableName) throws LindormException;

    void onlineTable(String tableName) throws LindormException;

    void onlineTable(String tableName, int timeout) throws LindormException;

    /**
     * Online and offline each come as blocking, blocking-with-timeout and async forms.
     */
    void onlineTableAsync(String tableName) throws LindormException;

    void offlineTable(String tableName) throws LindormException;

    void offlineTable(String tableName, int timeout) throws LindormException;

    void offlineTableAsync(String tableName) throws LindormException;

    /**
     * Takes an extra boolean named async beside the one-argument offlineTableAsync.
     */
    void offlineTableAsync(String tableName, boolean async) throws LindormException;

    void truncateTable(String tableName) throws LindormException;

    /**
     * Truncate overloads combine a preserveSplits flag and an int timeout in every pairing; the
     * async forms take only the flag.
     */
    void truncateTable(String tableName, boolean preserveSplits) throws LindormException;

    void truncateTable(String tableName, int timeout) throws LindormException;

    void truncateTable(String tableName, boolean preserveSplits, int timeout) throws LindormException;

    void truncateTableAsync(String tableName) throws LindormException;

    void truncateTableAsync(String tableName, boolean preserveSplits) throws LindormException;

    LindormTableDescriptor describeTable(String tableName) throws LindormException;

    /**
     * Unlike describeTable, declares no LindormException, so a cached lookup cannot surface a
     * checked failure.
     */
    LindormTableDescriptor describeTableFromCache(String tableName);

    /**
     * Table attributes are changed as a List of LindormAttribute, with timeout and async variants.
     */
    void modifyTableAttributes(String tableName, List<LindormAttribute> attributes) throws LindormException;

    void modifyTableAttributes(String tableName, List<LindormAttribute> attributes, int timeout) throws LindormException;

    void modifyTableAttributesAsync(String tableName, List<LindormAttribute> attributes) throws LindormException;

    /**
     * Family changes take a List of LindormFamilyAttributes; the deprecated overloads below take a
     * single ColumnFamilyDescriptor instead.
     */
    void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> familyAttributes) throws LindormException;

    void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> familyAttributes, int timeout) throws LindormException;

    void modifyFamilyAttributesAsync(String tableName, List<LindormFamilyAttributes> familyAttributes) throws LindormException;

    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor columnFamilyDescriptor) throws LindormException;

    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor columnFamilyDescriptor, int timeout) throws LindormException;

    @Deprecated
    void modifyFamilyAttributesAsync(String tableName, ColumnFamilyDescriptor columnFamilyDescriptor) throws LindormException;

    /**
     * The deprecated table forms take a whole LindormTableDescriptor, so the table name comes from
     * the descriptor rather than a separate String.
     */
    @Deprecated
    void modifyTableAttributes(LindormTableDescriptor tableDescriptor) throws LindormException;

    @Deprecated
    void modifyTableAttributes(LindormTableDescriptor tableDescriptor, int timeout) throws LindormException;

    @Deprecated
    void modifyTableAttributesAsync(LindormTableDescriptor tableDescriptor) throws LindormException;

    /**
     * Each is*Success query takes only a table name and returns a boolean, so checking an async
     * operation means calling it again until it reports true.
     */
    boolean isCreateSuccess(String tableName) throws LindormException;

    boolean isTruncateSuccess(String tableName) throws LindormException;

    boolean isOnlineSuccess(String tableName) throws LindormException;

    boolean isOfflineSuccess(String tableName) throws LindormException;

    boolean isModifySuccess(String tableName) throws LindormException;

    boolean isTableOffline(String tableName) throws LindormException;

    boolean isTableOnline(String tableName) throws LindormException;

    /**
     * Returns a TableState rather than the boolean pair isTableOffline and isTableOnline.
     */
    TableState getTableState(String tableName) throws LindormException;

    // ------------------------ miscellaneous stuff ----------------------------------

    void setAutoFlush(String tableName, boolean autoFlush);

    /**
     * Adds clearBufferOnFail to setAutoFlush; getClearBufferOnFailure below reads it back per
     * table.
     */
    void setAutoFlush(String tableName, boolean autoFlush, boolean clearBufferOnFail);

    /**
     * Buffer settings are per table name and declare no checked exception; only flushCommits
     * declares LindormException.
     */
    void setWriteBufferSize(String tableName, int writeBufferSize);

    boolean getClearBufferOnFailure(String tableName);

    boolean getAutoFlush(String tableName);

    int getWriteBufferSize(String tableName);

    void flushCommits(String tableName) throws LindormException;

    /**
     * The start-key and end-key getters declare IOException, while the combined getStartEndKeys
     * returns both arrays as a Pair and declares LindormException.
     */
    byte[][] getStartKeys(String tableName) throws IOException;

    byte[][] getEndKeys(String tableName) throws IOException;

    Pair<byte[][], byte[][]> getStartEndKeys(String tableName) throws LindormException;

    /**
     * Family add and delete each come as blocking, timeout and async forms; delete names the
     * family by String.
     */
    void addFamily(String tableName, ColumnFamilyDescriptor columnFamilyDescriptor) throws LindormException;

    void addFamily(String tableName, ColumnFamilyDescriptor columnFamilyDescriptor, int timeout) throws LindormException;

    void addFamilyAsync(String tableName, ColumnFamilyDescriptor columnFamilyDescriptor) throws LindormException;

    void deleteFamily(String tableName, String columnFamilyName) throws LindormException;

    void deleteFamily(String tableName, String columnFamilyName, int timeout) throws LindormException;

    void deleteFamilyAsync(String tableName, String columnFamilyName) throws LindormException;

    /**
     * External-index calls declare IOException rather than LindormException, so callers catching
     * only LindormException must also catch IOException.
     */
    void addExternalIndex(final String tableName, final String indexName, final ExternalIndexType indexType,
                          final ExternalIndexRowFormatterType rowFormatterType, final List<ExternalIndexField> searchFields) throws IOException;

    /**
     * Varargs twin of the List overload above; the same List/varargs pairing recurs for the
     * config-based add and for removeExternalIndex.
     */
    void addExternalIndex(final String tableName, final String indexName, final ExternalIndexType indexType,
                          final ExternalIndexRowFormatterType rowFormatterType, final ExternalIndexField... searchFields) throws IOException;

    /**
     * alterExternalIndex takes either an ExternalIndexConfig or an index name String.
     */
    void alterExternalIndex(final String tableName, final ExternalIndexConfig config) throws IOException;

    void addExternalIndex(final String tableName, final ExternalIndexConfig config, final List<ExternalIndexField> indexFields) throws IOException;

    void addExternalIndex(final String tableName, final ExternalIndexConfig config, final ExternalIndexField... indexFields) throws IOException;

    void addExternalIndex(final String tableName, final List<ExternalIndexField> indexFields) throws IOException;

    void addExternalIndex(final String tableName, final ExternalIndexField... indexFields) throws IOException;

    void alterExternalIndex(final String tableName, final String indexName) throws IOException;

    /**
     * Returns the index description as a String; its format is not fixed by this signature.
     */
    String describeExternalIndex(String tableName) throws IOException;

    void removeExternalIndex(final String tableName, final List<String> indexNames) throws IOException;

    void removeExternalIndex(final String tableName, final String... indexNames) throws IOException;

    /**
     * buildExternalIndex and cancelBuildExternalIndex take only the table name, not an index name.
     */
    void buildExternalIndex(final String tableName) throws IOException;

    void cancelBuildExternalIndex(final String tableName) throws IOException;

    /**
     * Sets a user name that getDoAsUser reads back; both declare LindormException.
     */
    void doAsUser(String user) throws LindormException;

    /**
     * Registers a TableMetaChangeEventHandler. The interface declares no matching method to
     * unregister it.
     */
    void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler eventHandler) throws LindormException;

    String getDoAsUser() throws LindormException;

    /**
     * Declares LindormException and returns nothing, so its only signal is whether it throws.
     */
    void checkOpen() throws LindormException;

}
