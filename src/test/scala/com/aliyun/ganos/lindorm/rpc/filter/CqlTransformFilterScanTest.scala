package com.aliyun.ganos.lindorm.rpc.filter

import org.junit.Assert._
import org.junit.Test
import org.locationtech.geomesa.features.ScalaSimpleFeature
import org.locationtech.geomesa.features.SerializationOption.SerializationOptions
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer
import org.locationtech.geomesa.index.api.GeoMesaFeatureIndexFactory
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

  /** Scans the features, on the stand-in server, with a CqlTransformFilter; gives each kept row's id and value. */
  private def scan(ecql: Option[String], transform: Option[(String, SimpleFeatureType)]): Map[String, Array[Byte]] =
    StandInScans.withConnection { connection =>
      StandInScans.writeAndScan(connection, "pois", index, features, CqlTransformFilter(sft, index, ecql, transform))
    }

  /** A CQL filter given as text keeps the rows whose feature matches it. */
  @Test
  def scansWithCqlFilter(): Unit = {
    assertEquals(Set("f0", "f2"), scan(Some("name = 'bank'"), None).keySet)
  }

  /** A transform written as definitions, with a filter, gives the kept rows transformed. */
  @Test
  def scansWithDefinitionTransform(): Unit = {
    val schema = SimpleFeatureTypes.createType("pois", "name:String,*geom:Point:srid=4326")
    val rows = scan(Some("BBOX(geom, 0, 0, 6, 6) AND NOT (name = 'shop')"), Some(("name=name;geom=geom", schema)))
    assertEquals(Set("f0"), rows.keySet)
    val f = KryoFeatureSerializer(schema, SerializationOptions.withoutId).deserialize(rows("f0"))
    assertEquals(Seq("bank", "POINT (1 1)"), f.getAttributes.asScala.map(String.valueOf))
  }
}
