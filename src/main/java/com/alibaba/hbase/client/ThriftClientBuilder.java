package com.alibaba.hbase.client;

import java.io.IOException;

import org.apache.hadoop.hbase.thrift2.generated.THBaseService;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.thrift.transport.TTransport;

/**
 * Opens the thrift connections of an {@link AliHBaseThriftImplFactory}: each table proxy gets its
 * own client over its own transport. The factory creates its builder by reflection, through a
 * constructor that takes the factory.
 */
public abstract class ThriftClientBuilder {

    protected AliHBaseThriftImplFactory factory;

    public ThriftClientBuilder(AliHBaseThriftImplFactory factory) {
        this.factory = factory;
    }

    /**
     * @return a client of the factory's thrift server and its open transport, which the caller
     *         closes when done
     */
    public abstract Pair<THBaseService.Client, TTransport> getClient() throws IOException;
}
