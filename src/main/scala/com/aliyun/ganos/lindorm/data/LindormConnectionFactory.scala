/*
 * Builds an HBase client connection and picks its implementation from whether the endpoint or
 * quorum setting looks like a UE or a multi-cluster connection string. The multi-cluster check
 * runs second, so its implementation wins when both match. Each branch fills in default
 * credentials only if neither username nor password is set and the opt-out flag is true. The
 * caller's Configuration is changed in place.
 */
package com.aliyun.ganos.lindorm.data

import java.util.concurrent.ExecutorService

import com.alibaba.hbase.client.{AliHBaseConstants, AliHBaseUEConnection}
import com.alibaba.hbase.haclient.AliHBaseMultiClusterConnectionImpl
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{AliHBaseUEClusterConnection, Connection, ConnectionFactory}
import org.apache.hadoop.hbase.security.{User, UserProvider}

object LindormConnectionFactory {

  def createConnection(conf: Configuration, pool: ExecutorService, user: User): Connection = {

    //UE
    if (AliHBaseConstants.isHBaseUEConnectionString(conf, conf.get("hbase.client.endpoint")) || AliHBaseConstants.isHBaseUEConnectionString(conf,conf.get("hbase.zookeeper.quorum"))) {
      conf.set("hbase.client.connection.impl", classOf[AliHBaseUEClusterConnection].getName)
      if (conf.get("hbase.client.username")==null&&conf.get("hbase.client.password")==null&&conf.getBoolean("alihbase.use.default.user", true)) {
        conf.set("hbase.client.username", "root")
        conf.set("hbase.client.password", "root")
      }
    }

    //HBaseMulti
    if (AliHBaseConstants.isHBaseMultiConnectionString(conf, conf.get("hbase.client.endpoint")) || AliHBaseConstants.isHBaseMultiConnectionString(conf,conf.get("hbase.zookeeper.quorum"))) {
      if (AliHBaseConstants.isHBaseMultiConnectionString(conf, conf.get("hbase.zookeeper.quorum"))) {
        // The quorum value is copied over the endpoint so the multi-cluster implementation sees
        // the multi-cluster string there.
        conf.set("hbase.client.endpoint", conf.get("hbase.zookeeper.quorum"))
      }
      conf.set("hbase.client.connection.impl", classOf[AliHBaseMultiClusterConnectionImpl].getName)
      if (conf.get("hbase.client.username")==null&&conf.get("hbase.client.password")==null&&conf.getBoolean("alihbase.use.default.user", true)) {
        conf.set("hbase.client.username", "root")
        conf.set("hbase.client.password", "root")
      }
    }

    // A null user falls back to the current user from the configured UserProvider.
    val currentUser = if (user != null) {
      user
    } else {
      UserProvider.instantiate(conf).getCurrent
    }

    // With no implementation class set, the connection is built directly; otherwise
    // ConnectionFactory instantiates the named class.
    if (conf.get("hbase.client.connection.impl") == null) new AliHBaseUEConnection(conf, pool, currentUser)
    else ConnectionFactory.createConnection(conf, pool, currentUser)
  }
}
