package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.tableservice.DmlOperation;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * One call on a server; {@link RetryingCaller} connects it to a server, through {@link #server},
 * before each try.
 */
public abstract class LServerCallable<T> implements Callable<T> {

    protected LindormClientProtocol                 server;
    private final DmlOperation                      dmlOperation;
    private final OperationContext.OperationType    operationType;
    private LDServerAddress                         address;

    public LServerCallable(OperationContext.OperationType operationType) {
        this(null, operationType);
    }

    public LServerCallable(DmlOperation operation, OperationContext.OperationType operationType) {
        this.dmlOperation = operation;
        this.operationType = operationType;
    }

    /**
     * Points {@link #server} at the server of the IDC that should take this call.
     */
    public void connect(LConnection connection, String idc, boolean useCache) throws IOException {
        address = connection.locateServer(idc, dmlOperation, useCache);
        server = connection.getLdServerConnection(address);
    }

    public DmlOperation getOperation() {
        return dmlOperation;
    }

    public OperationContext.OperationType getOperationType() {
        return operationType;
    }

    public LDServerAddress getAddress() {
        return address;
    }
}
