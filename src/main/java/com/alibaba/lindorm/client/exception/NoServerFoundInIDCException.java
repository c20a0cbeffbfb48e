package com.alibaba.lindorm.client.exception;

/**
 * Thrown when no active server is known in the IDC a request goes to.
 */
public class NoServerFoundInIDCException extends LindormException {

    private static final long serialVersionUID = 3165804962211394816L;

    public NoServerFoundInIDCException(String message) {
        super(message);
    }
}
