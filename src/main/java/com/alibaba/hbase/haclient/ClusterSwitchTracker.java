/*
 * Watches one redirect znode in ZooKeeper and passes its current bytes, or null when it is absent,
 * to Switchable.onNodeChange. ZooKeeper calls process on its event thread. Connection events go to
 * connectionEvent, and node create, delete or data-change events re-read the node through
 * fetchKeyAndSwitch. Each read re-arms the watches. An optional latch is released by the first
 * read so a caller can wait for the initial value. On session expiry a daemon thread reconnects
 * under zkConnectionLock; stop closes the connection for good.
 */
package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.hadoop.hbase.zookeeper.ZKConfig;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ClusterSwitchTracker implements Watcher {

  private static final Log LOG = LogFactory.getLog(ClusterSwitchTracker.class);

  private String quorum;

  /**
   * Null when no one waits. Otherwise it is counted down only by the fetch in the first
   * SyncConnected handling.
   */
  private CountDownLatch syncLatch;

  /**
   * Volatile because the reconnect thread replaces it while the event thread and callers read it.
   */
  private volatile RecoverableZooKeeper zooKeeper;

  public String redirectNode;

  private String identifier;

  private final Switchable switchable;

  private Configuration conf;

  private volatile boolean stopped = false;
  
  private boolean everConnected = false;

  private int expireTime;

  private Lock zkConnectionLock = new ReentrantLock();

  public ClusterSwitchTracker(Configuration conf, Switchable switchable) throws IOException {
    this(conf, switchable, null);
  }

  public ClusterSwitchTracker(Configuration conf, Switchable switchable, CountDownLatch syncLatch)
      throws IOException {
    this.conf = conf;
    this.switchable = switchable;
    this.syncLatch = syncLatch;
    this.quorum = ZKConfig.getZKQuorumServersString(conf);
    this.redirectNode = ZNodePaths.joinZNode(
        ClusterSwitchUtil.getBaseNode(conf.get("haclient.base.node", "/haclient"),
          AliHBaseConstants.getHaClusterID(conf)),
        conf.get(ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE,
          ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE_DEFAULT));
    this.expireTime = conf.getInt("zookeeper.session.timeout", 90 * 1000);
    this.identifier = this.quorum + "_ClusterSwitchTracker0x0";
    // Registers this object as the watcher. The SyncConnected event can arrive before this
    // assignment completes, which is why connectionEvent waits for zooKeeper.
    this.zooKeeper = ZKUtil.connect(conf, quorum, this, identifier);
  }

  /**
   * exists and getData pass watch=true, so the next create, delete or data change of the node
   * calls process again. NoNodeException covers a node deleted between exists and getData. Other
   * KeeperExceptions are only logged and do not release the latch.
   */
  private void fetchKeyAndSwitch() {
    try {
      if (zooKeeper.exists(redirectNode, true) != null) {
        byte[] bytes = zooKeeper.getData(redirectNode, true, null);
        switchable.onNodeChange(bytes);
      } else {
        switchable.onNodeChange(null);        
      }

      // everConnected is still false only during the first SyncConnected handling, so later
      // fetches leave the latch alone.
      if (!everConnected && syncLatch != null) {
        syncLatch.countDown();
      }
      
    } catch (KeeperException.NoNodeException noNodeEx) {
      switchable.onNodeChange(null);
      if (!everConnected && syncLatch != null) {
        syncLatch.countDown();    
      }
    } catch (KeeperException keeperException) {
      LOG.warn("Switch failed since", keeperException);
    } catch (InterruptedException ie) {
      LOG.error(toString() + " is interrupted", ie);
      Thread.currentThread().interrupt();
    }
  }

  public String getRedirectNode() {
    return redirectNode;
  }

  public String getQuorum() {
    return quorum;
  }

  @Override
  public void process(WatchedEvent event) {
    LOG.trace(toString() + "Received ZooKeeper Event, " + "type=" + event.getType() + ", " + "state="
        + event.getState() + ", " + "path=" + event.getPath());

    // Events of type None carry the connection state. Node events trigger a re-read.
    switch (event.getType()) {
      case None:
        connectionEvent(event);
        break;
      case NodeCreated:
      case NodeDeleted:
      case NodeDataChanged:
        fetchKeyAndSwitch();
        break;
      default:
        throw new IllegalStateException("Received event is not valid: " + event.getState());
    }
  }

  public void connectionEvent(WatchedEvent event) {
    switch (event.getState()) {
      case SyncConnected:
        // Polls every 1 ms, for up to hbase.zookeeper.watcher.sync.connected.wait ms (default
        // 2000), until the constructor has assigned zooKeeper. If it is still null after that, a
        // NullPointerException is thrown.
        if (this.zooKeeper == null) {
          long finished = System.currentTimeMillis()
              + this.conf.getLong("hbase.zookeeper.watcher.sync.connected.wait", 2000); // default
                                                                                        // 2s.
          while (System.currentTimeMillis() < finished) {
            try {
              if (zooKeeper == null) {
                Thread.sleep(1);
                continue;
              }
            } catch (InterruptedException e) {
              LOG.warn("Interrupted while sleeping");
              throw new RuntimeException("Interrupted while waiting for recoverableZooKeeper is set");
            }
            break;
          }

          if (this.zooKeeper == null) {
            LOG.error("ZK is null on connection event for " + this.quorum);
            throw new NullPointerException("ZK is null for " + this.quorum);
          }
        }

        // Adds the session id in hex to the identifier used in the log messages and in toString.
        identifier = identifier + "-0x" + Long.toHexString(this.zooKeeper.getSessionId());
        LOG.debug(identifier + " connected");
        fetchKeyAndSwitch();
        // Set after fetchKeyAndSwitch, so that first fetch still sees false and counts down the
        // latch.
        if (!everConnected) {
          everConnected = true;
        }

        break;
      case Disconnected:
        LOG.debug(this.toString() + "Received Disconnected from ZooKeeper, ignoring");
        // We'll reconnect if we get an expiration
        break;
      // The old session's watches are gone after expiry. The new connection's SyncConnected event
      // fetches the node again and re-arms them.
      case Expired:
        LOG.debug(toString() + " received expired from ZooKeeper, reconnecting");
        // We need to re-create our relationship with the cluster switch tracker node
        startThreadForZKReconnection();
        break;
      case ConnectedReadOnly:
      case SaslAuthenticated:
      case AuthFailed:
        break;
      default:
        throw new IllegalStateException("Received event is not valid: " + event.getState());
    }
  }

  /**
   * Stops the tracker and closes its ZooKeeper connection
   */
  public synchronized void stop() {
    if (!stopped) {
      stopped = true;
      LOG.info("Stopping tracker on cluster " + quorum);
      closeZookeeper();
    }
  }

  /**
   * Synchronized so stop and the reconnect thread do not close the connection at the same moment.
   * Setting zooKeeper to null tells the reconnect loop to open a new one.
   */
  private synchronized void closeZookeeper() {
    if (zooKeeper != null) {
      try {
        if (zooKeeper != null) {
          zooKeeper.close();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      zooKeeper = null;
    }
  }

  private void startThreadForZKReconnection() {
    // Returns when zooKeeper is already null, for example after stop.
    if (zooKeeper == null) {
      return;
    }

    Thread t = new Thread() {
      @Override
      public void run() {
        // tryLock lets only one reconnect thread work at a time; any other thread returns at once.
        if (!zkConnectionLock.tryLock()) {
          // Someone else is already trying to reconnect
          return;
        }

        try {
          // Close the current ZK connection first, and then keep trying
          // to connect in this thread
          closeZookeeper();
          // Retries every 30 s until a connect succeeds or the tracker is stopped. The stopped
          // check after connecting closes a connection opened while stop was running.
          while (!stopped) {
            try {
              if (zooKeeper == null) {
                zooKeeper =
                    ZKUtil.connect(conf, quorum, ClusterSwitchTracker.this, identifier);
                if (stopped) {
                  closeZookeeper();
                  return;
                }
              }
              LOG.info("Successfully reconnected to cluster switch tracker on zk '" + quorum + "'");
              return;
            } catch (Throwable t) {
              LOG.warn("Failed reconnecting to cluster switch tracker on zk '" + quorum
                  + "', will retry again...", t);
              Threads.sleep(30 * 1000);
            }
          }
        } finally {
          zkConnectionLock.unlock();
        }
      }
    };
    // A daemon thread does not keep the JVM alive.
    t.setDaemon(true);
    t.setName("ClusterSwitchTracker-ZK-Reconnection-" + System.currentTimeMillis());
    t.start();
  }

  @VisibleForTesting
  public RecoverableZooKeeper getZooKeeper() {
    return zooKeeper;
  }

  @Override
  public String toString() {
    return this.identifier + ", trackNode=" + redirectNode + " ";
  }
}
