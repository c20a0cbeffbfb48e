/*
 * Supplies the default service implementations. Each override builds a new service object from the
 * config it is handed and returns it; none caches or reuses an instance, so repeated factory calls
 * give separate services.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.LindormAdminService;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Provides the services that talk to the database server over the client's own RPC.
 */
public class DefaultServiceProviderImpl extends LindormServiceProvider {

    @Override
    protected TableService createTableService(LindormClientConfig config) throws LindormException {
        return new LindormTableService(config);
    }

    @Override
    protected WideColumnService createWideColumnService(LindormClientConfig config) throws LindormException {
        return new LindormWideColumnService(config);
    }

    @Override
    protected AdminService createAdminService(LindormClientConfig config) throws LindormException {
        return new LindormAdminService(config);
    }

    @Override
    protected SystemService createSystemService(LindormClientConfig config) throws LindormException {
        // The system service is built as the SystemService class itself, with the same config as
        // the other three services.
        return new SystemService(config);
    }
}
