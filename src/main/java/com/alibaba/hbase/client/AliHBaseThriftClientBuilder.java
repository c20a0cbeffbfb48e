package com.alibaba.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.thrift2.generated.THBaseService;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Talks to the thrift server in its plain-socket mode (the HBase thrift2 server's default: a
 * socket, no framing, the binary protocol) at the host and port of the factory's endpoint
 * ("http://host:port"; the scheme only marks the endpoint as a thrift one). The factory picks this
 * builder for every port but 9190.
 */
public class AliHBaseThriftClientBuilder extends ThriftClientBuilder {

    public AliHBaseThriftClientBuilder(AliHBaseThriftImplFactory factory) {
        super(factory);
    }

    @Override
    public Pair<THBaseService.Client, TTransport> getClient() throws IOException {
        // the factory has made sure that the endpoint ends in ":port"
        String hostAndPort = factory.getHost().split("//")[1];
        int colon = hostAndPort.lastIndexOf(':');
        String host = hostAndPort.substring(0, colon);
        int port = Integer.parseInt(hostAndPort.substring(colon + 1));
        Configuration conf = factory.getConf();
        // a call may take as long as an operation may; connecting is bounded on its own
        int socketTimeout = conf.getInt(HConstants.HBASE_CLIENT_OPERATION_TIMEOUT, 1200000);
        int connectTimeout = conf.getInt(AliHBaseConstants.SOCKET_TIMEOUT_CONNECT,
                AliHBaseConstants.DEFAULT_SOCKET_TIMEOUT_CONNECT);
        TSocket socket = new TSocket(host, port, socketTimeout, connectTimeout);
        try {
            socket.open();
        } catch (TTransportException e) {
            throw new IOException("Failed to connect to the thrift server at " + host + ":" + port, e);
        }
        return new Pair<THBaseService.Client, TTransport>(
                new THBaseService.Client(new TBinaryProtocol(socket)), socket);
    }
}
