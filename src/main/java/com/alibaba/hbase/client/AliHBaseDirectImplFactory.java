/*
 * Builds and caches Lindorm client services for HBase API proxies that talk directly to a Lindorm
 * seed server. The constructor reads the seed server, credentials, timeout and internet-access
 * mode from the Hadoop configuration. createLindormConfig turns these into a base
 * LindormClientConfig, which getLindormConfig builds once and hands out as new instances. Admin
 * and system services are created lazily, once each, while wide-column and table services are
 * cached per namespace. close shuts down every service created so far and logs failures instead of
 * throwing them.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.ConfigUpdater;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.utils.ClientEnvLogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseDirectImplFactory extends AliHBaseImplFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AliHBaseDirectImplFactory.class);

  static {
    // Runs once when the class loads, so client environment logging is off before any service is
    // created.
    ClientEnvLogUtil.setEnabled(false);
  }

  private Configuration conf;
  private String seedServer;
  private String userName;
  private String password;
  private int operationTimeout;
  private boolean accessFromInternet;

  private ConcurrentHashMap<String, WideColumnService> wideColumnMap = new ConcurrentHashMap<>();
  private ConcurrentHashMap<String, TableService> tableServiceMap = new ConcurrentHashMap<>();
  /**
   * Volatile so the double-checked creation in the getters hands other threads a fully built
   * service.
   */
  private volatile AdminService adminService;
  private volatile SystemService systemService;
  private volatile LindormClientConfig lindormClientConfig;

  public AliHBaseDirectImplFactory(Configuration conf) {
    this.conf = conf;


    // The endpoint takes precedence; lindorm.client.seedserver is read only when the endpoint is
    // unset or blank.
    String host = conf.get("hbase.client.endpoint");
    if (host != null && !host.trim().isEmpty()) {
      if (host.contains(":")) {
        String[] parts = host.split(":");
        // Four colon-separated parts are read as host:port:user:password. For example,
        // "h:30020:u:p" gives seed server "h:30020" and writes u and p into conf, where the
        // username and password reads below pick them up. Any other colon form is used as given.
        if (parts.length == 4) {
          this.seedServer = parts[0] + ":" + parts[1];
          conf.set("hbase.client.username", parts[2]);
          conf.set("hbase.client.password", parts[3]);
        } else {
          this.seedServer = host;
        }
      } else {
        // A bare host gets port 30020, so "h" becomes "h:30020".
        int port = 30020;
        this.seedServer = host + ":" + port;
      }
    } else {
      this.seedServer = conf.get("lindorm.client.seedserver");
    }
    this.operationTimeout = conf.getInt("hbase.client.operation.timeout", 1200000);

    this.userName = conf.get("hbase.client.username");
    this.password = conf.get("hbase.client.password");

    String publicIdentifier =
        conf.get("hbase.public.hostname.identifier", "-proxy-hbaseue-pub");
    String lindormPublicIdentifier =
        conf.get("lindorm.public.hostname.identifier", "-proxy-lindorm-pub");
    String lindormStandaloneIdentifier =
        conf.get("lindorm.standalone.public.hostname.identifier", "standalone");
    // Any of the three configurable hostname markers in the seed server turns on internet access.
    if (seedServer.contains(publicIdentifier) || seedServer.contains(lindormPublicIdentifier)
        || seedServer.contains(lindormStandaloneIdentifier)) {
      accessFromInternet = true;
    }

    if (isServerlessMode(seedServer)) {
      accessFromInternet = true;
    }

    // An explicit hbase.access.from.internet setting overrides both the hostname markers and
    // serverless detection, in either direction.
    if (conf.get("hbase.access.from.internet") != null) {
      accessFromInternet = conf.getBoolean("hbase.access.from.internet", false);
    }

  }

  // serverless only when every seed server listens on port 30022
  private boolean isServerlessMode(String seedServerStr) {
    if (seedServerStr == null || seedServerStr.isEmpty()) {
      return false;
    }
    // Parse failures of any kind, errors included, are rethrown unchecked, so a malformed seed
    // server makes the constructor fail. A null, empty or empty-parse input yields false.
    try {
      List<LDServerAddress> serverAddresses = ConfigUpdater.parseSeedServers(seedServerStr, false);
      if (serverAddresses != null && serverAddresses.size() != 0) {
        for (LDServerAddress address : serverAddresses) {
          if (address.getPort() != 30022) {
            return false;
          }
        }
        return true;
      }
      return false;
    } catch (Throwable e) {
      throw new RuntimeException("Failed to parse seedServer:" + seedServerStr, e);
    }
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  /**
   * Double-checked locking on this factory. The first caller creates the service from a new
   * config, and later callers read the volatile field without locking.
   */
  AdminService getAdminService() throws IOException {
    if (adminService == null) {
      synchronized (this) {
        if (adminService == null) {
          adminService = LindormServiceProvider.AdminServiceProvider.create(getLindormConfig());
        }
      }
    }
    return adminService;
  }

  public SystemService getSystemService() throws IOException {
    if (systemService == null) {
      synchronized (this) {
        if (systemService == null) {
          systemService = LindormServiceProvider.SystemServiceProvider.create(getLindormConfig());
        }
      }
    }
    return systemService;
  }

  WideColumnService getWideColumnService(String namespace) throws IOException {
    // Checked up front because ConcurrentHashMap rejects null keys.
    if (namespace == null) {
      throw new IOException("namespace can't be null!");
    }
    WideColumnService wideColumnService = wideColumnMap.get(namespace);
    if (wideColumnService == null) {
      // A new service is created under the lock and offered with putIfAbsent. If an entry already
      // exists, the new service is closed and the stored one is returned, so each namespace keeps
      // one instance until close.
      synchronized (this) {
        LindormClientConfig config = getLindormConfig();
        // The namespace is set on the instance returned by getLindormConfig, not on the cached
        // base config.
        config.setNamespace(namespace);
        WideColumnService service =
            LindormServiceProvider.WideColumnServiceProvider.create(config);
        wideColumnService = wideColumnMap.putIfAbsent(namespace, service);
        if (wideColumnService != null){
          // close the new
          service.close();
        } else {
          wideColumnService = service;
        }
      }
    }
    return wideColumnService;
  }

  LindormClientConfig createLindormConfig() throws IOException {
    LindormClientConfig lindormClientConfig = LindormClientConfig.create();
    // Every non-null configuration entry is copied first, so the explicit settings that follow
    // override same-named keys.
    for (Map.Entry<String, String> entry : conf) {
      if (entry.getKey() != null && entry.getValue() != null) {
        lindormClientConfig.set(entry.getKey(), entry.getValue());
      }
    }
    // Credentials are applied only when both username and password are non-empty.
    if (userName != null && !userName.isEmpty() && password != null && !password.isEmpty()) {
      lindormClientConfig.setUser(userName, password);
    }
    lindormClientConfig.setSeedServer(seedServer.trim());
    lindormClientConfig.setTimeout(operationTimeout);
    if (accessFromInternet) {
      lindormClientConfig.setBoolean("lindorm.rpc.only.use.seedserver", true);
    }
    // NAMESORTER is used unless lindorm.client.sorter.type is configured.
    if (conf.get("lindorm.client.sorter.type") != null) {
      lindormClientConfig.set("lindorm.client.sorter.type",
        conf.get("lindorm.client.sorter.type"));
    } else {
      lindormClientConfig.set("lindorm.client.sorter.type", "NAMESORTER");
    }
    return lindormClientConfig;
  }

  LindormClientConfig getLindormConfig() throws IOException {
    if (lindormClientConfig == null) {
      synchronized (this) {
        if (lindormClientConfig == null) {
          lindormClientConfig = createLindormConfig();
        }
      }
    }
    // Returns a new instance built from the cached config, so each caller's namespace setting
    // stays on its own object.
    return new LindormClientConfig(lindormClientConfig);
  }

  /**
   * Uses the same create-then-putIfAbsent scheme as getWideColumnService, with a separate map.
   */
  TableService getTableServiceService(String namespace) throws IOException {
    if (namespace == null) {
      throw new IOException("namespace can't be null!");
    }
    TableService tableService = tableServiceMap.get(namespace);
    if (tableService == null) {
      synchronized (this) {
        LindormClientConfig config = getLindormConfig();
        config.setNamespace(namespace);
        TableService service =
            LindormServiceProvider.TableServiceProvider.create(config);
        tableService = tableServiceMap.putIfAbsent(namespace, service);
        if (tableService != null){
          // close the new
          service.close();
        } else {
          tableService = service;
        }
      }
    }
    return tableService;
  }

  @Override
  public AliHBaseAPIProxy getHBaseAPIProxyImpl(TableName tableName) throws IOException {
    return new AliHBaseAPIProxyDirectImpl(this, tableName);
  }

  @Override
  public void close() throws IOException {
    // Each service is closed in its own try block, so one failure is logged and the rest are still
    // closed. Services never created are skipped.
    try {
      if (adminService != null){
        adminService.close();
      }
    } catch (IOException ioE) {
      LOG.error("Error happened when closing adminservice", ioE);
    }

    try {
      if (systemService != null) {
        systemService.close();
      }
    } catch (Throwable e) {
      LOG.error("Error happened when closing systemService", e);
    }

    for (Map.Entry<String, WideColumnService> entry : wideColumnMap.entrySet()) {
      if (entry.getValue() != null) {
        try {
          entry.getValue().close();
        } catch (IOException ioE) {
          LOG.error("Error happened when closing WideColumnService for namespace " + entry.getKey(), ioE);
        }
      }
    }

    for (Map.Entry<String, TableService> entry : tableServiceMap.entrySet()) {
      if (entry.getValue() != null) {
        try {
          entry.getValue().close();
        } catch (Exception e) {
          LOG.error("Error happened when closing TableService for namespace " + entry.getKey(), e);
        }
      }
    }
  }
}
