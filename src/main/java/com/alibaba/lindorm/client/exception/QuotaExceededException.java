/*
 * DoNotRetryIOException subclass that carries only a message, defined for exceeded quotas.
 */
package com.alibaba.lindorm.client.exception;

public class QuotaExceededException extends DoNotRetryIOException {
    private static final long serialVersionUID = -8245559216283001063L;

    public QuotaExceededException(String s) {
        super(s);
    }
}
