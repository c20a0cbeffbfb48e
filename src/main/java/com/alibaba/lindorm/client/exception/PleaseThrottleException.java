/*
 * IOException that carries only a message, defined for signalling that the caller should throttle.
 */
package com.alibaba.lindorm.client.exception;

import java.io.IOException;

public class PleaseThrottleException extends IOException {
    private static final long serialVersionUID = -3358656580844309137L;

    public PleaseThrottleException(String msg) {
        super(msg);
    }

}
