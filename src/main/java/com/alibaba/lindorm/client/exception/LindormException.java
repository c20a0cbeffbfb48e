package com.alibaba.lindorm.client.exception;

import java.io.IOException;

/**
 * The base of the exceptions the client reports to its users.
 */
public class LindormException extends IOException {

    private static final long serialVersionUID = -3917264381620339478L;

    public LindormException() {
        super();
    }

    public LindormException(String message) {
        super(message);
    }

    public LindormException(Throwable cause) {
        super(cause);
    }

    public LindormException(String message, Throwable cause) {
        super(message, cause);
    }
}
