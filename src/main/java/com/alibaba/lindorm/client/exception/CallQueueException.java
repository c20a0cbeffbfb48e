/*
 * IOException with a message and an optional cause, defined for call-queue failures.
 */
package com.alibaba.lindorm.client.exception;

import java.io.IOException;

public class CallQueueException extends IOException {
    private static final long serialVersionUID = 1761764449391542799L;

    public CallQueueException(String msg) {
        super(msg);
    }
    
    public CallQueueException(String msg, Throwable e) {
        super(msg, e);
    }
    
}
