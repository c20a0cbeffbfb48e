/*
 * Wraps the search-index administration requests (schema and config add, modify and delete,
 * reload, and describe) as server callables run through the connection's DDL retrying caller. Each
 * mutating method sends one request, then calls blockingAndWaitForSuccess, which polls
 * getOperationStatus with the dotted name built by getSearchIndexFullName until the server reports
 * zero undone IDCs. The describe methods send one request and return its string without polling.
 * Every public entry point first calls checkOpen, and the inner callables read the enclosing
 * service's namespace.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.SearchAdminService;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class LindormSearchAdminService extends LindormBasicService implements SearchAdminService {

    /**
     * Shared across all instances so that each config-only constructor call gets a distinct
     * service name, e.g. "SearchAdminService0", then "SearchAdminService1".
     */
    private static AtomicInteger searchAdminServiceCount = new AtomicInteger(0);

    private static final int    MILLIS_IN_SECONDS                  = 1000;

    /**
     * Takes its name from the shared counter, so two services built from the same config still get
     * different names.
     */
    public LindormSearchAdminService(LindormClientConfig config) throws LindormException {

        super(config, "SearchAdminService"
                      + searchAdminServiceCount.getAndIncrement());
    }

    public LindormSearchAdminService(LindormClientConfig config, String serviceName)
                                                                                                                 throws LindormException {
        super(config, serviceName);
    }

    @Override
    public void addSearchIndexSchema(String tableName, String indexName, String elementPath) throws LindormException {
        // Delegates with a null jsonMap to the four-argument overload.
        addSearchIndexSchema(tableName, indexName, elementPath, null);
    }

    @Override
    public void addSearchIndexSchema(String tableName, String indexName, final String elementPath, final String jsonMap)
                                                                                                                         throws LindormException {
        // Fails before any request is built if the service is not open.
        checkOpen();
        try {
            LServerCallable<Void> addFieldTypeCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {

                @Override
                public Void call() throws Exception {
                    server.addSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName,
                        elementPath, jsonMap);
                    return null;
                }
            };

            // The schema change is only submitted here; the server applies it asynchronously,
            // which is why the wait below follows.
            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(addFieldTypeCallable);

            // Passes Integer.MAX_VALUE, so the wait is bounded by the retry count and the roughly
            // 24.8-day cap derived from that value rather than by a seconds timeout.
            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_ADD_SCHEMA,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    /**
     * Builds the key the status poll is keyed on, e.g. ("ns", "t1", "idx") gives "ns.t1.idx"; a
     * null part is concatenated as the text "null".
     */
    public String getSearchIndexFullName(String namespace, String dataTable, String index) {
        return namespace + "." + dataTable + "." + index;
    }

    // Polls the operation status until no IDC is left undone, the deadline passes or retries run out
    private void blockingAndWaitForSuccess(final String tableName, final AsyncDDLType type,
            int blockTimeInSecond) throws LindormException {
        long startTime = System.currentTimeMillis();
        long blockTimeInMs = blockTimeInSecond;
        // Integer.MAX_VALUE is used as milliseconds as it stands, because multiplying it by 1000
        // in int arithmetic would overflow; any other value is converted, e.g. 30 seconds gives
        // 30000 ms.
        if (blockTimeInSecond != Integer.MAX_VALUE) {
            blockTimeInMs = blockTimeInSecond * MILLIS_IN_SECONDS;
        }

        // Takes the larger of the configured retry cap and how many pauses fit in the wait; e.g.
        // 30000 ms with a 1000 ms pause gives max(maxRetryDDL, 30), and a zero pause leaves only
        // maxRetryDDL.
        long retries = Math.max(this.maxRetryDDL, ddlPause == 0 ? 0 : blockTimeInMs / ddlPause);
        long deadline = startTime + blockTimeInMs;
        for (int i = 0; i < retries; i++) {
            long remaining = deadline - System.currentTimeMillis();
            // The deadline is checked before each sleep, so the loop can end on time even when
            // retries remain.
            if (remaining <= 0) {
                throw new LindormException("Timed out when waiting for table: " + tableName
                                           + " to finish operation: " + type);
            }
            try {
                long sleepTime = ddlPause;
                // After the first 61 polls the pause grows tenfold, e.g. 1000 ms becomes 10000 ms,
                // so long operations are polled less often.
                if (i > 60) {
                    sleepTime = ddlPause * 10;
                }
                // Caps the sleep at the time left so the last poll does not overshoot the
                // deadline.
                sleepTime = sleepTime < remaining ? sleepTime : remaining;
                Thread.sleep(sleepTime);
                Pair<Integer, Integer> status = getOperationStatus(tableName, type);
                // The first value is the number of undone IDCs and the second the total; zero
                // undone means the operation finished everywhere.
                if (status.getFirst() == 0) {
                    return;
                } else {
                    LOG.info("Progess of operation for : " + type + " " + tableName
                        + ", undone idcs : " + status.getFirst() + " total idcs : "
                        + status.getSecond());
                }
            } catch (LindormException e) {
                // A failed status query is only logged and uses up one retry; polling goes on with
                // the next iteration.
                LOG.warn("failed to get table status for " + tableName + ", operation type: "
                         + type + ", Retry count : " + i, e);
            } catch (InterruptedException e) {
                throw new LindormException("Interrupt while waiting for " + tableName
                                           + " ddl operation to finish ", e);
            }
        }
        // Reached when every retry ran without seeing zero undone IDCs before the deadline.
        throw new LindormException("Retry exhausted for table operation " + tableName
                                   + " Max wait time : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns the pair of undone and total IDC counts for one asynchronous DDL type on the given
     * dotted index name.
     */
    private Pair<Integer, Integer> getOperationStatus(final String collection, final AsyncDDLType type)
                                                                                                     throws LindormException {
        checkOpen();
        try {
            if (collection == null || collection.isEmpty()) {
                // This check sits inside the try, so its exception is caught below and wrapped in
                // another LindormException.
                throw new LindormException("The name of the search index is null or emtpy.");
            }

            // Uses the CHECKSTATE operation type, unlike the MODIFY type of the requests being
            // waited on.
            LServerCallable<Pair<Integer, Integer>> getOperationStatusCallable = new LServerCallable<Pair<Integer, Integer>>(
                OperationContext.OperationType.CHECKSTATE) {

                @Override
                public Pair<Integer, Integer> call() throws Exception {
                    return server.getSearchIndexOperationStatus(collection, type);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                getOperationStatusCallable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void deleteSearchIndexSchema(String tableName, String indexName, final String elementPath)
                                                                                                        throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> deleteFieldTypeCallable = new LServerCallable<Void>(
                OperationContext.OperationType.MODIFY) {

                @Override
                public Void call() throws Exception {
                    // Removes the element at elementPath; this overload has no jsonMap argument.
                    server.deleteSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName,
                        elementPath);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                deleteFieldTypeCallable);
            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_DELETE_SCHEMA,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void modifySearchIndexSchema(String tableName, String indexName, String elementPath,
                                        String value) throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> replaceFieldTypeCallable = new LServerCallable<Void>(
                OperationContext.OperationType.MODIFY) {

                @Override
                public Void call() throws Exception {
                    // Sends value as the replacement for the element at elementPath.
                    server.modifySearchIndexSchema(LindormSearchAdminService.this.namespace, tableName, indexName,
                        elementPath, value);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                replaceFieldTypeCallable);
            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_MODIFY_SCHEMA,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void addSearchIndexConfig(String tableName, String indexName, String elementPath) throws LindormException {
        // Delegates with a null jsonMap to the four-argument config overload.
        addSearchIndexConfig(tableName, indexName, elementPath, null);
    }

    @Override
    public void addSearchIndexConfig(String tableName, String indexName, final String elementPath, final String jsonMap)
                                                                                                                         throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> addConfigCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {

                @Override
                public Void call() throws Exception {
                    server.addSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName,
                        elementPath, jsonMap);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser)
                    .withRetries(addConfigCallable);

            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_ADD_CONFIG,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void deleteSearchIndexConfig(String tableName, String indexName, final String elementPath)
                                                                                                        throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> deleteConfigCallable = new LServerCallable<Void>(OperationContext.OperationType.MODIFY) {

                @Override
                public Void call() throws Exception {
                    server.deleteSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName,
                        elementPath);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                deleteConfigCallable);
            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_DELETE_CONFIG,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void modifySearchIndexConfig(String tableName, String indexName, String elementPath,
                                        String value) throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> modifyConfigCallable = new LServerCallable<Void>(
                OperationContext.OperationType.MODIFY) {

                @Override
                public Void call() throws Exception {
                    server.modifySearchIndexConfig(LindormSearchAdminService.this.namespace, tableName, indexName,
                        elementPath, value);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                modifyConfigCallable);
            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_MODIFY_CONFIG,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void reloadSearchIndex(String tableName, String indexName) throws LindormException {
        checkOpen();
        try {
            LServerCallable<Void> reloadSearchIndexCallable = new LServerCallable<Void>(
                OperationContext.OperationType.RELOAD) {

                @Override
                public Void call() throws Exception {
                    server.reloadSearchIndex(LindormSearchAdminService.this.namespace, tableName, indexName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                reloadSearchIndexCallable);
            blockingAndWaitForSuccess(getSearchIndexFullName(namespace, tableName, indexName),
                AsyncDDLType.SEARCH_INDEX_RELOAD,
                Integer.MAX_VALUE);
        } catch (Exception t) {
            throw new LindormException(t);
        }
    }

    @Override
    public String describeSearchIndexSchema(final String tableName, final String indexName, final SearchFileType type)
                                                                                                                       throws LindormException {
        checkOpen();
        try {
            // A read-only DESCRIBE call: the returned string comes straight from the retrying
            // caller with no status polling.
            LServerCallable<String> callable = new LServerCallable<String>(OperationContext.OperationType.DESCRIBE) {

                @Override
                public String call() throws Exception {
                    return server.describeSearchIndexSchema(LindormSearchAdminService.this.namespace, tableName,
                        indexName, type);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                callable);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    @Override
    public String describeSearchIndexConfig(final String tableName, final String indexName, final SearchFileType type)
                                                                                                                       throws LindormException {
        checkOpen();
        try {
            LServerCallable<String> callable = new LServerCallable<String>(OperationContext.OperationType.DESCRIBE) {

                @Override
                public String call() throws Exception {
                    // The SearchFileType argument is forwarded to the server unchanged.
                    return server.describeSearchIndexConfig(LindormSearchAdminService.this.namespace, tableName,
                        indexName, type);
                }
            };

            return lconnection.getDDLRetryingCaller(systemOperationTimeout, doAsUser).withRetries(
                callable);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }
}
