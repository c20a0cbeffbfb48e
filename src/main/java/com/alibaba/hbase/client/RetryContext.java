package com.alibaba.hbase.client;

/**
 * The retry state of the thrift call a thread is making: when it started and how often it has been
 * sent again over a new connection. One is kept per thread in
 * {@link AliHBaseThriftImplFactory#RETRYCONTEXTS} and started anew by each call.
 */
public class RetryContext {

    private long startTime;
    private int  retries;

    void start() {
        startTime = System.currentTimeMillis();
        retries = 0;
    }

    long getStartTime() {
        return startTime;
    }

    int getRetries() {
        return retries;
    }

    void retried() {
        retries++;
    }
}
