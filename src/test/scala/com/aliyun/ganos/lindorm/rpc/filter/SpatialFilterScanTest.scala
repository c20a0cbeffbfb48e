package com.aliyun.ganos.lindorm.rpc.filter

import org.geotools.factory.CommonFactoryFinder
import org.junit.Assert._
import org.junit.Test
import org.locationtech.geomesa.features.ScalaSimpleFeature
import org.locationtech.geomesa.index.api.GeoMesaFeatureIndexFactory
import org.locationtech.geomesa.index.filters.{S2Filter, S3Filter, Z2Filter}
import org.locationtech.geomesa.index.index.s2.{S2Index, S2IndexValues}
import org.locationtech.geomesa.index.index.s3.{S3Index, S3IndexValues}
import org.locationtech.geomesa.index.index.z2.{Z2Index, Z2IndexValues}
import org.locationtech.geomesa.index.utils.ExplainNull
import org.locationtech.geomesa.utils.conf.IndexId
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.geomesa.utils.index.IndexMode

class SpatialFilterScanTest {

  private val sft = SimpleFeatureTypes.createType("pts", "dtg:Date,*geom:Point:srid=4326")
  private val features = Seq((1, 1), (5, 5), (9, 9)).zipWithIndex.map { case ((x, y), i) =>
    ScalaSimpleFeature.create(sft, s"f$i", "2020-01-01T00:00:00.000Z", s"POINT ($x $y)")
  }

  /**
   * D3: a scan through the HBase adapter with a Z2, S2 or S3 filter keeps the rows of the features in the
   * query's box: GeomesaElementConvertor sends it, and the stand-in server runs the server-side filter.
   */
  @Test
  def scansWithSpatialFilters(): Unit = StandInScans.withConnection { connection =>
    val ff = CommonFactoryFinder.getFilterFactory2
    // The time range covers every feature's date, so only the box decides which rows match; the S3
    // index, whose attributes include dtg, takes its time values from this range.
    val query = ff.and(ff.bbox("geom", 0, 0, 6, 6, null),
      ff.between(ff.property("dtg"), ff.literal("2019-12-31T00:00:00.000Z"), ff.literal("2020-01-02T00:00:00.000Z")))
    Seq(IndexId(Z2Index.name, Z2Index.version, Seq("geom"), IndexMode.ReadWrite),
      IndexId(S2Index.name, S2Index.version, Seq("geom"), IndexMode.ReadWrite),
      IndexId(S3Index.name, S3Index.version, Seq("geom", "dtg"), IndexMode.ReadWrite)).foreach { id =>
      val name = id.name
      val index = GeoMesaFeatureIndexFactory.create(null, sft, Seq(id)).head
      // The index key starts after the sharding and sharing prefixes, so their lengths give how
      // far into each row the filter must look.
      val offset = index.keySpace.sharding.length + index.keySpace.sharing.length
      // The class of the index values picks which Lindorm filter wraps them; each IndexId yields
      // the values of its own index type.
      val filter = index.keySpace.getIndexValues(query, ExplainNull) match {
        case v: Z2IndexValues => Z2LindormFilter(Z2Filter(v), offset)
        case v: S2IndexValues => S2LindormFilter(S2Filter(v), offset)
        case v: S3IndexValues => S3LindormFilter(S3Filter(v), offset)
      }
      val ids = StandInScans.writeAndScan(connection, s"spatial_$name", index, features, filter).keySet
      assertEquals(name, Set("f0", "f1"), ids)
    }
  }
}
