/*
 * Entry point for row operations: after checkOpen, each factory method returns a new builder bound
 * to this service, so the builder sends its requests through it. The config constructor names the
 * service from a shared counter and, when the prefetch flag is set, fills the route cache before
 * returning. Table metadata change handlers are registered through SchemaUtils against this
 * instance.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.tableservice.LAccumulate;
import com.alibaba.lindorm.client.core.tableservice.LAggregate;
import com.alibaba.lindorm.client.core.tableservice.LAppend;
import com.alibaba.lindorm.client.core.tableservice.LDelete;
import com.alibaba.lindorm.client.core.tableservice.LIncrease;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.Accumulate;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.Append;
import com.alibaba.lindorm.client.dml.Delete;
import com.alibaba.lindorm.client.dml.Increase;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LindormTableService extends BasicDDLService implements TableService {

    public static final Log                                   LOG               = LogFactory.getLog(LindormTableService.class);

    /**
     * Shared by all instances so that each config-only constructor call yields a unique name such
     * as "LindormTableService0".
     */
    private static AtomicInteger                              tableServiceCount = new AtomicInteger(
                                                                                    0);

    /**
     * Builds the service without a config or a name, and with no route cache prefetch.
     */
    public LindormTableService() {
        super();
    }

    public LindormTableService(LindormClientConfig config) throws LindormException {
        this(config, "LindormTableService" + tableServiceCount.getAndIncrement());
    }

    public LindormTableService(LindormClientConfig config, String serviceName)
                                                                              throws LindormException {
        super(config, serviceName);

        // The flag defaults to false, so routes are prefetched only when the config turns it on.
        boolean isPrefetchCache = config.getBoolean("lindorm.client.prefetch.routecache", false);
        if (isPrefetchCache) {
            prefetchRouteCache(null);
        }

    }

    /**
     * Each call builds a new builder; nothing is cached or shared between calls.
     */
    @Override
    public Select select() throws LindormException {
        checkOpen();
        return new LSelect(this);
    }

    @Override
    public Upsert upsert() throws LindormException {
        checkOpen();
        return new LUpsert(this);
    }

    @Override
    public Delete delete() throws LindormException {
        checkOpen();
        return new LDelete(this);
    }

    @Override
    public Increase increase() throws LindormException {
        checkOpen();
        return new LIncrease(this);
    }

    @Override
    public Append append() throws LindormException {
        checkOpen();
        return new LAppend(this);
    }

    @Override
    public Aggregate aggregate() throws LindormException {
        checkOpen();
        return new LAggregate(this);
    }

    @Override
    public Accumulate accumulate() throws LindormException {
        checkOpen();
        return new LAccumulate(this);
    }

    @Override
    public void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler handler)
                                                                                         throws LindormException {
        // Registration runs without a checkOpen call, unlike the builder factories.
        SchemaUtils.registerTableMetaChangedEventHandler(this, handler);
    }
}
