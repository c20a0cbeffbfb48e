/*
 * Implements the HBase Connection over an AliHBaseImplFactory, which the constructor creates from
 * the Configuration and close releases. Tables, region locators, admins and buffered mutators are
 * new wrappers that each receive this connection, and the client service reaches the factory
 * through getFactory. When the Phoenix-on-Lindorm flag is set, table names for tables and locators
 * first pass through ElementConvertor.handlePhoenixSystemTable.
 */
package com.alibaba.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.AliHBaseUEAdmin;
import org.apache.hadoop.hbase.client.AliHBaseUETable;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hadoop.hbase.security.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseUEConnection implements Connection {
    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseUEConnection.class);

    private Configuration conf;
    private boolean isClosed = false;
    private boolean isAborted = false;
    private boolean inPhoenixOnLindorm = false;
    private int operationTimeout;
    private AliHBaseImplFactory factory;

    /**
     * Stores the caller's Configuration object and sets three flags on it directly, so the
     * caller's instance changes too; the factory is then created from this modified conf. The
     * operation timeout defaults to 1200000 ms when hbase.client.operation.timeout is unset.
     */
    public AliHBaseUEConnection(Configuration conf, ExecutorService pool, User user) throws IOException {
        this.conf = conf;
        this.conf.setBoolean("hbase.regionsizecalculator.enable", false);
        this.conf.setBoolean("lindorm.client.redirectlog", false);
        this.conf.setBoolean("hbase.stopfake.hbaseclient", true);
        this.operationTimeout = conf.getInt("hbase.client.operation.timeout", 1200000);
        inPhoenixOnLindorm = conf.getBoolean("hbase.hbaseue.phoenix.enabled", false);
        factory = AliHBaseImplFactory.create(conf);
    }

    public void setCULimit(int cuLimit){
        factory.setCULimit(cuLimit);
    }

    public AliHBaseAPIProxy getAPIProxy(TableName tableName) throws IOException{
        return factory.getHBaseAPIProxyImpl(tableName);
    }

    @Override public Configuration getConfiguration() {
        return conf;
    }

    @Override public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
        return new AliHBaseUEBufferedMutator(this, tableName);
    }

    /**
     * Only the table name is taken from params; its other settings are not passed on to the
     * mutator.
     */
    @Override public BufferedMutator getBufferedMutator(BufferedMutatorParams params) throws IOException {
        if (params.getTableName() == null) {
            throw new IllegalArgumentException("TableName cannot be null.");
        }
        return new AliHBaseUEBufferedMutator(this, params.getTableName());
    }

    @Override public RegionLocator getRegionLocator(TableName tableName) throws IOException {
        TableName tn = tableName;
        if(inPhoenixOnLindorm){
            tn = ElementConvertor.handlePhoenixSystemTable(tableName);
        }
        // AliHBaseUETable itself serves as the RegionLocator.
        return new AliHBaseUETable(tn, this);
    }

    @Override public Admin getAdmin() throws IOException {
        return new AliHBaseUEAdmin(this);
    }

    /**
     * Synchronized and guarded by isClosed, so the factory is closed at most once across repeated
     * or concurrent calls. If factory.close throws, isClosed stays false and a later call tries
     * again.
     */
    @Override public synchronized void close() throws IOException {
        if (isClosed) {
            return;
        }
        factory.close();
        isClosed = true;
    }

    @Override public boolean isClosed() {
        return isClosed;
    }

    /**
     * The table name is mapped once, when the builder is created. The timeout setters ignore their
     * values and return the builder. build wraps an IOException from table construction in
     * RuntimeException.
     */
    @Override public TableBuilder getTableBuilder(final TableName tableName, ExecutorService executorService) {
        final TableName name;
        if(inPhoenixOnLindorm){
            name = ElementConvertor.handlePhoenixSystemTable(tableName);
        }else{
            name = tableName;
        }
        return new TableBuilder() {

            @Override public TableBuilder setOperationTimeout(int i) {
                return this;
            }

            @Override public TableBuilder setRpcTimeout(int i) {
                return this;
            }

            @Override public TableBuilder setReadRpcTimeout(int i) {
                return this;
            }

            @Override public TableBuilder setWriteRpcTimeout(int i) {
                return this;
            }

            @Override public Table build() {
                try {
                    return new AliHBaseUETable(name, AliHBaseUEConnection.this);
                } catch (IOException ioE) {
                    throw new RuntimeException(ioE);
                }
            }
        };
    }

    /**
     * Marks the connection aborted before closing and only logs a close failure, so abort never
     * throws, and isAborted is true even if close failed.
     */
    @Override public void abort(String s, Throwable throwable) {
        isAborted = true;
        try {
            close();
        } catch (IOException ioE) {
            LOG.error("Error happened when aborting", ioE);
        }
    }

    @Override public boolean isAborted() {
        return isAborted;
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public AliHBaseImplFactory getFactory() {
        return factory;
    }
}
