package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.core.ipc.LDServerAddress;

import java.io.IOException;

/**
 * Fails the requests of a connection that was closed. A plain IOException, so the request may be
 * retried on a new connection.
 */
public class ConnectionResetException extends IOException {

    private static final long serialVersionUID = -4482751307129467025L;

    public ConnectionResetException(String message) {
        super(message);
    }

    /**
     * @param address the server the connection went to; may be null
     * @param message what happened to the connection
     */
    public ConnectionResetException(LDServerAddress address, String message) {
        super(address == null ? message : "Connection to " + address.getHostAndPort() + " reset: " + message);
    }
}
