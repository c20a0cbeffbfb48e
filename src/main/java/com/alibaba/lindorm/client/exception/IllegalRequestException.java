/*
 * LindormException built from either a cause or a message, defined for illegal requests.
 */
package com.alibaba.lindorm.client.exception;

public class IllegalRequestException extends LindormException {

    private static final long serialVersionUID = -6256121054612421155L;

    public IllegalRequestException(Throwable cause) {
        super(cause);
    }

    public IllegalRequestException(String message) {
        super(message);
    }
}
