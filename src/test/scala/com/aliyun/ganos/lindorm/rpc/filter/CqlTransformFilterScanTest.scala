package com.aliyun.ganos.lindorm.rpc.filter

import com.alibaba.hbase.client.{AliHBaseUEConnection, ExtendedElementConvertor, GeomesaElementConvertor}
import com.alibaba.lindorm.standin.StandInServer
import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, ConnectionFactory, Put, Scan, TableDescriptorBuilder}
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.junit.Assert._
import org.junit.Test
import org.locationtech.geomesa.features.ScalaSimpleFeature
import org.locationtech.geomesa.features.SerializationOption.SerializationOptions
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer
import org.locationtech.geomesa.index.api.{GeoMesaFeatureIndexFactory, SingleRowKeyValue, WritableFeature}
import org.locationtech.geomesa.index.conf.ColumnGroups
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

class CqlTransformFilterScanTest {

  private val sft = SimpleFeatureTypes.createType("pois", "name:String,dtg:Date,*geom:Point:srid=4326")
  private val index = GeoMesaFeatureIndexFactory.create(null, sft,
    GeoMesaFeatureIndexFactory.indices(sft).filter(_.name == "z2")).head
  private val features = Seq(("bank", 1), ("shop", 5), ("bank", 9)).zipWithIndex.map { case ((name, xy), i) =>
    ScalaSimpleFeature.create(sft, s"f$i", name, "2020-01-01T00:00:00.000Z", s"POINT ($xy $xy)")
  }

  /**
   * Writes the features through the HBase adapter to the stand-in server and scans them with a
   * CqlTransformFilter, which the server runs; gives each kept row's id and value.
   */
  private def scan(ecql: Option[String], transform: Option[(String, SimpleFeatureType)]): Map[String, Array[Byte]] = {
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
        val tableName = TableName.valueOf("pois")
        val admin = connection.getAdmin
        admin.createTable(TableDescriptorBuilder.newBuilder(tableName)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of("d")).build())
        admin.close()
        val table = connection.getTable(tableName)
        val converter = index.createConverter()
        val wrapper = WritableFeature.wrapper(sft, new ColumnGroups)
        val serializer = KryoFeatureSerializer(sft, SerializationOptions.withoutId)
        features.foreach { f =>
          val row = converter.convert(wrapper.wrap(f, false)).asInstanceOf[SingleRowKeyValue[_]].row
          table.put(new Put(row).addColumn("d".getBytes, Array.empty[Byte], serializer.serialize(f)))
        }
        val scanner = table.getScanner(new Scan().setFilter(CqlTransformFilter(sft, index, ecql, transform)))
        val rows = scanner.asScala.map(r => index.getIdFromRow(r.getRow, 0, r.getRow.length, null) -> r.value()).toMap
        scanner.close()
        table.close()
        rows
      } finally {
        connection.close()
      }
    } finally {
      server.close()
    }
  }

  /** Issue 17: a CQL filter given as text keeps the rows whose feature matches it. */
  @Test
  def scansWithCqlFilter(): Unit = {
    assertEquals(Set("f0", "f2"), scan(Some("name = 'bank'"), None).keySet)
  }

  /** Issue 17: a transform written as definitions, with a filter, gives the kept rows transformed. */
  @Test
  def scansWithDefinitionTransform(): Unit = {
    val schema = SimpleFeatureTypes.createType("pois", "name:String,*geom:Point:srid=4326")
    val rows = scan(Some("BBOX(geom, 0, 0, 6, 6) AND NOT (name = 'shop')"), Some(("name=name;geom=geom", schema)))
    assertEquals(Set("f0"), rows.keySet)
    val f = KryoFeatureSerializer(schema, SerializationOptions.withoutId).deserialize(rows("f0"))
    assertEquals(Seq("bank", "POINT (1 1)"), f.getAttributes.asScala.map(String.valueOf))
  }
}
