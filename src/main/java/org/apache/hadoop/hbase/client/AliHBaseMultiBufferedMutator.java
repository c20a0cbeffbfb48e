/*
 * Wraps a BufferedMutator so that writes follow the connection's active cluster. Before each
 * mutate, flush or close, it compares its recorded switch count with the connection's count. If
 * the connection has moved on, it reads "hbase.cluster.type" and, unless both the old and new
 * types are HBASE, gets a new mutator from the connection, reapplies any stored timeouts and
 * closes the old one. Timeouts set on the wrapper are kept so they survive later switches.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseConstants.ClusterType;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;

/**
 * 多写BufferedMutator对象的包装类
 */
public class AliHBaseMultiBufferedMutator implements BufferedMutator {
  private static final Log LOG = LogFactory.getLog(AliHBaseMultiBufferedMutator.class);

  private AliHBaseMultiClusterConnection connection;
  private BufferedMutatorParams params;
  private volatile BufferedMutator currentBufferedMutator = null;

  private ClusterType currentType;
  /**
   * Last switch count seen from the connection; a larger count on the connection means a switch
   * has happened since.
   */
  private long switchCount = 0;
  /**
   * Null means no timeout was ever set, so a replacement mutator keeps its own default.
   */
  private volatile Integer rpcTimeout = null;
  private volatile Integer operationTimeout = null;


  /**
   * <p>For AliHBase multi-write runtime switch</p>
   */
  public AliHBaseMultiBufferedMutator(AliHBaseMultiClusterConnection connection, BufferedMutator bufferedMutator,
      BufferedMutatorParams params) {
    this.currentBufferedMutator = bufferedMutator;
    this.connection = connection;
    this.params = params;

    // Enum.valueOf throws if the configured value is missing or is not a ClusterType name.
    this.currentType = ClusterType.valueOf(connection.getConfiguration().get(
        "hbase.cluster.type"));
    this.switchCount = connection.getSwitchCount();
  }

  /**
   * 获取器当前的BufferedMutator实例
   */
  private synchronized BufferedMutator getCurrentBufferedMutator() throws IOException {
    if (switchCount < connection.getSwitchCount()) {
      ClusterType clusterType =
          ClusterType.valueOf(connection.getConfiguration().get("hbase.cluster.type"));
      // With HBASE before and HBASE after, the mutator is kept and only the counters advance; with
      // any other pairing a new mutator is built.
      if ((currentType != ClusterType.HBASE) || (clusterType != ClusterType.HBASE)) {
        BufferedMutator newBufferedMutator = connection.getBufferedMutatorByType(params);
        if (rpcTimeout != null) {
          newBufferedMutator.setRpcTimeout(rpcTimeout);
        }
        if (operationTimeout != null) {
          newBufferedMutator.setOperationTimeout(operationTimeout);
        }
        BufferedMutator lastBufferedMutator = currentBufferedMutator;
        // The new mutator is installed before the old one is closed, so it stays in place even if
        // that close fails.
        currentBufferedMutator = newBufferedMutator;

        if (lastBufferedMutator != null) {
          try {
            lastBufferedMutator.close();
          } catch (IOException e) {
            // 关闭旧实例失败时记录日志并抛出异常
            LOG.warn("last buffered mutator close failed" + e);
            // The counters are updated before the rethrow so the next call does not attempt the
            // same switch again.
            currentType = clusterType;
            switchCount = connection.getSwitchCount();
            throw e;
          }
        }
      }
      currentType = clusterType;
      switchCount = connection.getSwitchCount();
    }
    return currentBufferedMutator;
  }

  @Override
  public TableName getName() {
    return params.getTableName();
  }

  @Override
  public Configuration getConfiguration() {
    // Reads the field directly without a switch check, so it can reflect the previous mutator
    // until the next write-path call.
    return currentBufferedMutator.getConfiguration();
  }

  @Override
  public void mutate(Mutation mutation) throws IOException {
    getCurrentBufferedMutator().mutate(mutation);
  }

  @Override
  public void mutate(List<? extends Mutation> list) throws IOException {
    getCurrentBufferedMutator().mutate(list);
  }

  @Override
  public void close() throws IOException {
    getCurrentBufferedMutator().close();
  }

  @Override
  public void flush() throws IOException {
    getCurrentBufferedMutator().flush();
  }

  public long getWriteBufferSize() {
    // Comes from the params, not from whichever mutator is current.
    return this.params.getWriteBufferSize();
  }

  @Override
  public void setRpcTimeout(int timeout) {
    // Stored first so that any later switch reapplies it even if the call below fails.
    this.rpcTimeout = timeout;
    try {
      getCurrentBufferedMutator().setRpcTimeout(timeout);
    } catch (IOException e) {
      // getCurrentBufferedMutator()异常, 此处记录日志
      LOG.warn("set rpc timeout failed : " + e);
    }
  }

  @Override
  public void setOperationTimeout(int timeout) {
    this.operationTimeout = timeout;
    try {
      getCurrentBufferedMutator().setOperationTimeout(timeout);
    } catch (IOException e) {
      LOG.warn("set operation timeout failed : " + e);
    }
  }
}
