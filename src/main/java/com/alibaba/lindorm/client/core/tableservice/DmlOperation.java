/*
 * Base for table read/write operations that carry a namespace, a table, a routing key, a client
 * table-meta version and per-operation timeouts, serialized after the inherited versioned
 * attributes. Before sending, setupRouteKey looks up cached table meta: on a hit it records the
 * meta version and routes by the key that the subclass's computeRowKey derives; on a miss it flags
 * the request so the server sends meta back. handleResultAttributes then puts that meta into the
 * connection cache and clears the flag. The inner async handlers wrap a caller's callback: they
 * close the service trace, record metrics, and turn failures into LindormException with a message
 * from buildErrorMsg.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.BasicDDLService;
import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.ipc.LocationCache.Location;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.KeyHashFunction;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class DmlOperation extends VersionedObjectWithAttributes implements OpTimeout {
    
	/**
	 * Attribute key under which setReturnExceptionInResults stores its boolean, so the flag
	 * travels with the serialized attributes rather than as a field.
	 */
	public static final String RETURNEXCEPTIONINRESULTMARK = "RET_ERR_RES";

	protected BasicDDLService service;           
	protected String          namespace;
	protected String          tableName;

	/**
	 * Key used to choose the target location. It stays null until setRouteKey runs; for hash
	 * tables it holds the hash key, not the row key.
	 */
	protected byte[]          routeKey             = null;
	/**
	 * Meta version of the cached TableMeta this operation was built against. It stays 0 when
	 * nothing was cached, and it is the only routing-related value that writeTo serializes.
	 */
	protected int             clientMetaVersion    = 0;
	
	/**
	 * Not serialized; it is only stored and returned through the accessors.
	 */
	private Location location;

	/**
	 * Both timeouts use -1 as unset. getOperationTimeout falls back to the service for any value
	 * of 0 or less, but getGlitchTimeout falls back only for negative values, so an explicit
	 * glitch timeout of 0 is honoured.
	 */
	protected int             operationTimeout     = -1;
	protected int             glitchTimeout        = -1;
	
	protected DmlOperation() {
		super();
	}

	protected DmlOperation(BasicDDLService service){
		this.service = service;
	}
	
	public String buildErrorMsg(OperationType operationType, Throwable t, long timeTook) {
		return buildErrorMsg(operationType, t, timeTook, 0);
	}

	/**
	 * The timeout shown is the effective one from getOperationTimeout, not the raw field. With
	 * totalRows 0 the rows part is left out, and with a null throwable the cause part is left out,
	 * e.g. "Failed doing X on namespace=ns, table=t, operationTimeout=5000, time took=120".
	 */
	public String buildErrorMsg(OperationType operationType, Throwable t, long timeTook, int totalRows) {
		StringBuilder builder = new StringBuilder();
		builder.append("Failed doing ").append(operationType.toString()).append(" on namespace=");
		builder.append(this.namespace).append(", table=").append(this.tableName).append(", operationTimeout=");
		builder.append(this.getOperationTimeout()).append(", time took=").append(timeTook);
		if (totalRows > 0) {
			builder.append(", total rows=").append(totalRows);
		}
		if (t != null) {
			builder.append(", caused by ").append(StringUtils.stringifyException(t));
		}

		return builder.toString();
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}


	public String getNamespace() {
		return namespace;
	}

	/**
	 * The TTL lives in the "_ttl" attribute rather than a field, so it is serialized with the
	 * other attributes; getTTL reads it back.
	 */
	public void internalSetTTL(long ttl) {
		setAttribute("_ttl", Bytes.toBytes(ttl));
	}
	
	/**
	 * An absent "_ttl" attribute means no TTL was set, which is reported as Long.MAX_VALUE.
	 */
	public long getTTL() {
		byte[] ttl = this.getAttribute("_ttl");
		if (ttl != null) {
			return Bytes.toLong(ttl);
		}return Long.MAX_VALUE;
	}
	

	public void setNamespaceInternal(String namespace) {
		this.namespace = namespace;
	}

	public String getTableName() {
		return tableName;
	}

	public byte[] getKey() {
		return routeKey;
	}

	public void setRouteKey(byte[] rowKey, TableMeta table) {
		setRouteKey(rowKey, null, table);
	}

	/**
	 * For hash tables, an explicit hashKey wins; otherwise the hash is computed over the whole row
	 * key, and a null row key leaves routeKey null. Non-hash tables ignore hashKey and route by
	 * the raw row key.
	 */
	public void setRouteKey(byte[] rowKey, byte[] hashKey, TableMeta table) {
		// hash tables route by the hash key, derived from the row key when none is given
		if (table.getTableAttributes().isHashTable()) {
			if (hashKey != null) {
				this.routeKey = hashKey;
			} else {
				this.routeKey = rowKey == null ? null : KeyHashFunction.computeHashKeyFromRow(rowKey, 0, rowKey.length);
			}
		} else {
			this.routeKey = rowKey;
		}

	}

	public int getClientMetaVersion() {
		return clientMetaVersion;
	}

	/**
	 * Specifies if the processing exceptions should be returned as part of the result object.
	 */
	public void setReturnExceptionInResults(boolean _throwExcpetionInResults) {
		setAttribute(RETURNEXCEPTIONINRESULTMARK, Bytes.toBytes(_throwExcpetionInResults));
	}

	/**
	 * Returns false both when the attribute is absent and when it holds false.
	 */
	public boolean getReturnExceptionInResults() {
		byte[] throwExcpetionInResults = getAttribute(RETURNEXCEPTIONINRESULTMARK);
		if (throwExcpetionInResults != null && Bytes.toBoolean(throwExcpetionInResults)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Field order here must match readFrom exactly: inherited attributes, namespace, tableName,
	 * then clientMetaVersion. The route key, location and timeouts are not written.
	 */
	@Override
	public void writeTo(DataOutput out) throws IOException {
		super.writeTo(out);

		WritableUtils.writeString(out, namespace);
		WritableUtils.writeString(out, tableName);
		WritableUtils.writeVInt(out, clientMetaVersion);
	}

	@Override
	public void readFrom(DataInput in) throws IOException {
		super.readFrom(in);

		this.namespace = WritableUtils.readString(in);
		this.tableName = WritableUtils.readString(in);
		this.clientMetaVersion = WritableUtils.readVInt(in);
	}

	/**
	 * Equality looks only at namespace and tableName; attributes, route key, meta version and
	 * timeouts are ignored, so two different operations on the same table compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DmlOperation)) {
			return false;
		}

		DmlOperation o = (DmlOperation) obj;
		if (!namespace.equals(o.namespace)) {
			return false;
		}
		if (!tableName.equals(o.tableName)) {
			return false;
		}

		return true;
	}

	protected abstract byte[] computeRowKey(TableMeta tmeta) throws LindormException;

	/**
	 * On a meta cache miss, computeRowKey is not called and routeKey keeps whatever value it had
	 * before, null if it was never set.
	 */
	public void setupRouteKey() throws LindormException {
		TableMeta tmeta = tryGetTableMeta();
		if (tmeta != null) {
			byte[] rk = this.computeRowKey(tmeta);
			setRouteKey(rk, tmeta);
		}
	}

	/**
	 * Has side effects either way: a hit overwrites clientMetaVersion, and a miss sets the
	 * request-meta attribute on this operation.
	 */
	protected TableMeta tryGetTableMeta() throws LindormException {
		TableMeta tmeta = null;
		tmeta = service.getTableMetaFromCache(this.tableName);
		
		if (tmeta != null) {
		    clientMetaVersion = tmeta.getMetaVersion(); 
		} else {
			// not cached: ask the server to send the table meta back with the result
			SchemaUtils.setRequireTableMetaToAttributes(this);
		}
		
		return tmeta;
	}

	/**
	 * Any failure while reading or caching the returned meta is swallowed, so a successful result
	 * still reaches the caller. The flag is cleared on op, which callers pass as the operation
	 * that was sent.
	 */
	public void handleResultAttributes(DmlOperation op, Attributes attributes) {
		try {
			TableMeta tableMeta = SchemaUtils.getTableMetaFromAttributes(attributes);
			if (tableMeta != null) {
				service.getLConnection().getTableMetaCache().addTable(tableMeta);
				SchemaUtils.removeRequireTableMetaToAttributes(op);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Bridges a server result of type E to a caller's callback of type T. Subclasses supply
	 * getReturnValue and getAffectedRows, and startTime is used to compute the elapsed time for
	 * metrics and error messages.
	 */
	protected abstract class AsyncMutationHandler<T, E extends Attributes> extends AsyncCallback<E> {
		protected AsyncCallback<T> callback;
		protected OperationType    operationType;
		protected Object           traceContext;
		/**
		 * Row count used only in error messages; buildErrorMsg omits it when it is 0.
		 */
		protected int              rows       = 0;
		protected long             startTime;
		protected RetryingCaller caller;
		
		public AsyncMutationHandler(AsyncCallback<T> callback, OperationType operationType, long startTime, Object traceContext) {
			this(callback, operationType, startTime, 0, traceContext, null);
		}
		
		public AsyncMutationHandler(AsyncCallback<T> callback, OperationType operationType, long startTime, Object traceContext, RetryingCaller caller) {
			this(callback, operationType, startTime, 0, traceContext, caller);
		}

		public AsyncMutationHandler(AsyncCallback<T> callback, OperationType operationType, long startTime, int rows, Object traceContext, RetryingCaller caller) {
			this.callback = callback;
			this.operationType = operationType;
			this.startTime = startTime;
			this.rows = rows;
			this.traceContext = traceContext;
			this.caller = caller;
		}

		public void setCaller(RetryingCaller caller) {
        	this.caller = caller;
        }
        
        protected abstract T getReturnValue(E result);

		protected abstract int getAffectedRows(E result);

		@Override
		public void onComplete(E result) {
			service.endOperationAsyncSuccessfully(traceContext, tableName, caller);
			handleResultAttributes(DmlOperation.this, result);

			int affectedRows = getAffectedRows(result);
			service.getLConnection().getTableMetricsManager().onOperationSuccess(namespace, tableName, operationType, System.currentTimeMillis()
					- startTime, affectedRows);

			T retValue = getReturnValue(result);
			callback.onComplete(retValue);
		}

		@Override
		public void onError(Throwable exception) {
			// Dropping the cached meta means the next tryGetTableMeta misses and asks the server
			// for fresh meta.
			if (exception instanceof TableNotFoundException) {
				service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
			}
			service.endOperationAsyncExceptionally(traceContext, tableName, caller, exception);
			// The original exception survives only as text in the message; the new
			// LindormException is created without a cause.
			String msg = buildErrorMsg(operationType, exception, System.currentTimeMillis() - startTime, rows);
			LindormException error = new LindormException(msg);
			service.getLConnection().getTableMetricsManager()
					.onOperationError(namespace, tableName, operationType, error);
			callback.onError(error);
		}

		@Override
		public boolean shouldProcessResultInPool() {
			return callback.shouldProcessResultInPool();
		}

	}

	protected abstract class AsyncLMutationResultHandler<T> extends AsyncMutationHandler<T, LMutationResult> {
		public AsyncLMutationResultHandler(AsyncCallback<T> callback, OperationType operationType, long startTime, Object traceContext, RetryingCaller caller){
			super(callback, operationType,startTime, traceContext, caller);
		}
		
		public AsyncLMutationResultHandler(AsyncCallback<T> callback, OperationType operationType, long startTime, int rows, Object traceContext, RetryingCaller caller) {
			super(callback, operationType, startTime, rows, traceContext, caller);
		}

		@Override
		protected int getAffectedRows(LMutationResult result) {
			return result.getNumberOfRowsAffected();
		}
	}

	@Override
	public int getOperationTimeout() {
		// Example: a field of -1 or 0 uses the service default, while 5000 gives 5000.
		return operationTimeout > 0 ? operationTimeout : service.getOperationTimeout();
	}

	@Override
	public void setOperationTimeout(int operationTimeout) {
		this.operationTimeout = operationTimeout;
	}

	@Override
	public int getGlitchTimeout() {
		return glitchTimeout > -1 ? glitchTimeout : service.getGlitchTimeout();
	}

	@Override
	public void setGlitchTimeout(int glitchTimeout) {
		this.glitchTimeout = glitchTimeout;
	}

	@Override
	public String toString() {
		// Includes the meta version and the inherited attribute text, but not the route key or
		// timeouts.
		return "DmlOperation[" + namespace + "/" + tableName + "/meta=" + clientMetaVersion + "/" + "attrs="
				+ super.toString() + "]";
	}

}
