package com.aliyun.ganos.lindorm.rpc.filter

import com.alibaba.hbase.client.{AliHBaseUEConnection, ExtendedElementConvertor, GeomesaElementConvertor}
import com.alibaba.lindorm.standin.StandInServer
import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, Connection, ConnectionFactory, Put, Scan, TableDescriptorBuilder}
import org.apache.hadoop.hbase.filter.Filter
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.locationtech.geomesa.features.SerializationOption.SerializationOptions
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer
import org.locationtech.geomesa.index.api.{GeoMesaFeatureIndex, SingleRowKeyValue, WritableFeature}
import org.locationtech.geomesa.index.conf.ColumnGroups
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

/**
 * Scans of features written through the HBase adapter to a stand-in server, which runs the scan's filter.
 */
object StandInScans {

  /** Runs the body with a connection through the adapter, with GeomesaElementConvertor, to a new stand-in server. */
  def withConnection[T](body: Connection => T): T = {
    val server = new StandInServer("default")
    server.start(0)
    try {
      val conf = HBaseConfiguration.create()
      conf.set("hbase.client.connection.impl", classOf[AliHBaseUEConnection].getName)
      conf.set("hbase.client.endpoint", "127.0.0.1:" + server.getPort)
      conf.set(ExtendedElementConvertor.EXTENDED_ELEMENT_CONVERTOR_CLASS, classOf[GeomesaElementConvertor].getName)
      conf.setInt("lindorm.client.ddl.query.pause", 50)
      val connection = ConnectionFactory.createConnection(conf)
      try {
        body(connection)
      } finally {
        connection.close()
      }
    } finally {
      server.close()
    }
  }

  /**
   * Writes the features, as rows of the index, to a new table and scans it with the filter; gives each kept row's
   * feature id and value.
   */
  def writeAndScan(connection: Connection, name: String, index: GeoMesaFeatureIndex[_, _],
                   features: Seq[SimpleFeature], filter: Filter): Map[String, Array[Byte]] = {
    val tableName = TableName.valueOf(name)
    val admin = connection.getAdmin
    admin.createTable(TableDescriptorBuilder.newBuilder(tableName)
      .setColumnFamily(ColumnFamilyDescriptorBuilder.of("d")).build())
    admin.close()
    val table = connection.getTable(tableName)
    val converter = index.createConverter()
    val wrapper = WritableFeature.wrapper(index.sft, new ColumnGroups)
    val serializer = KryoFeatureSerializer(index.sft, SerializationOptions.withoutId)
    features.foreach { f =>
      val row = converter.convert(wrapper.wrap(f, false)).asInstanceOf[SingleRowKeyValue[_]].row
      table.put(new Put(row).addColumn("d".getBytes, Array.empty[Byte], serializer.serialize(f)))
    }
    val scanner = table.getScanner(new Scan().setFilter(filter))
    val rows = scanner.asScala.map(r => index.getIdFromRow(r.getRow, 0, r.getRow.length, null) -> r.value()).toMap
    scanner.close()
    table.close()
    rows
  }
}
