/*
 * Client-side implementation of the wide-column data and schema API: single and batch gets, puts,
 * deletes, appends and increments, conditional mutations and scans, each in blocking, callback and
 * Future forms, plus table, family and external index administration. Most data calls build a
 * WOperation holding the row key and timeouts, wrap the matching server method in an
 * LServerCallable, and run it through a RequestSender that adds retries, tracing, table metrics,
 * cache eviction on missing tables and exception wrapping. Every Future form wraps its callback
 * form around a ClientCompletableFuture. Puts can be held per table in an AutoFlushContext buffer
 * until a size limit or flushCommits sends them. Failed blocking gets can be replaced by
 * placeholder results when a SilenceRequestLimiter is configured, and schema changes are checked
 * so each table keeps one ROW key and one COL value column, both VARBINARY, with dynamic columns
 * on.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ConfigUtil;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.Threads;
import com.alibaba.lindorm.client.core.utils.WideColumnUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.HotColdMergeScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.SilenceRequestLimiter;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutationResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRow;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.WSilenceResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WTimeRange;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LindormWideColumnService extends BasicDDLService implements WideColumnService {

  /**
   * General service log; the hot/cold scanner choice debug lines and the silence configuration
   * notice are written here.
   */
  public static final Log LOG = LogFactory.getLog(LindormWideColumnService.class);
  /**
   * Separate logger named after the class plus a #wget suffix; in this class it carries the
   * warnings for failed gets that were silenced, so their level can be set apart from the main
   * log.
   */
  public static final Log WGET_LOG = LogFactory.getLog(LindormWideColumnService.class + "#wget");

  /**
   * Fixed name of the single VARBINARY primary-key column of every wide-column table; the
   * validators add it when absent and reject any other name or type.
   */
  public static final String UNIFIED_PK_COLUMN_NAME = "ROW";
  /**
   * Fixed name of the single VARBINARY value column; the validators bind it to the first family
   * and reject any other name or type.
   */
  public static final String UNIFIED_NON_PK_COLUMN_NAME = "COL";

  /**
   * Process-wide counter used by the one-argument constructor to give each service a distinct
   * default name, e.g. the first becomes WideColumnService1 and the second WideColumnService2.
   */
  private static AtomicInteger wideColumnServiceCount = new AtomicInteger(0);

  /**
   * Per-table state for client-side write buffering: puts gather in writeBuffer until their
   * estimated size passes bufferSize or a flush is forced. writeToBufferOrCommit changes
   * writeBuffer and currentBufferSize only while holding the context's monitor.
   */
  private static class AutoFlushContext {
    private static final boolean AUTO_FLUSH_DEFAULT = true;
    private static final boolean CLEAR_BUFFER_ON_FAILURE_DEFAULT = true;
    /**
     * 2 MiB, i.e. 2,097,152 bytes of estimated put size a buffered table may hold before the next
     * buffered write sends everything.
     */
    private static final int WRITE_BUFFER_SIZE_DEFAULT = 2 * 1024 * 1024;
    int bufferSize = WRITE_BUFFER_SIZE_DEFAULT;
    /**
     * Running sum of getEstimateSize over the buffered puts; set back to zero each time the buffer
     * is taken for sending.
     */
    AtomicInteger currentBufferSize = new AtomicInteger(0);
    boolean clearBufferOnFailure = CLEAR_BUFFER_ON_FAILURE_DEFAULT;
    /**
     * Defaults to true, so a freshly created context keeps sending each put straight away until
     * autoFlush is switched off.
     */
    boolean autoFlush = AUTO_FLUSH_DEFAULT;
    /**
     * Swapped for a new list rather than cleared when flushing, so the taken list can be sent
     * after the lock is released.
     */
    ArrayList<WPut> writeBuffer = new ArrayList<>();
  }

  /**
   * Keyed by table name. An entry appears only once a setter creates it, so put and batchPut on a
   * table never configured go straight to the server.
   */
  private ConcurrentMap<String, AutoFlushContext> autoFlushContexts = new ConcurrentSkipListMap<>();

  /**
   * Null while silencing is off. Volatile because config reloads replace it while gets read it;
   * get copies it to a local once per call.
   */
  private volatile SilenceRequestLimiter silenceRequestLimiter = null;

  /**
   * Leaves all setup to the superclass's no-argument constructor; no route prefetch and no silence
   * limiter are set up on this path.
   */
  public LindormWideColumnService() {
    super();
  }

  public LindormWideColumnService(LindormClientConfig conf) throws LindormException {
    this(conf, "WideColumnService" + wideColumnServiceCount.incrementAndGet());
  }

  public LindormWideColumnService(LindormClientConfig conf, String serviceName) throws LindormException {
    super(conf, serviceName);
    // Route cache prefetch is opt-in through lindorm.client.prefetch.routecache and is off unless
    // that key is true.
    if (conf.getBoolean("lindorm.client.prefetch.routecache", false)) {
      prefetchRouteCache(null);
    }
    // Runs after the superclass constructor has set serviceName, from which the limiter's
    // per-service config keys are built.
    loadSilenceRequestLimiter(conf);
  }

  @Override
  public void close() {
    // Only delegates to the superclass; puts still held in any write buffer are not sent by this
    // call, flushCommits is the path that sends them.
    super.close();
  }

  /**
   * Template for one server request: a subclass supplies buildCall to wrap the server method and
   * parseResult to turn its response into the caller's type, while execute and executeAsync add
   * retries, tracing, table metrics, cache eviction and exception wrapping. Each data method
   * builds a fresh anonymous subclass that captures its request objects as finals.
   */
  protected abstract class RequestSender<Result, Response extends Attributes> {
    protected String tableName;
    protected WOperation wOperation;
    protected OperationType operationType;

    public RequestSender(String tableName,
                  WOperation wOperation,
                  OperationType operationType) {
      this.tableName = tableName;
      this.wOperation = wOperation;
      this.operationType = operationType;
    }

    /**
     * Called once per execute or executeAsync; the returned callable is what the retrying caller
     * invokes, possibly more than once.
     */
    protected abstract LServerCallable<Response> buildCall();
    /**
     * Runs only after a response has arrived; on the async path it runs inside
     * AsyncHandler.onComplete.
     */
    protected abstract Result parseResult(Response response);

    /**
     * Blocking path: times the call from before startOperation, runs the callable with DML retries
     * bounded by the operation and glitch timeouts of the WOperation, parses the response and
     * records success metrics for at least one row.
     */
    public Result execute() throws LindormException {
      long start = System.currentTimeMillis();
      startOperation(this.tableName, this.operationType);
      // Obtained before the try, so a failure here propagates as thrown, without being wrapped,
      // metered or reported to endOperationExceptionally.
      RetryingCaller<Response> caller = getLConnection().getDMLRetryingCaller(
              wOperation.getOperationTimeout(),
              wOperation.getGlitchTimeout(),
              doAsUser);
      try {
        LServerCallable<Response> call = buildCall();
        Response response = caller.withRetries(call);
        // Response attributes are applied to the operation before the result is parsed.
        wOperation.handleResultAttributes(wOperation, response);
        Result result = parseResult(response);
        // Floors the metered row count at one, so an override returning 0 still counts one row; a
        // three-put batch whose override returns puts.size() meters 3.
        int rows = Math.max(1, getNumberOfRowsAffected(response));
        getLConnection().getTableMetricsManager().onOperationSuccess(namespace,
                this.tableName,
                operationType,
                System.currentTimeMillis() - start,
                rows);
        // Tracing is closed as successful only after parsing and metrics; a parse failure falls
        // into the catch and is reported as an error instead.
        endOperationSuccessfully(tableName, caller);
        return result;
      } catch (Throwable e) {
        // Drops the namespace/table entry from the metadata cache so the next request reloads the
        // table's metadata instead of reusing the cached copy.
        if (e instanceof TableNotFoundException) {
          getLConnection().getTableMetaCache().removeTable(namespace, tableName);
        }
        String msg = wOperation.buildErrorMsg(operationType, e, System.currentTimeMillis() - start);
        LindormException exception = new LindormException(msg);
        // The original exception is chained as the cause only when isInitCauseBy is set; otherwise
        // only the message built from it reaches the caller.
        if (isInitCauseBy()) {
          exception.initCause(e);
        }
        getLConnection().getTableMetricsManager().onOperationError(namespace,
                tableName,
                operationType,
                exception);
        endOperationExceptionally(tableName, caller, e);
        throw exception;
      }
    }

    /**
     * Bridges the raw response callback of the retrying caller to the user's typed callback,
     * repeating execute's tracing, metrics, cache eviction and error wrapping on the completion
     * path.
     */
    private class AsyncHandler extends AsyncCallback<Response> {
      private AsyncCallback<Result> userCallback;
      protected Object traceContext;
      protected long startTime;
      private final RetryingCaller<Response> caller;

      public AsyncHandler(AsyncCallback<Result> userCallback,
                          Object context,
                          long startTime,
                          RetryingCaller<Response> caller) {
        this.userCallback = userCallback;
        this.traceContext = context;
        this.startTime = startTime;
        this.caller = caller;
      }

      @Override
      public void onComplete(Response response) {
        // Tracing is closed before parsing; an exception thrown by parseResult, metrics or the
        // user's onComplete leaves this method rather than reaching onError.
        endOperationAsyncSuccessfully(traceContext, tableName, caller);
        wOperation.handleResultAttributes(wOperation, response);
        Result result = parseResult(response);
        int rows = Math.max(1, getNumberOfRowsAffected(response));
        getLConnection().getTableMetricsManager().onOperationSuccess(namespace,
                tableName,
                operationType,
                System.currentTimeMillis() - startTime,
                rows);
        userCallback.onComplete(result);
      }

      @Override
      public void onError(Throwable e) {
        // Same metadata cache eviction as the blocking path, done before the error is wrapped.
        if (e instanceof TableNotFoundException) {
          getLConnection().getTableMetaCache().removeTable(namespace, tableName);
        }
        endOperationAsyncExceptionally(traceContext, tableName, caller, e);
        String msg = wOperation.buildErrorMsg(operationType, e,
                System.currentTimeMillis() - startTime);
        LindormException lindormException = new LindormException(msg);
        if (isInitCauseBy()) {
          lindormException.initCause(e);
        }
        getLConnection().getTableMetricsManager().onOperationError(namespace,
                tableName,
                operationType,
                lindormException);
        // The user's onError receives the wrapped LindormException from this handler, never the
        // raw throwable from the retrying caller.
        userCallback.onError(lindormException);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return userCallback.shouldProcessResultInPool();
      }
    }

    /**
     * Asynchronous path: any throwable while getting the caller, building the callable, starting
     * tracing or submitting goes raw to the user callback's onError instead of being thrown; once
     * submitted, AsyncHandler reports the outcome.
     */
    public void executeAsync(AsyncCallback<Result> userCallback) {
      try {
        RetryingCaller<Response> caller = getLConnection().getDMLRetryingCaller(
                wOperation.getOperationTimeout(),
                wOperation.getGlitchTimeout(),
                doAsUser);
        LServerCallable<Response> call = buildCall();
        // Tracing starts after buildCall, so a build failure never opens a trace context that
        // would have to be closed.
        Object context =  startOperationAsync(this.tableName, this.operationType);
        AsyncHandler actualCallback = new AsyncHandler(userCallback,
                context,
                System.currentTimeMillis(),
                caller);
        caller.withRetriesAsync(call, actualCallback);
      } catch (Throwable e) {
        userCallback.onError(e);
      }
    }

    /**
     * Single-row operations keep the default of 1; batch senders override it with the size of
     * their input list.
     */
    protected int getNumberOfRowsAffected(Response response) {
      return 1;
    }

    /**
     * Default budget is the whole operation timeout; scanAsyncInternal overrides it with the time
     * left for the scan as a whole.
     */
    protected int getRemainingTime() {
      return wOperation.getOperationTimeout();
    }
  }

  /**
   * Asks the server whether the get's row exists under the WEXIST operation type; the reply goes
   * through parseBooleanResult, so true means the response's first result is non-null.
   */
  @Override
  public boolean exists(String tableName, final WGet get) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, get.getRowKey(),
            get.getOperationTimeout(), get.getGlitchTimeout());
    OperationType operationType = OperationType.WEXIST;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildExistsCallable(this.operationType, get, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    return requestSender.execute();
  }

  /**
   * Callback form of exists; setup failures reach the callback's onError rather than being thrown.
   */
  @Override
  public void existsAsync(String tableName, final WGet get, AsyncCallback<Boolean> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, get.getRowKey(),
            get.getOperationTimeout(), get.getGlitchTimeout());
    OperationType operationType = OperationType.WEXIST;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildExistsCallable(this.operationType, get, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  /**
   * Adapts the callback form to a Future: onComplete completes it with the value, onError
   * completes it exceptionally with either the wrapped LindormException or a raw setup error.
   */
  @Override
  public Future<Boolean> existsAsync(String tableName, final WGet get) throws LindormException {
    ClientCompletableFuture<Boolean> clientCompletableFuture = new ClientCompletableFuture<Boolean>();
    this.existsAsync(tableName, get, new AsyncCallback<Boolean>() {
      @Override
      public void onComplete(Boolean aBoolean) {
        clientCompletableFuture.complete(aBoolean);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        // The callback only completes the future, so it reports false to
        // shouldProcessResultInPool.
        return false;
      }
    });

    return clientCompletableFuture;
  }

  /**
   * Maps a mutation response to a flag. A null response, null or empty results, or a null first
   * entry give false; any non-null first entry gives true, whatever it holds. E.g. results [X]
   * give true, [null] and [] give false.
   */
  private boolean parseBooleanResult(WMutationResult wMutationResult) {
    if (wMutationResult == null || wMutationResult.getResults() == null || wMutationResult.getResults().length == 0) {
      return false;
    }

    if (wMutationResult.getResults()[0] == null) {
      return false;
    }

    return true;
  }

  /**
   * Each build*Callable wraps one server method in an LServerCallable bound to the operation and
   * its type, so the retrying caller can call it again with the same arguments.
   */
  private LServerCallable<WMutationResult> buildExistsCallable(final OperationType operationType,
                                                               final WGet rGet,
                                                               final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.exists(rGet, wOperation);
      }
    };
  }

  /**
   * Serves a get that asked for hot/cold merging: when the named families have a cold/hot boundary
   * and the get's time range contains the boundary timestamp, it first reads only from the
   * boundary up, and reads the full range only if that first read finds nothing.
   */
  private WResult hotColdMergeGet(String tableName, WGet get) throws LindormException {
    try {
      // Works on a copy with merging switched off, so the nested get calls take the normal request
      // path instead of coming back here.
      WGet actualGet = new WGet(get);
      actualGet.setHotColdAutoMerge(false);
      // Boundary is looked up for the families the get names; null means none applies and the get
      // runs once over its own range.
      Long boundaryDiff = getColdHotBoundary(tableName, get.getFamilyMap().keySet());
      if (boundaryDiff == null) {
        return get(tableName, actualGet);
      }
      // The boundary is held as an age in milliseconds; e.g. with an age of 86,400,000 ms (one
      // day) at time T, boundaryTs is T minus 86,400,000 and the first read covers only cells from
      // then on.
      long boundaryTs = System.currentTimeMillis() - boundaryDiff;
      if (actualGet.getTimeRange().withinTimeRange(boundaryTs)) {
        // The requested range is saved before narrowing so the second read can restore its min and
        // max.
        WTimeRange timeRange = actualGet.getTimeRange();
        actualGet.setTimeRange(boundaryTs, timeRange.getMax());
        WResult result = get(tableName, actualGet);
        // A null or empty result from the narrowed read triggers a second read over the whole
        // requested range; a non-empty narrowed result is returned without looking at older cells.
        if (result == null || result.isEmpty()) {
          actualGet.setTimeRange(timeRange.getMin(), timeRange.getMax());
          result = get(tableName, actualGet);
        }
        return result;
      } else {
        return get(tableName, actualGet);
      }
    } catch (IOException e) {
      throw new LindormException(e);
    }
  }

  /**
   * Blocking single-row read. With silencing configured, a failed read may return a WSilenceResult
   * holding only the row key instead of throwing, as the limiter decides.
   */
  @Override
  public WResult get(String tableName, final WGet get) throws LindormException {
    if (get.isHotColdAutoMerge()) {
      return hotColdMergeGet(tableName, get);
    }
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, get.getRowKey(),
            get.getOperationTimeout(), get.getGlitchTimeout());
    boolean silenceError = false;
    boolean hasError = false;
    // Read once so the whole call, including the finally block, uses the same limiter even if a
    // config reload replaces the field meanwhile.
    SilenceRequestLimiter limiter = silenceRequestLimiter;
    PassiveMetrics metrics = this.getLConnection().getPassiveMetrics();
    try {
      OperationType operationType = OperationType.WGET;
      RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
              tableName, wOperation, operationType) {
        @Override
        protected LServerCallable<WMutationResult> buildCall() {
          return buildGetCallable(operationType, get, wOperation);
        }

        @Override
        protected WResult parseResult(WMutationResult response) {
          return parseSingleRResult(response);
        }
      };
      return requestSender.execute();
    } catch (LindormException e) {
      hasError = true;
      if (limiter != null) {
        // When the limiter allows it, the error is logged to the wget log and a placeholder
        // returned; otherwise the original exception is rethrown.
        if (limiter.shouldSilence()) {
          silenceError = true;
          WGET_LOG.warn("Silence error for " + get + " , error=" + e.getMessage());
          return constructSilenceRequest(get);
        }
      }
      throw e;
    } finally {
      if (limiter != null)  {
        limiter.onRequest();
      }

      if (metrics != null) {
        metrics.onSilenceRequest(hasError, silenceError);
      }
    }
  }

  /**
   * Placeholder for a silenced failure: an empty row carrying only the requested row key, of type
   * WSilenceResult.
   */
  private WResult constructSilenceRequest(WGet get) {
    return new WSilenceResult(new WRow(get.getRowKey()));
  }

  /**
   * Callback form of get; it applies neither hot/cold merging nor error silencing.
   */
  @Override
  public void getAsync(String tableName, final WGet get, AsyncCallback<WResult> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, get.getRowKey(),
            get.getOperationTimeout(), get.getGlitchTimeout());
    OperationType operationType = OperationType.WGET;
    RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildGetCallable(this.operationType, get, this.wOperation);
      }

      @Override
      protected WResult parseResult(WMutationResult response) {
        return parseSingleRResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<WResult> getAsync(String tableName, final WGet get) throws LindormException {
    ClientCompletableFuture<WResult> clientCompletableFuture = new ClientCompletableFuture<WResult>();
    this.getAsync(tableName, get, new AsyncCallback<WResult>() {
      @Override
      public void onComplete(WResult wResult) {
        clientCompletableFuture.complete(wResult);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  /**
   * Returns the first result cast to WResult, or null when the response or its results are null or
   * empty; a null first entry also yields null.
   */
  private WResult parseSingleRResult(WMutationResult wMutationResult) {
    if (wMutationResult == null || wMutationResult.getResults() == null || wMutationResult.getResults().length == 0) {
      return null;
    }

    return (WResult) wMutationResult.getResults()[0];
  }

  private LServerCallable<WMutationResult> buildGetCallable(final OperationType operationType,
                                                            final WGet rGet,
                                                            final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.get(rGet, wOperation);
      }
    };
  }

  /**
   * Sends all gets in one server request and returns one WResult per entry in the order of the
   * response; null or empty input returns null without any request.
   */
  @Override
  public WResult[] batchGet(String tableName, final List<WGet> gets) throws LindormException {
    if (gets == null || gets.size() == 0) {
      return null;
    }

    // A random element supplies the row key and the operation and glitch timeouts for the whole
    // batch; other gets' timeouts are not consulted.
    WGet g = gets.get(Threads.getFastRandom(gets.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, g.getRowKey(),
            g.getOperationTimeout(), g.getGlitchTimeout());
    OperationType operationType = OperationType.WGET;
    RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchGetCallable(this.operationType, gets, this.wOperation);
      }

      @Override
      protected WResult[] parseResult(WMutationResult response) {
        return parseRResultArray(response);
      }

      // Meters one row per requested get rather than per returned result.
      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return gets.size();
      }
    };

    return requestSender.execute();
  }

  /**
   * Null or empty input completes the callback with null right away. Unlike batchGet, the first
   * get, not a random one, supplies the row key and timeouts.
   */
  @Override
  public void batchGetAsync(String tableName, final List<WGet> gets, AsyncCallback<WResult[]> callback) throws LindormException {
    if(gets == null || gets.size() == 0) {
      callback.onComplete(null);
      return;
    }

    WOperation wOperation = new WOperation(this, getNamespace(), tableName, gets.get(0).getRowKey(),
            gets.get(0).getOperationTimeout(), gets.get(0).getGlitchTimeout());
    OperationType operationType = OperationType.WGET;
    RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchGetCallable(this.operationType, gets, this.wOperation);
      }

      @Override
      protected WResult[] parseResult(WMutationResult response) {
        return parseRResultArray(response);
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return gets.size();
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<WResult[]> batchGetAsync(String tableName, List<WGet> list) throws LindormException {
    ClientCompletableFuture<WResult[]> clientCompletableFuture = new ClientCompletableFuture<WResult[]>();
    this.batchGetAsync(tableName, list, new AsyncCallback<WResult[]>() {
      @Override
      public void onComplete(WResult[] wResults) {
        clientCompletableFuture.complete(wResults);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  /**
   * Copies each entry of the response results into a WResult array of the same length, casting
   * each; a null response gives null and null entries stay null.
   */
  private WResult[] parseRResultArray(WMutationResult wMutationResult) {
    if (wMutationResult == null) {
      return null;
    }

    WResult[] rResults = new WResult[wMutationResult.getResults().length];
    for (int i = 0; i < wMutationResult.getResults().length; ++i) {
      rResults[i] = (WResult) wMutationResult.getResults()[i];
    }

    return rResults;
  }

  private LServerCallable<WMutationResult> buildBatchGetCallable(final OperationType operationType,
                                                                 final List<WGet> rGets,
                                                                 final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.batchGet(rGets, wOperation);
      }
    };
  }

  /**
   * Looks up the cold/hot boundary configured for the given families.
   */
  private Long getColdHotBoundary(String tableName, Set<byte[]> cfs) throws LindormException {
    try {
      // Prefers the cached table metadata; only on a cache miss is the metadata loaded through
      // getTableMeta.
      TableMeta tableMeta = getLConnection().getTableMetaCache().getTable(getNamespace(), tableName);
      if (tableMeta == null) {
        tableMeta = getTableMeta(tableName);
      }
      // May return null, which both hot/cold callers read as no boundary for these families.
      return tableMeta.getColdHotBoundary(cfs);
    } catch (IOException e) {
      throw new LindormException(e);
    }
  }

  /**
   * Picks the scanner for a scan with hot/cold merging on: a HotColdMergeScanner only when a
   * boundary exists and the scan's time range contains now minus that boundary; otherwise a plain
   * WScanner over the unchanged scan.
   */
  private WScanner getHotColdMergeScanner(String tableName, WScan wScan) throws LindormException {
    Long boundaryDiff = getColdHotBoundary(tableName, wScan.getFamilyMap().keySet());
    if (boundaryDiff == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(HotColdMergeScanner.class.getSimpleName() + " for table:" + tableName + " scan:" + wScan +
                " not take effect");
      }

      return new WScanner(this, wScan, tableName);
    }
    long boundaryTs = System.currentTimeMillis() - boundaryDiff;
    if (wScan.getTimeRange().withinTimeRange(boundaryTs)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("use :" + HotColdMergeScanner.class.getSimpleName() + " for table:" + tableName + " scan:" + wScan);
      }
      // The merge scanner receives the absolute boundary timestamp, fixed when the scanner is
      // created.
      return new HotColdMergeScanner(this, wScan, tableName, boundaryTs);
    } else {
      return new WScanner(this, wScan, tableName);
    }
  }

  /**
   * Builds a scanner bound to this service and table; when merging is requested the choice goes
   * through getHotColdMergeScanner.
   */
  @Override
  public WScanner getScanner(String tableName, WScan wScan) throws LindormException {
    if (wScan.isHotColdAutoMerge()) {
      return getHotColdMergeScanner(tableName, wScan);
    }
    return new WScanner(this, wScan, tableName);
  }

  /**
   * Buffered when the table has a context with autoFlush off; otherwise sent at once through
   * doPut. A table with no context always sends directly.
   */
  @Override
  public void put(String tableName, WPut put) throws LindormException {
    AutoFlushContext context = getAutoFlushContext(tableName, false);
    if (context != null && (!context.autoFlush)) {
      // Goes through the same buffer path as batchPut, so one put may also trigger sending
      // everything already buffered for the table.
      writeToBufferOrCommit(tableName, context, Arrays.asList(put), false);
      return;
    }

    doPut(tableName, put);
  }

  /**
   * Unbuffered single put under the WPUT operation type; the response is not inspected beyond
   * RequestSender's handling.
   */
  private void doPut(String tableName, final WPut put) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, put.getRowKey(),
            put.getOperationTimeout(), put.getGlitchTimeout());
    OperationType operationType = OperationType.WPUT;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildPutCallable(this.operationType, put, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }
    };
    requestSender.execute();
  }

  /**
   * Always sends directly, whatever write buffering is configured for the table.
   */
  @Override
  public void putAsync(String tableName, final WPut put, AsyncCallback<Void> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, put.getRowKey(),
            put.getOperationTimeout(), put.getGlitchTimeout());
    OperationType operationType = OperationType.WPUT;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName,
            wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildPutCallable(this.operationType, put, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Void> putAsync(String tableName, WPut put) throws LindormException {
    ClientCompletableFuture<Void> clientCompletableFuture = new ClientCompletableFuture<Void>();
    this.putAsync(tableName, put, new AsyncCallback<Void>() {
      @Override
      public void onComplete(Void aVoid) {
        clientCompletableFuture.complete(aVoid);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildPutCallable(final OperationType operationType,
                                                            final WPut put,
                                                            final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.put(put, wOperation);
      }
    };
  }

  /**
   * Sends the puts in one request and fills results, which must be as long as puts, with the
   * per-put outcomes; afterwards the first slot holding a Throwable is thrown.
   */
  @Override
  public void batchPut(String tableName, final List<WPut> puts, final Object[] results) throws LindormException {
    if (puts == null || puts.size() == 0) {
      return;
    }

    // The results array is the caller's output; a length mismatch is rejected before any request
    // is sent.
    if (results.length != puts.size()) {
      throw new LindormException("Results size is not equal with puts size, tableName=" + tableName);
    }

    // we just randomly pick one for timeout
    WPut p = puts.get(Threads.getFastRandom(puts.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, p.getRowKey(),
            p.getOperationTimeout(), p.getGlitchTimeout());
    // Has the server report per-put failures as entries of the results array, which the loop at
    // the end turns into an exception.
    wOperation.setReturnExceptionInResults(true);
    OperationType operationType = OperationType.WPUT;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {

      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchPutCallable(this.operationType, puts, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        // Copies as many entries as the server returned, by index; slots beyond that keep their
        // previous contents.
        Object[] retFromServer = response.getResults();
        for (int i = 0; i < retFromServer.length; ++i) {
          results[i] = retFromServer[i];
        }

        return null;
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return puts.size();
      }
    };

    try {
      requestSender.execute();
    } catch (LindormException e) {
      // When the whole request fails, every slot still null gets the wrapped exception, so each
      // put has an outcome; e.g. three puts failing before any response leave [e, e, e].
      for (int i = 0; i < results.length; ++i) {
        if (results[i] == null) {
          results[i] = e;
        }
      }
    }

    // Scans in put order and throws for the first slot holding a Throwable: a LindormException as
    // is, anything else wrapped; slots with other values count as success.
    for (int i = 0; i < results.length; ++i) {
      if (results[i] instanceof LindormException) {
        throw (LindormException) results[i];
      }
      if (results[i] instanceof Throwable) {
        throw new LindormException((Throwable) results[i]);
      }
    }
  }

  /**
   * Same buffering rule as put: buffered when autoFlush is off for a configured table, otherwise
   * sent at once through doBatchPut.
   */
  @Override
  public void batchPut(String tableName, final List<WPut> puts) throws LindormException {
    AutoFlushContext context = getAutoFlushContext(tableName, false);
    if (context != null && (!context.autoFlush)) {
      writeToBufferOrCommit(tableName, context, puts, false);
      return;
    }

    doBatchPut(tableName, puts);
  }

  /**
   * Adds puts to the table's buffer and, when forced, when autoFlush is on, or when the buffered
   * estimate passes bufferSize, takes the whole buffer and sends it with doBatchPut.
   */
  private void writeToBufferOrCommit(String tableName, AutoFlushContext context, List<WPut> puts, boolean forceCommit) throws LindormException {
    assert context != null;
    // Estimated sizes are summed before taking the lock; the sum is truncated to int when added to
    // the counter.
    long heapSize = 0;
    for (WPut put : puts) {
      heapSize += put.getEstimateSize();
    }
    ArrayList<WPut> goingToCommits = null;
    int newSize = -1;

    // The counter and list change together under the context's monitor, so concurrent writers see
    // them agree and only one writer takes any given batch.
    synchronized (context) {
      newSize = context.currentBufferSize.addAndGet((int) heapSize);
      context.writeBuffer.addAll(puts);

      // The size test is strictly greater than: with the 2 MiB default, two 1 MiB puts total
      // 2,097,152 and stay buffered, while a third brings 3,145,728 and sends all three.
      if (forceCommit || context.autoFlush || newSize > context.bufferSize) {
        goingToCommits = context.writeBuffer;
        // The list is swapped rather than cleared, so the taken puts are sent after the lock is
        // released and other writers are not blocked during the request.
        context.writeBuffer = new ArrayList<>();
        context.currentBufferSize.set(0);
      }
    }

    // An empty take, such as flushCommits with nothing buffered, sends no request.
    if (goingToCommits != null && !goingToCommits.isEmpty()) {
      boolean success = false;
      try {
        doBatchPut(tableName, goingToCommits);
        success = true;
      } finally {
        // When clearBufferOnFailure is off, a failed send puts the taken puts back into the buffer
        // before the exception propagates; with it on, they are dropped.
        if (!success && !context.clearBufferOnFailure) {
          synchronized (context) {
            context.currentBufferSize.addAndGet(newSize);
            context.writeBuffer.addAll(goingToCommits);
          }
        }
      }
    }
  }

  /**
   * Unbuffered batch put under the WPUT type; null or empty lists send nothing and the response is
   * not inspected.
   */
  private void doBatchPut(String tableName, final List<WPut> puts) throws LindormException {
    if (puts == null || puts.size() == 0) {
      return;
    }

    // we just randomly pick one for timeout
    WPut p = puts.get(Threads.getFastRandom(puts.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, p.getRowKey(),
            p.getOperationTimeout(), p.getGlitchTimeout());

    OperationType operationType = OperationType.WPUT;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchPutCallable(this.operationType, puts, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return puts.size();
      }
    };

    requestSender.execute();
  }

  /**
   * Always sends directly regardless of buffering; null or empty input completes the callback with
   * null without a request.
   */
  @Override
  public void batchPutAsync(String tableName, final List<WPut> puts, AsyncCallback<Void> callback) throws LindormException {
    if (puts == null || puts.size() == 0) {
      callback.onComplete(null);
      return;
    }

    // we just randomly pick one for timeout
    WPut p = puts.get(Threads.getFastRandom(puts.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, p.getRowKey(),
            p.getOperationTimeout(), p.getGlitchTimeout());

    OperationType operationType = OperationType.WPUT;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchPutCallable(this.operationType, puts, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult response) {
        return puts.size();
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Void> batchPutAsync(String tableName, List<WPut> puts) throws LindormException {
    ClientCompletableFuture<Void> clientCompletableFuture = new ClientCompletableFuture<Void>();
    this.batchPutAsync(tableName, puts, new AsyncCallback<Void>() {
      @Override
      public void onComplete(Void aVoid) {
        clientCompletableFuture.complete(aVoid);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildBatchPutCallable(final OperationType operationType,
                                                                 final List<WPut> puts,
                                                                 final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.batchPut(puts, wOperation);
      }
    };
  }

  /**
   * Shorthand for the conditional put with CompareOp.EQUAL.
   */
  @Override
  public boolean checkAndPut(String tableName, byte[] rowKey, byte[] family, byte[] qualifier, byte[] value, final WPut put)
      throws LindormException {
    return checkAndPut(tableName, rowKey, family, qualifier, WCompareFilter.CompareOp.EQUAL, value, put);
  }

  /**
   * Applies the put only if the server's check of rowKey/family/qualifier against value under
   * compareOp passes; returns true when the response's first result is non-null.
   */
  @Override
  public boolean checkAndPut(String tableName, final byte[] rowKey, final byte[] family,
                             final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                             final byte[] value, final WPut put) throws LindormException {
    // The WOperation takes the put's own row key, not the rowKey argument, along with the put's
    // timeouts.
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, put.getRowKey(),
            put.getOperationTimeout(), put.getGlitchTimeout());
    OperationType operationType = OperationType.CHECKANDPUT;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildCheckAndPutCallable(this.operationType, rowKey, family, qualifier, compareOp, value, put, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    return requestSender.execute();
  }

  @Override
  public void checkAndPutAsync(String tableName, byte[] rowKey, byte[] family,
                               byte[] qualifier, byte[] value, final WPut put,
                               AsyncCallback<Boolean> callback) throws LindormException {
    checkAndPutAsync(tableName, rowKey, family,
            qualifier, WCompareFilter.CompareOp.EQUAL, value,
            put, callback);
  }

  @Override
  public void checkAndPutAsync(String tableName, final byte[] rowKey, final byte[] family,
                               final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                               final byte[] value, final WPut put,
                               AsyncCallback<Boolean> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, put.getRowKey(),
            put.getOperationTimeout(), put.getGlitchTimeout());
    OperationType operationType = OperationType.CHECKANDPUT;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildCheckAndPutCallable(this.operationType, rowKey, family, qualifier, compareOp, value, put, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Boolean> checkAndPutAsync(String tableName, byte[] rowKey, byte[] family,
                                          byte[] qualifier, byte[] value, WPut put) throws LindormException {
    return checkAndPutAsync(tableName, rowKey, family,
            qualifier, WCompareFilter.CompareOp.EQUAL, value,
            put);
  }

  @Override
  public Future<Boolean> checkAndPutAsync(String tableName, final byte[] rowKey, final byte[] family,
                                          final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                                          final byte[] value, final WPut put) throws LindormException {
    ClientCompletableFuture<Boolean> clientCompletableFuture = new ClientCompletableFuture<Boolean>();
    checkAndPutAsync(tableName, rowKey, family,
            qualifier, compareOp, value,
            put, new AsyncCallback<Boolean>() {
          @Override
          public void onComplete(Boolean aBoolean) {
            clientCompletableFuture.complete(aBoolean);
          }

          @Override
          public void onError(Throwable e) {
            clientCompletableFuture.completeExceptionally(e);
          }

          @Override
          public boolean shouldProcessResultInPool() {
            return false;
          }
        });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildCheckAndPutCallable(final OperationType operationType, final byte[] rowKey,
                                                                    final byte[] family, final byte[] qualifier,
                                                                    final WCompareFilter.CompareOp compareOp, final byte[] value,
                                                                    final WPut put, final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.checkAndPut(rowKey, family, qualifier, compareOp, value, put, wOperation);
      }
    };
  }

  /**
   * Blocking single delete under the WDELETE type; the response is not inspected.
   */
  @Override
  public void delete(String tableName, final WDelete delete) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(),
            delete.getOperationTimeout(), delete.getGlitchTimeout());
    OperationType operationType = OperationType.WDELETE;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName,
            wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildDeleteCallable(this.operationType, delete, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }
    };
    requestSender.execute();
  }

  @Override
  public void deleteAsync(String tableName, final WDelete delete, AsyncCallback<Void> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(),
            delete.getOperationTimeout(), delete.getGlitchTimeout());
    OperationType operationType = OperationType.WDELETE;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildDeleteCallable(this.operationType, delete, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Void> deleteAsync(String tableName, WDelete delete) throws LindormException {
    ClientCompletableFuture<Void> clientCompletableFuture = new ClientCompletableFuture<Void>();
    this.deleteAsync(tableName, delete, new AsyncCallback<Void>() {
      @Override
      public void onComplete(Void aVoid) {
        clientCompletableFuture.complete(aVoid);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildDeleteCallable(final OperationType operationType,
                                                               final WDelete delete,
                                                               final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.delete(delete, wOperation);
      }
    };
  }

  /**
   * One request for all deletes; null or empty lists return without a request, and a random delete
   * supplies the row key and timeouts.
   */
  @Override
  public void batchDelete(String tableName, final List<WDelete> deletes) throws LindormException {
    if (deletes == null || deletes.size() == 0) {
      return;
    }

    WDelete d = deletes.get(Threads.getFastRandom(deletes.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, d.getRowKey(),
            d.getOperationTimeout(), d.getGlitchTimeout());
    OperationType operationType = OperationType.WDELETE;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchDeleteCallable(this.operationType, deletes, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult response) {
        return deletes.size();
      }
    };

    requestSender.execute();
  }

  @Override
  public void batchDeleteAsync(String tableName, final List<WDelete> deletes, AsyncCallback<Void> callback) throws LindormException {
    // Empty input completes the callback with null, and only if a callback was given.
    if (deletes == null || deletes.size() == 0) {
      if (callback != null) {
        callback.onComplete(null);
      }
      return;
    }

    WDelete d = deletes.get(Threads.getFastRandom(deletes.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, d.getRowKey(),
            d.getOperationTimeout(), d.getGlitchTimeout());
    OperationType operationType = OperationType.WDELETE;
    RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchDeleteCallable(this.operationType, deletes, this.wOperation);
      }

      @Override
      protected Void parseResult(WMutationResult response) {
        return null;
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult response) {
        return deletes.size();
      }
    };
    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Void> batchDeleteAsync(String tableName, List<WDelete> deletes) throws LindormException {
    ClientCompletableFuture<Void> clientCompletableFuture = new ClientCompletableFuture<Void>();
    this.batchDeleteAsync(tableName, deletes, new AsyncCallback<Void>() {
      @Override
      public void onComplete(Void aVoid) {
        clientCompletableFuture.complete(aVoid);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildBatchDeleteCallable(final OperationType operationType,
                                                                    final List<WDelete> deletes,
                                                                    final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.batchDelete(deletes, wOperation);
      }
    };
  }

  /**
   * Shorthand for the conditional delete with CompareOp.EQUAL.
   */
  @Override
  public boolean checkAndDelete(String tableName, byte[] rowKey, byte[] family,
                                byte[] qualifier, byte[] value, WDelete delete) throws LindormException {
    return checkAndDelete(tableName, rowKey, family,
            qualifier, WCompareFilter.CompareOp.EQUAL, value,
            delete);
  }

  /**
   * Conditional delete with the same reply rule as checkAndPut: true when the response's first
   * result is non-null; the delete's own row key and timeouts go into the WOperation.
   */
  @Override
  public boolean checkAndDelete(String tableName, final byte[] rowKey, final byte[] family,
                                final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                                final byte[] value, final WDelete delete) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(),
            delete.getOperationTimeout(), delete.getGlitchTimeout());
    OperationType operationType = OperationType.CHECKANDDELETE;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildCheckAndDeleteCallable(this.operationType, rowKey, family, qualifier, compareOp, value, delete, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    return requestSender.execute();
  }

  @Override
  public void checkAndDeleteAsync(String tableName, byte[] rowKey, byte[] family,
                                  byte[] qualifier, byte[] value, WDelete delete,
                                  AsyncCallback<Boolean> callback) throws LindormException {
    checkAndDeleteAsync(tableName, rowKey, family,
            qualifier, WCompareFilter.CompareOp.EQUAL, value,
            delete, callback);
  }

  @Override
  public void checkAndDeleteAsync(String tableName, final byte[] rowKey, final byte[] family,
                                  final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                                  final byte[] value, final WDelete delete,
                                  AsyncCallback<Boolean> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(),
            delete.getOperationTimeout(), delete.getGlitchTimeout());
    OperationType operationType = OperationType.CHECKANDDELETE;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildCheckAndDeleteCallable(this.operationType, rowKey, family, qualifier, compareOp, value, delete, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Boolean> checkAndDeleteAsync(String tableName, byte[] rowKey, byte[] family,
                                             byte[] qualifier, byte[] value, WDelete delete) throws LindormException {
    return checkAndDeleteAsync(tableName, rowKey, family,
            qualifier, WCompareFilter.CompareOp.EQUAL, value,
            delete);
  }

  @Override
  public Future<Boolean> checkAndDeleteAsync(String tableName, final byte[] rowKey, final byte[] family,
                                             final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
                                             final byte[] value, final WDelete delete) throws LindormException {
    ClientCompletableFuture<Boolean> clientCompletableFuture = new ClientCompletableFuture<Boolean>();
    checkAndDeleteAsync(tableName, rowKey, family,
            qualifier, compareOp, value,
            delete, new AsyncCallback<Boolean>() {
          @Override
          public void onComplete(Boolean aBoolean) {
            clientCompletableFuture.complete(aBoolean);
          }

          @Override
          public void onError(Throwable e) {
            clientCompletableFuture.completeExceptionally(e);
          }

          @Override
          public boolean shouldProcessResultInPool() {
            return false;
          }
        });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildCheckAndDeleteCallable(final OperationType operationType, final byte[] rowKey,
                                                                       final byte[] family, final byte[] qualifier,
                                                                       final WCompareFilter.CompareOp compareOp, final byte[] value,
                                                                       final WDelete delete, final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.checkAndDelete(rowKey, family, qualifier, compareOp, value, delete, wOperation);
      }
    };
  }

  /**
   * Applies all of wRowMutations behind one condition check. Unlike checkAndPut, the rowKey
   * argument is used for the WOperation, while the timeouts come from the mutations object.
   */
  @Override
  public boolean checkAndMutate(String tableName, byte[] rowKey, byte[] family, byte[] qualifier,
                                WCompareFilter.CompareOp compareOp, byte[] value,
                                WRowMutations wRowMutations) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, rowKey,
            wRowMutations.getOperationTimeout(), wRowMutations.getGlitchTimeout());
    OperationType operationType = OperationType.CHECKANDMUTATE;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildCheckAndMutationCallable(this.operationType, rowKey,
                family, qualifier, compareOp, value, wRowMutations, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    return requestSender.execute();
  }

  @Override
  public void checkAndMutateAsync(String tableName, byte[] rowKey, byte[] family, byte[] qualifier,
                                  WCompareFilter.CompareOp compareOp, byte[] value,
                                  WRowMutations wRowMutations, AsyncCallback<Boolean> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, rowKey,
            wRowMutations.getOperationTimeout(), wRowMutations.getGlitchTimeout());
    OperationType operationType = OperationType.CHECKANDMUTATE;
    RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildCheckAndMutationCallable(this.operationType, rowKey,
                family, qualifier, compareOp, value, wRowMutations, this.wOperation);
      }

      @Override
      protected Boolean parseResult(WMutationResult response) {
        return parseBooleanResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<Boolean> checkAndMutateAsync(String tableName, byte[] rowKey, byte[] family, byte[] qualifier,
                                             WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations wRowMutations) throws LindormException {
    ClientCompletableFuture<Boolean> clientCompletableFuture = new ClientCompletableFuture<Boolean>();
    checkAndMutateAsync(tableName, rowKey, family, qualifier, compareOp, value, wRowMutations,
            new AsyncCallback<Boolean>() {
              @Override
              public void onComplete(Boolean aBoolean) {
                clientCompletableFuture.complete(aBoolean);
              }

              @Override
              public void onError(Throwable e) {
                clientCompletableFuture.completeExceptionally(e);
              }

              @Override
              public boolean shouldProcessResultInPool() {
                return false;
              }
            });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildCheckAndMutationCallable(final OperationType operationType, final byte[] rowKey,
                                                                         final byte[] family, final byte[] qualifier,
                                                                         final WCompareFilter.CompareOp compareOp, final byte[] value,
                                                                         final WRowMutations wRowMutations, final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.checkAndMutate(rowKey, family, qualifier, compareOp, value, wRowMutations, wOperation);
      }
    };
  }

  /**
   * Single append; returns the first result of the response as WResult, or null when there is
   * none.
   */
  @Override
  public WResult append(String tableName, final WAppend append) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, append.getRowKey(),
            append.getOperationTimeout(), append.getGlitchTimeout());
    OperationType operationType = OperationType.WAPPEND;
    RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildAppendCallable(this.operationType, append, this.wOperation);
      }

      @Override
      protected WResult parseResult(WMutationResult response) {
        return parseSingleRResult(response);
      }
    };

    return requestSender.execute();
  }

  @Override
  public void appendAsync(String tableName, final WAppend append, AsyncCallback<WResult> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, append.getRowKey(),
            append.getOperationTimeout(), append.getGlitchTimeout());
    OperationType operationType = OperationType.WAPPEND;
    RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(tableName,
            wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildAppendCallable(this.operationType, append, this.wOperation);
      }

      @Override
      protected WResult parseResult(WMutationResult response) {
        return parseSingleRResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<WResult> appendAsync(String tableName, WAppend append) throws LindormException {
    ClientCompletableFuture<WResult> clientCompletableFuture = new ClientCompletableFuture<WResult>();
    this.appendAsync(tableName, append, new AsyncCallback<WResult>() {
      @Override
      public void onComplete(WResult wResult) {
        clientCompletableFuture.complete(wResult);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  /**
   * Null or empty input returns null without a request; a random append supplies the row key and
   * timeouts, and results come back one per entry in response order.
   */
  @Override
  public WResult[] batchAppend(String tableName, final List<WAppend> appends) throws LindormException {
    if (appends == null || appends.isEmpty()) {
      return null;
    }

    WAppend a = appends.get(Threads.getFastRandom(appends.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, a.getRowKey(),
            a.getOperationTimeout(), a.getGlitchTimeout());
    OperationType type = OperationType.WAPPEND;
    RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, type) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchAppendCallable(operationType, appends, this.wOperation);
      }

      @Override
      protected WResult[] parseResult(WMutationResult response) {
        return parseRResultArray(response);
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return appends.size();
      }
    };

    return requestSender.execute();
  }

  @Override
  public void batchAppendAsync(String tableName, final List<WAppend> appends, AsyncCallback<WResult[]> callback) throws LindormException {
    if (appends == null || appends.isEmpty()) {
      callback.onComplete(null);
      return;
    }

    WAppend a = appends.get(Threads.getFastRandom(appends.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, a.getRowKey(),
            a.getOperationTimeout(), a.getGlitchTimeout());
    OperationType type = OperationType.WAPPEND;
    RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, type) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchAppendCallable(operationType, appends, this.wOperation);
      }

      @Override
      protected WResult[] parseResult(WMutationResult response) {
        return parseRResultArray(response);
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return appends.size();
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<WResult[]> batchAppendAsync(String tableName, List<WAppend> appends) throws LindormException {
    ClientCompletableFuture<WResult[]> clientCompletableFuture = new ClientCompletableFuture<WResult[]>();
    this.batchAppendAsync(tableName, appends, new AsyncCallback<WResult[]>() {
      @Override
      public void onComplete(WResult[] wResults) {
        clientCompletableFuture.complete(wResults);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildAppendCallable(final OperationType operationType,
                                                              final WAppend append,
                                                              final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.append(append, wOperation);
      }
    };
  }

  private LServerCallable<WMutationResult> buildBatchAppendCallable(final OperationType operationType,
                                                                   final List<WAppend> appends,
                                                                   final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.batchAppend(appends, wOperation);
      }
    };
  }

  /**
   * Same shape as append under the WINCREMENT type: one request, first result returned or null.
   */
  @Override
  public WResult increment(String tableName, final WIncrement increment) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, increment.getRowKey(),
            increment.getOperationTimeout(), increment.getGlitchTimeout());
    OperationType operationType = OperationType.WINCREMENT;
    RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildIncrementCallable(this.operationType, increment, this.wOperation);
      }

      @Override
      protected WResult parseResult(WMutationResult response) {
        return parseSingleRResult(response);
      }
    };
    return requestSender.execute();
  }

  @Override
  public void incrementAsync(String tableName, final WIncrement increment, AsyncCallback<WResult> callback) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, increment.getRowKey(),
            increment.getOperationTimeout(), increment.getGlitchTimeout());
    OperationType operationType = OperationType.WINCREMENT;
    RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildIncrementCallable(this.operationType, increment, this.wOperation);
      }

      @Override
      protected WResult parseResult(WMutationResult response) {
        return parseSingleRResult(response);
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<WResult> incrementAsync(String tableName, WIncrement increment) throws LindormException {
    ClientCompletableFuture<WResult> clientCompletableFuture = new ClientCompletableFuture<WResult>();
    this.incrementAsync(tableName, increment, new AsyncCallback<WResult>() {
      @Override
      public void onComplete(WResult wResult) {
        clientCompletableFuture.complete(wResult);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  /**
   * Null or empty input returns null; a random increment supplies the row key and timeouts and
   * every increment is metered as a row.
   */
  @Override
  public WResult[] batchIncrement(String tableName, final List<WIncrement> increments) throws LindormException {
    if (increments == null || increments.isEmpty()) {
      return null;
    }

    WIncrement i = increments.get(Threads.getFastRandom(increments.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, i.getRowKey(),
            i.getOperationTimeout(), i.getGlitchTimeout());
    OperationType type = OperationType.WINCREMENT;
    RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, type) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchIncrementCallable(operationType, increments, this.wOperation);
      }

      @Override
      protected WResult[] parseResult(WMutationResult response) {
        return parseRResultArray(response);
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return increments.size();
      }
    };

    return requestSender.execute();
  }

  @Override
  public void batchIncrementAsync(String tableName, final List<WIncrement> increments, AsyncCallback<WResult[]> callback) throws LindormException {
    if (increments == null || increments.isEmpty()) {
      callback.onComplete(null);
      return;
    }

    WIncrement i = increments.get(Threads.getFastRandom(increments.size()));
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, i.getRowKey(),
            i.getOperationTimeout(), i.getGlitchTimeout());
    OperationType type = OperationType.WINCREMENT;
    RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, type) {
      @Override
      protected LServerCallable<WMutationResult> buildCall() {
        return buildBatchIncrementCallable(operationType, increments, this.wOperation);
      }

      @Override
      protected WResult[] parseResult(WMutationResult response) {
        return parseRResultArray(response);
      }

      @Override
      protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
        return increments.size();
      }
    };

    requestSender.executeAsync(callback);
  }

  @Override
  public Future<WResult[]> batchIncrementAsync(String tableName, List<WIncrement> increments) throws LindormException {
    ClientCompletableFuture<WResult[]> clientCompletableFuture = new ClientCompletableFuture<WResult[]>();
    this.batchIncrementAsync(tableName, increments, new AsyncCallback<WResult[]>() {
      @Override
      public void onComplete(WResult[] wResults) {
        clientCompletableFuture.complete(wResults);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  private LServerCallable<WMutationResult> buildIncrementCallable(final OperationType operationType,
                                                                  final WIncrement increment,
                                                                  final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.increment(increment, wOperation);
      }
    };
  }

  private LServerCallable<WMutationResult> buildBatchIncrementCallable(final OperationType operationType,
                                                                       final List<WIncrement> increments,
                                                                       final WOperation wOperation) {
    return new LServerCallable<WMutationResult>(wOperation, operationType) {
      @Override
      public WMutationResult call() throws Exception {
        return server.batchIncrement(increments, wOperation);
      }
    };
  }

  /**
   * Fetches one page of the scan, starting at its start row key, and returns the raw
   * WPartialResult; moving on to later pages is up to the caller.
   */
  public WPartialResult scan(String tableName, WScan wScan) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, wScan.getStartRowKey(),
            wScan.getOperationTimeout(), wScan.getGlitchTimeout());

    OperationType operationType = OperationType.WSCAN;
    RequestSender<WPartialResult, WPartialResult> requestSender = new RequestSender<WPartialResult, WPartialResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WPartialResult> buildCall() {
        return buildScanCallable(this.operationType, wScan, this.wOperation);
      }

      @Override
      protected WPartialResult parseResult(WPartialResult response) {
        return response;
      }
    };

    return requestSender.execute();
  }

  /**
   * Runs a whole scan asynchronously: AsyncScanner gathers each page and requests the next until
   * the scan is finished or the limit is reached, then hands the full list to the callback once.
   */
  @Override
  public void scanAsync(String tableName, final WScan wScan, AsyncCallback<List<WResult>> callback) throws LindormException {
    AsyncScanner asyncScanner = new AsyncScanner(callback, wScan, tableName);
    // The first page is requested with the caller's WScan; later pages use AsyncScanner's own
    // WScan built from it, which the paging updates modify.
    scanAsyncInternal(tableName, wScan, asyncScanner, wScan.getOperationTimeout());
  }

  @Override
  public Future<List<WResult>> scanAsync(final String tableName, final WScan wScan) throws LindormException {
    ClientCompletableFuture<List<WResult>> clientCompletableFuture = new ClientCompletableFuture<List<WResult>>();
    this.scanAsync(tableName, wScan, new AsyncCallback<List<WResult>>() {
      @Override
      public void onComplete(List<WResult> wResults) {
        clientCompletableFuture.complete(wResults);
      }

      @Override
      public void onError(Throwable e) {
        clientCompletableFuture.completeExceptionally(e);
      }

      @Override
      public boolean shouldProcessResultInPool() {
        return false;
      }
    });

    return clientCompletableFuture;
  }

  /**
   * Callback that gathers results across pages. Each onComplete merges the page, decides whether
   * the scan is over, and if not advances its WScan and sends the next request with itself as the
   * callback, so one instance sees every page in turn.
   */
  private class AsyncScanner extends AsyncCallback<WPartialResult> {
    /**
     * Grows across pages and is handed whole to the user's callback when the scan ends.
     */
    private List<WResult> wResults = new ArrayList<>();
    private WScan wScan;
    private String tableName;
    protected long startTime;
    private AsyncCallback<List<WResult>> callback;

    public AsyncScanner(AsyncCallback<List<WResult>> callback, WScan wScan, String tableName) throws LindormException {
      // Start of the whole scan, used to shrink the time budget passed for later pages.
      this.startTime = System.currentTimeMillis();
      this.callback = callback;
      this.tableName = tableName;
      try {
        this.wScan = new WScan(wScan);
      } catch (IOException e) {
        throw new LindormException("failed to deep copy WScan while init AsyncScanner", e);
      }
    }

    @Override
    public void onComplete(WPartialResult wPartialResult) {
      // The helper is given the gathered list, the scan and the page; its boolean says whether the
      // limit was reached, which ends the scan below.
      boolean reachLimit = WideColumnUtils.loadLimitResultsAndUpdateLimitOfWScan(wResults, wScan, wPartialResult);
      // Two paging modes: a page with a select context continues by passing that context back, one
      // without continues from the next start key, resume row and remaining offset.
      if (wPartialResult != null && wPartialResult.getSelectContext() != null) {
        LQueryResults.SelectContext selectContext = wPartialResult.getSelectContext();
        wScan.setSelectContext(selectContext);
        // Ends when the select context reports no more rows or the limit was hit; otherwise falls
        // through with the context stored for the next request.
        if (! LQueryResults.hasMore(selectContext) || reachLimit) {
          callback.onComplete(wResults);
          return;
        }
      } else if (wPartialResult == null || wPartialResult.getNextStartKey() == null || reachLimit) {
        // Without a select context, a null page, a null next start key or a reached limit ends the
        // scan with what has been gathered.
        callback.onComplete(wResults);
        return;
      } else {
        wScan.setStartRowKey(wPartialResult.getNextStartKey());
        wScan.setResumeRow(wPartialResult.getResumeRow());
        // The page reports how many rows the offset already skipped; e.g. offset 10 with 4 skipped
        // leaves 6 for the next page.
        wScan.setOffset(wScan.getOffset() - wPartialResult.getSkipped());
      }

      try {
        // The next page is given only the time left of the scan's budget; any exception while
        // issuing it goes to onError and from there to the user's callback.
        scanAsyncInternal(tableName, wScan, this, getRemainingTime());
      } catch (Throwable e) {
        onError(e);
      }
    }

    @Override
    public void onError(Throwable t) {
      callback.onError(t);
    }

    @Override
    public boolean shouldProcessResultInPool() {
      return callback.shouldProcessResultInPool();
    }

    /**
     * Operation timeout minus elapsed time, floored at zero; e.g. a 5,000 ms timeout after 1,200
     * ms leaves 3,800.
     */
    public int getRemainingTime() {
      return (int) Math.max(0, wScan.getOperationTimeout() - (System.currentTimeMillis() - startTime));
    }
  }

  /**
   * Issues one scan request asynchronously; the WOperation uses the scan's current start key, and
   * the sender's getRemainingTime reports remainingTime instead of the full timeout.
   */
  private void scanAsyncInternal(String tableName, final WScan wScan, AsyncCallback<WPartialResult> callback, final int remainingTime) throws LindormException {
    WOperation wOperation = new WOperation(this, getNamespace(), tableName, wScan.getStartRowKey(),
            wScan.getOperationTimeout(), wScan.getGlitchTimeout());

    OperationType operationType = OperationType.WSCAN;
    RequestSender<WPartialResult, WPartialResult> requestSender = new RequestSender<WPartialResult, WPartialResult>(
            tableName, wOperation, operationType) {
      @Override
      protected LServerCallable<WPartialResult> buildCall() {
        return buildScanCallable(this.operationType, wScan, this.wOperation);
      }

      @Override
      protected WPartialResult parseResult(WPartialResult response) {
          return response;
      }

      @Override
      protected int getRemainingTime() {
        return remainingTime;
      }
    };

    requestSender.executeAsync(callback);
  }

  private LServerCallable<WPartialResult> buildScanCallable(final OperationType operationType,
                                                            final WScan wScan,
                                                            final WOperation wOperation) {
    return new LServerCallable<WPartialResult>(wOperation, operationType) {
      @Override
      public WPartialResult call() throws Exception {
        // Runs inside call(), so each attempt clamps caching to the limit when both are
        // non-negative, changing the shared WScan; e.g. caching 100 with limit 20 becomes 20, and
        // a negative value on either side leaves caching as is.
        if(wScan.getCaching() >= 0 && wScan.getLimit() >= 0) {
          wScan.setCaching(Math.min(wScan.getCaching(), wScan.getLimit()));
        }

        return server.scan(wScan, wOperation);
      }
    };
  }

  /**
   * Ignores the descriptor: wide-column tables always have the single ROW primary key of type
   * VARBINARY.
   */
  @Override
  protected PrimaryKeySchema getFirstPkSchema(LindormTableDescriptor desc) {
    return new PrimaryKeySchema(UNIFIED_PK_COLUMN_NAME, DataType.VARBINARY);
  }
  /**
   * Checks and completes a create-table descriptor in place: PK and non-PK columns must be left
   * empty and at least one family given; the method then adds the ROW key and COL value column,
   * enables dynamic columns and checks the system family property.
   */
  public static void validateWideColumnTableDescriptorForCreateTable(LindormTableDescriptor desc) throws IllegalArgumentException {
    if (desc.getPkColumns() != null && (!desc.getPkColumns().isEmpty())) {
      throw new IllegalArgumentException("Shouldn't specified pk columns for RowColumn model table");
    }

    if (desc.getNonPkColumns() != null && (!desc.getNonPkColumns().isEmpty())) {
      throw new IllegalArgumentException("Shouldn't specified non-pk columns for RowColumn model table");
    }

    List<ColumnFamilyDescriptor> families = desc.getFamilies();
    if (families.isEmpty()) {
      throw new IllegalArgumentException("At least create one column family for RowColumn model table");
    }

    desc.addPkColumn(new PrimaryKeySchema(UNIFIED_PK_COLUMN_NAME, DataType.VARBINARY));
    byte[] firstFamilyName = desc.getFamilies().get(0).getName();
    // COL is added without a family when the first family is the default one, and bound to the
    // first family by name otherwise.
    if (SchemaUtils.isDefaultFamily(firstFamilyName)) {
      desc.addNonPkcolumn(new ColumnSchema(UNIFIED_NON_PK_COLUMN_NAME, DataType.VARBINARY));
    } else {
      desc.addNonPkcolumn(new ColumnSchema(families.get(0).getNameAsString(), UNIFIED_NON_PK_COLUMN_NAME, DataType.VARBINARY));
    }
    desc.setDynamicColumnsEnabled(true);

    // The system family property check runs last, on the completed descriptor.
    FeedStreamUtils.validateSystemFamilyProperty(desc);
  }

  /**
   * Accepts a descriptor that either leaves out the fixed columns, which are then added, or
   * repeats them exactly: one PK named ROW and one non-PK named COL, both VARBINARY. Any other
   * shape, no families, or dynamic columns off throws IllegalArgumentException.
   */
  public static void validateWideColumnTableDescriptorForModifyTable(LindormTableDescriptor desc) throws IllegalArgumentException {
    List<ColumnFamilyDescriptor> families = desc.getFamilies();
    if (families.isEmpty()) {
      throw new IllegalArgumentException("At least create one column family for RowColumn model table");
    }

    List<PrimaryKeySchema> pks = desc.getPkColumns();
    if (pks != null && (!pks.isEmpty())) {
      if (pks.size() != 1) {
        throw new IllegalArgumentException("WideColumn table should have only one PK column, but has " + pks);
      }
      PrimaryKeySchema pk = pks.get(0);
      if (!pk.getNameAsString().equals(UNIFIED_PK_COLUMN_NAME)) {
        throw new IllegalArgumentException("Should not modify PK column name for WideColumn table, " +
                "should be [" + UNIFIED_PK_COLUMN_NAME + "], but has [" + pk.getNameAsString() + "]");
      }
      if (pk.getDataType() != DataType.VARBINARY) {
        throw new IllegalArgumentException("Should not modify PK column data type for WideColumn table," +
                " should be " + DataType.VARBINARY + ", but has " + pk.getDataType());
      }
    } else {
      desc.addPkColumn(new PrimaryKeySchema(UNIFIED_PK_COLUMN_NAME, DataType.VARBINARY));
    }

    List<ColumnSchema> nonPks = desc.getNonPkColumns();
    if (nonPks != null && (!nonPks.isEmpty())) {
      if (nonPks.size() != 1) {
        throw new IllegalArgumentException("WideColumn table should have only one non-PK column, but has " + nonPks);
      }
      ColumnSchema col = nonPks.get(0);
      if (!col.getColumnNameAsString().equals(UNIFIED_NON_PK_COLUMN_NAME)) {
        throw new IllegalArgumentException("Should not modify non-PK column name for WideColumn table, " +
                "should be [" + UNIFIED_NON_PK_COLUMN_NAME + "], but has [" + col.getColumnNameAsString() + "]");
      }
      if (col.getDataType() != DataType.VARBINARY) {
        throw new IllegalArgumentException("Should not modify non-PK column data type for WideColumn table," +
                " should be " + DataType.VARBINARY + ", but has " + col.getDataType());
      }
    } else {
      // Unlike the create path, COL is bound to the first family by name here even when that
      // family is the default one.
      desc.addNonPkcolumn(new ColumnSchema(families.get(0).getNameAsString(), UNIFIED_NON_PK_COLUMN_NAME, DataType.VARBINARY));
    }

    if (!desc.isDynamicColumnsEnabled()) {
      throw new IllegalArgumentException("Should always enabled dynamic columns for WideColumn tables.");
    }

    FeedStreamUtils.validateSystemFamilyProperty(desc);
  }

  /**
   * Validation runs first and fills in the fixed columns, so the superclass sends the completed
   * descriptor.
   */
  @Override
  public void createTableAsync(LindormTableDescriptor desc, byte[][] splitKeys) throws LindormException {
    validateWideColumnTableDescriptorForCreateTable(desc);
    super.createTableAsync(desc, splitKeys);
  }

  /**
   * Waits up to Integer.MAX_VALUE ms for the family deletion to finish.
   */
  @Override
  public void deleteFamily(String table, String family) throws LindormException {
    deleteFamily(table, family, Integer.MAX_VALUE);
  }

  @Override
  public void deleteFamily(String table, String family, int timeoutInMs) throws LindormException {
    // Submits the change, then blocks until the table's ALTER finishes or timeoutInMs passes.
    checkOpen();
    deleteFamilyAsync(table, family);
    blockingAndWaitForSuccess(table, AsyncDDLType.ALTER, timeoutInMs);
  }

  /**
   * Removes a family from the table's metadata and submits it as a DELETE_FAMILY modification
   * without waiting. Null names, index tables, unknown families and the last remaining family are
   * rejected first.
   */
  @Override
  public void deleteFamilyAsync(String table, String family) throws LindormException {
    if (table == null || family == null) {
      throw new IllegalRequestException("Table name:" + table + " or family:" + family + " is illegal.");
    }
    checkOpen();
    try {
      TableMeta tableMeta = getTableMeta(table);
      if (tableMeta.isIndex()) {
        throw new IllegalRequestException("Cannot delete family to index table: " + tableMeta.getIndexName());
      }
      byte[] familyToDelete = Bytes.toBytes(family);
      if (tableMeta.getFamilyDescriptorByName(familyToDelete) == null) {
        throw new IllegalRequestException("Family " + family + " not found for table " + table);
      }
      if (tableMeta.getFamilies().size() == 1) {
        throw new IllegalRequestException("There's only one family, should add a new family before deleting this one");
      }

      // Removes by string name from the metadata's family list; the byte lookup above already
      // confirmed the family is present.
      Iterator<ColumnFamilyDescriptor> iterator = tableMeta.getFamilies().iterator();
      while (iterator.hasNext()) {
        ColumnFamilyDescriptor cf = iterator.next();
        if (cf.getNameAsString().equals(family)) {
          iterator.remove();
        }
      }
      // The metadata's first non-PK column is the value column; if it lived in the deleted family
      // it moves to the first family left, which exists because at least two families were
      // present.
      LColumn nonPK = tableMeta.getNonPkColumns().get(0);
      if (Bytes.equals(familyToDelete, nonPK.getFamilyName())) {
        byte[] firstFamilyAfterDelete = tableMeta.getFamilies().get(0).getName();
        nonPK.setFamilyName(firstFamilyAfterDelete);
      }
      internalModifyTableAsync(tableMeta, ModifySchemaOperation.DELETE_FAMILY);
    } catch (IOException e) {
      throw new LindormException(e);
    }
  }

  /**
   * Waits up to Integer.MAX_VALUE ms for the attribute change to finish.
   */
  @Override
  public void modifyTableAttributes(LindormTableDescriptor desc) throws LindormException {
    modifyTableAttributes(desc, Integer.MAX_VALUE);
  }

  @Override
  public void modifyTableAttributesAsync(LindormTableDescriptor desc) throws LindormException {
    // Validation may add the fixed ROW and COL columns to desc before the superclass sends it.
    validateWideColumnTableDescriptorForModifyTable(desc);
    super.modifyTableAttributesAsync(desc);
  }

  /**
   * Every addColumn and addColumnAsync form throws UnsupportedOperationException; the validators
   * keep COL as the only declared non-PK column.
   */
  @Override
  public void addColumn(String table, ColumnSchema col) throws LindormException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addColumn(String table, List<ColumnSchema> cols) throws LindormException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addColumn(String table, ColumnSchema col, int defaultTimeout) throws LindormException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addColumn(String table, List<ColumnSchema> cols, int defaultTimeout) throws LindormException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addColumnAsync(String table, ColumnSchema col) throws LindormException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addColumnAsync(String table, List<ColumnSchema> cols) throws LindormException {
    throw new UnsupportedOperationException();
  }

  /**
   * Looks up the table's buffering context; with createIfAbsent set and none present it inserts
   * one and returns whichever context ends up in the map, so racing creators share one instance.
   */
  private AutoFlushContext getAutoFlushContext(String tableName, boolean createIfAbsent) {
    AutoFlushContext context = autoFlushContexts.get(tableName);
    if (context == null && createIfAbsent) {
      AutoFlushContext newContext = autoFlushContexts.putIfAbsent(tableName, new AutoFlushContext());
      context = autoFlushContexts.putIfAbsent(tableName, new AutoFlushContext());
      context = context == null ? newContext : context;
    }
    return context;
  }

  @Override
  public void setWriteBufferSize(String tableName, int writeBufferSize) {
    // Creates the context if needed; setting a size alone does not start buffering, since
    // autoFlush keeps its value.
    AutoFlushContext context = getAutoFlushContext(tableName, true);
    context.bufferSize = writeBufferSize;
  }

  @Override
  public boolean getClearBufferOnFailure(String tableName) {
    AutoFlushContext context = getAutoFlushContext(tableName, false);
    if (context == null) {
      // Reports the default of true when the table has no context.
      return AutoFlushContext.CLEAR_BUFFER_ON_FAILURE_DEFAULT;
    }
    return context.clearBufferOnFailure;
  }

  @Override
  public int getWriteBufferSize(String tableName) {
    AutoFlushContext context = getAutoFlushContext(tableName, false);
    if (context == null) {
      // Reports 0, not the 2 MiB default, when the table has no context.
      return 0;
    }
    return context.bufferSize;
  }

  /**
   * Creates the context if needed. With autoFlush false, put and batchPut buffer; switching it
   * back to true sends nothing, and later puts bypass the buffer, so buffered puts wait for
   * flushCommits.
   */
  @Override
  public void setAutoFlush(String tableName, boolean autoFlush, boolean clearBufferOnFailure) {
    AutoFlushContext context = getAutoFlushContext(tableName, true);
    context.autoFlush = autoFlush;
    context.clearBufferOnFailure = clearBufferOnFailure;
  }

  /**
   * Ties clearBufferOnFailure to autoFlush: turning buffering on (autoFlush false) also keeps
   * failed puts in the buffer for another try.
   */
  @Override
  public void setAutoFlush(String tableName, boolean autoFlush) {
    setAutoFlush(tableName, autoFlush, autoFlush);
  }

  @Override
  public boolean getAutoFlush(String tableName) {
    AutoFlushContext context = getAutoFlushContext(tableName, false);
    if (context == null) {
      return AutoFlushContext.AUTO_FLUSH_DEFAULT;
    }
    return context.autoFlush;
  }

  /**
   * Shared empty list passed by flushCommits, so a forced flush adds nothing before taking the
   * buffer.
   */
  private static final List<WPut> EMPTY_WPUT_LIST = new ArrayList<>(0);
  /**
   * Forces a send of everything buffered for the table; a table with no context has nothing to
   * send.
   */
  @Override
  public void flushCommits(String tableName) throws LindormException {
    AutoFlushContext context = getAutoFlushContext(tableName, false);
    if (context == null) {
      return;
    }
    writeToBufferOrCommit(tableName, context, EMPTY_WPUT_LIST, true);
  }

  /**
   * Both key getters make a full getStartEndKeys request and keep one half of the pair.
   */
  @Override
  public byte[][] getStartKeys(String table) throws IOException {
    return getStartEndKeys(table).getFirst();
  }

  @Override
  public byte[][] getEndKeys(String table) throws IOException {
    return getStartEndKeys(table).getSecond();
  }

  /**
   * Asks the first IDC in the connection's list for the table's region locations, without retries
   * and within the system operation timeout, and splits them into parallel start and end key
   * arrays in the order returned.
   */
  @Override
  public Pair<byte[][], byte[][]> getStartEndKeys(final String table) throws LindormException {
    // Resolved before the try, so an empty IDC list fails with the list's own exception,
    // unwrapped.
    List<String> idcNames = lconnection.getAllIDC();
    final String idcName = idcNames.get(0);
    try {
      LServerCallable<List<LDRegionLocation>> callable =
              new LServerCallable<List<LDRegionLocation>>(OperationType.SYSTEM) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                  return server.getZoneTableRegionLocations(idcName, LindormWideColumnService.this.namespace, table);
                }
              };
      List<LDRegionLocation> regions =
              lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName).withoutRetries(callable);
      List<byte[]> startKeyList = new ArrayList<>(regions.size());
      List<byte[]> endKeyList = new ArrayList<>(regions.size());
      for (LDRegionLocation region : regions) {
        startKeyList.add(region.getRegionInfo().getStartKey());
        endKeyList.add(region.getRegionInfo().getEndKey());
      }
      return new Pair<>(startKeyList.toArray(new byte[startKeyList.size()][]),
              endKeyList.toArray(new byte[endKeyList.size()][]));
    } catch (LindormException t) {
      // rethrow
      throw t;
    } catch (Throwable t) {
      throw new LindormException(t);
    }
  }

  /**
   * The superclass applies its changes first, then the silence limiter is rebuilt from the new
   * config.
   */
  @Override
  public void onConfigChange(LindormClientConfig newConf) throws LindormException {
    super.onConfigChange(newConf);
    loadSilenceRequestLimiter(newConf);
  }

  /**
   * Each setting is read from a key scoped to this service name, falling back to the global key;
   * ratio defaults to -1.0 and buffer to 100, so silencing stays off until a positive ratio is
   * set. A non-positive ratio or buffer disables it, unchanged values keep the current limiter and
   * its state, changed values replace it.
   */
  private void loadSilenceRequestLimiter(LindormClientConfig newConf) {
    String ratioKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.widecolumn.error.silence.ratio");
    String bufferKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.widecolumn.error.silence.buffer");

    double ratio = newConf.getDouble(ratioKey, newConf.getDouble("lindorm.client.widecolumn.error.silence.ratio", -1.0));
    int buffer = newConf.getInt(bufferKey, newConf.getInt("lindorm.client.widecolumn.error.silence.buffer", 100));

    SilenceRequestLimiter newOne = null;
    if (ratio <= 0 || buffer <= 0) {
      newOne = null;
    } else if (silenceRequestLimiter == null) {
      newOne = new SilenceRequestLimiter(ratio, buffer);
    } else {
      // Exact comparison; e.g. ratio 0.1 and buffer 100 reloaded as 0.1 and 100 keep the existing
      // instance and its counts.
      if (ratio == silenceRequestLimiter.getRatio() && buffer == silenceRequestLimiter.getMaxBuffered()) {
        newOne = silenceRequestLimiter;
      } else {
        newOne = new SilenceRequestLimiter(ratio, buffer);
      }
    }

    // Logs only when the limiter instance changes, which includes switching silencing on or off.
    if (newOne != silenceRequestLimiter) {
      LOG.info("Service " + serviceName + "Configuration changed , silence request ratio: " + ratio
              + ", silence request buffered: " + buffer);
    }

    // One volatile write publishes the result; gets already running keep the limiter they read.
    silenceRequestLimiter = newOne;
  }

  /**
   * Bundles name, index type and row formatter into an ExternalIndexConfig and continues through
   * the config-based form.
   */
  @Override
  public void addExternalIndex(String tableName, String indexName, ExternalIndexType externalIndexType,
                               ExternalIndexRowFormatterType rowFormatterType, List<ExternalIndexField> externalIndexFields) throws IOException {
    checkOpen();
    ExternalIndexConfig config = new ExternalIndexConfig(indexName, externalIndexType, rowFormatterType);
    addExternalIndex(tableName, config, externalIndexFields);
  }

  @Override
  public void addExternalIndex(String tableName, String indexName, ExternalIndexType externalIndexType,
                               ExternalIndexRowFormatterType rowFormatterType, ExternalIndexField... externalIndexFields) throws IOException {
    List<ExternalIndexField> list = new ArrayList<ExternalIndexField>();
    for (ExternalIndexField field : externalIndexFields) {
      list.add(field);
    }
    addExternalIndex(tableName, indexName, externalIndexType, rowFormatterType, list);
  }

  /**
   * The field-only forms pass null as the config.
   */
  @Override
  public void addExternalIndex(String tableName, List<ExternalIndexField> externalIndexFields) throws IOException {
    addExternalIndex(tableName, null, externalIndexFields);
  }

  @Override
  public void addExternalIndex(String tableName, ExternalIndexField... externalIndexFields) throws IOException {
    addExternalIndex(tableName, null, externalIndexFields);
  }

  /**
   * Sends the index definition through the DDL retrying caller, wrapping any failure in
   * LindormException, then blocks until the table's ALTER finishes or ddlOperationTimeout passes.
   */
  @Override
  public void addExternalIndex(final String tableName, final ExternalIndexConfig config,
                               final List<ExternalIndexField> externalIndexFields) throws IOException {
    checkOpen();
    try {
      // The external index calls in this class are all tagged OperationType.CREATE, including
      // remove, alter, build, cancel and describe.
      LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.CREATE) {
        @Override
        public Void call() throws Exception {
          server.addExternalIndex(LindormWideColumnService.this.namespace, tableName, config, externalIndexFields);
          return null;
        }
      };
      lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
    } catch (Throwable t) {
      throw new LindormException(t);
    }
    blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
  }

  @Override
  public void addExternalIndex(String tableName, ExternalIndexConfig config,
                               ExternalIndexField... externalIndexFields)
          throws IOException {
    List<ExternalIndexField> list = new ArrayList<ExternalIndexField>();
    for (ExternalIndexField field : externalIndexFields) {
      list.add(field);
    }
    addExternalIndex(tableName, config, list);
  }

  /**
   * Reuses the add path with a null field list, so only the config is sent.
   */
  @Override
  public void alterExternalIndex(String tableName, ExternalIndexConfig config) throws IOException {
    addExternalIndex(tableName, config, (List<ExternalIndexField>) null);
  }

  @Override
  public void removeExternalIndex(String tableName, String... externalIndexFields) throws IOException {
    List<String> list = new ArrayList<String>();
    for (String field : externalIndexFields) {
      list.add(field);
    }
    removeExternalIndex(tableName, list);
  }

  @Override
  public void removeExternalIndex(final String tableName, final List<String> externalIndexFields) throws IOException {
    checkOpen();
    try {
      LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.CREATE) {
        @Override
        public Void call() throws Exception {
          server.removeExternalIndex(LindormWideColumnService.this.namespace, tableName, externalIndexFields);
          return null;
        }
      };
      lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
    } catch (Throwable t) {
      throw new LindormException(t);
    }
    blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
  }

  /**
   * Starts an index build and returns without waiting for any ALTER to finish, unlike add, remove
   * and the JSON alter.
   */
  @Override
  public void buildExternalIndex(final String tableName) throws IOException {
    try {
      LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.CREATE) {
        @Override
        public Void call() throws Exception {
          server.buildExternalIndex(LindormWideColumnService.this.namespace, tableName);
          return null;
        }
      };
      lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
    } catch (Throwable t) {
      throw new LindormException(t);
    }
  }

  /**
   * Same request shape as buildExternalIndex and likewise returns without waiting.
   */
  @Override
  public void cancelBuildExternalIndex(final String tableName) throws IOException {
    try {
      LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.CREATE) {
        @Override
        public Void call() throws Exception {
          server.cancelBuildExternalIndex(LindormWideColumnService.this.namespace, tableName);
          return null;
        }
      };
      lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
    } catch (Throwable t) {
      throw new LindormException(t);
    }
  }

  /**
   * Sends the index change as a JSON string, then waits for the table's ALTER to finish within
   * ddlOperationTimeout.
   */
  @Override
  public void alterExternalIndex(final String tableName, final String json) throws IOException {
    try {
      LServerCallable<Void> callable = new LServerCallable<Void>(OperationType.CREATE) {
        @Override
        public Void call() throws Exception {
          server.alterExternalIndex(LindormWideColumnService.this.namespace, tableName, json);
          return null;
        }
      };
      lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
    } catch (Throwable t) {
      throw new LindormException(t);
    }
    blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
  }

  /**
   * Returns the server's description string unchanged; failures are wrapped in LindormException.
   */
  @Override
  public String describeExternalIndex(final String tableName) throws IOException {
    try {
      LServerCallable<String> callable = new LServerCallable<String>(OperationType.CREATE) {
        @Override
        public String call() throws Exception {
          return server.describeExternalIndex(LindormWideColumnService.this.namespace, tableName);
        }
      };
      return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
    } catch (Throwable t) {
      throw new LindormException(t);
    }
  }

  /**
   * Registration is delegated to SchemaUtils together with this service.
   */
  @Override
  public void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler handler) throws LindormException {
    SchemaUtils.registerTableMetaChangedEventHandler(this, handler);
  }
}
