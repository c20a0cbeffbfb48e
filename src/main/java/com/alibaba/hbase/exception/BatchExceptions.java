package com.alibaba.hbase.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;

/**
 * Collects the failed actions of a batch, each with its error and the server it went to, so they
 * can be thrown together as one RetriesExhaustedWithDetailsException, as HBase's own batch does.
 */
public class BatchExceptions {

    private final List<Throwable> throwables = new ArrayList<>();
    private final List<Row>       actions    = new ArrayList<>();
    private final List<String>    addresses  = new ArrayList<>();

    /**
     * @param serverName the server the action went to, or null when unknown
     */
    public synchronized void add(Throwable ex, Row row, ServerName serverName) {
        if (row == null) {
            throw new IllegalArgumentException("row cannot be null. location=" + serverName);
        }
        throwables.add(ex);
        actions.add(row);
        addresses.add(serverName == null ? "null" : serverName.toString());
    }

    public synchronized boolean hasErrors() {
        return !throwables.isEmpty();
    }

    /**
     * @return one exception listing every failed action with its error and server
     */
    public synchronized RetriesExhaustedWithDetailsException makeException() {
        return new RetriesExhaustedWithDetailsException(new ArrayList<>(throwables),
                new ArrayList<>(actions), new ArrayList<>(addresses));
    }
}
