/*
 * An Accumulate whose builder, execute and row-key methods each forward to an internal LUpsert, so
 * its table, rows, condition and results are those of the upsert. It exposes the LUpsert through
 * the Accumulate interface and returns itself for chaining. Setting a TTL is the one override that
 * does not delegate: it always throws.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.dml.Accumulate;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

public class LAccumulate extends DmlOperation implements Accumulate {

	/**
	 * Created in the constructor with the same service; it holds all table, row and condition
	 * state, while this object's own namespace and tableName fields are never set by these
	 * methods.
	 */
	private LUpsert lUpsert;
	
	public LAccumulate(LindormTableService service) {
		super(service);
		lUpsert = new LUpsert(service);
	}

	@Override
	public Accumulate into(String tableName) throws LindormException {
		lUpsert.into(tableName);
		return this;
	}

	@Override
	public Accumulate add(Row row) {
		lUpsert.add(row);
		return this;
	}

	@Override
	public Accumulate setRows(List<Row> rows) {
		lUpsert.setRows(rows);
		return this;
	}

	@Override
	public int execute() throws LindormException {
		return lUpsert.execute();
	}

	/**
	 * Routing is derived from the upsert's rows, since this object holds none of its own.
	 */
	@Override
	protected byte[] computeRowKey(TableMeta tmeta) throws LindormException {
		return lUpsert.computeRowKey(tmeta);
	}

	@Override
	public Accumulate where(Condition condition) throws LindormException {
		lUpsert.where(condition);
		return this;
	}

	@Override
	public Future<Integer> executeAsync() throws LindormException {
		return lUpsert.executeAsync();
	}

	@Override
	public void executeAsync(AsyncCallback<Integer> callback) throws LindormException {
		lUpsert.executeAsync(callback);
	}

	/**
	 * Rejected outright rather than forwarded to the upsert, so any call throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void internalSetTTL(long ttl) {
		throw new UnsupportedOperationException("Setting TTLs on Accumulate is not supported");
	}
}
