package com.aliyun.ganos.lindorm.data

import com.alibaba.lindorm.standin.StandInServer
import org.apache.hadoop.hbase.client.{AliHBaseUEClusterConnection, ColumnFamilyDescriptorBuilder, Get, Put, TableDescriptorBuilder}
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.junit.Assert._
import org.junit.Test

class LindormConnectionFactoryTest {

  /**
   * D5: an endpoint that names the database server gives a connection of the class picked for it, and the
   * connection reads and writes.
   */
  @Test
  def connectsToTheServer(): Unit = {
    val server = new StandInServer("default")
    server.start(0)
    try {
      val conf = HBaseConfiguration.create()
      conf.set("hbase.client.endpoint", "127.0.0.1:" + server.getPort)
      // the stand-in's address is the server's identifier here
      conf.set("hbase.hbaseue.identifier", "127.0.0.1")
      // the stand-in has no user "root": connect as its administrator
      conf.setBoolean("alihbase.use.default.user", false)
      conf.setInt("lindorm.client.ddl.query.pause", 50)
      val connection = LindormConnectionFactory.createConnection(conf, null, null)
      try {
        assertTrue(connection.isInstanceOf[AliHBaseUEClusterConnection])
        val name = TableName.valueOf("factory_data")
        val admin = connection.getAdmin
        admin.createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build())
        admin.close()
        val table = connection.getTable(name)
        table.put(new Put("r".getBytes).addColumn("f".getBytes, "q".getBytes, "v".getBytes))
        assertArrayEquals("v".getBytes, table.get(new Get("r".getBytes)).getValue("f".getBytes, "q".getBytes))
        table.close()
      } finally {
        connection.close()
      }
    } finally {
      server.close()
    }
  }
}
