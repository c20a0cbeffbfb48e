/*
 * Runs the Lindorm bin and density aggregators over three rows built as the z2 index writes them,
 * without a server, and checks the decoded output. Each test configures an aggregator with the
 * options that GeoMesa's scan configure produces, hands it the rows through setScanner and gathers
 * every batch it emits. Two of the rows share the point (3.5, 4.5), which is why a density count
 * of 2 appears.
 */
package com.aliyun.ganos.lindorm.server.common

import com.alibaba.lindorm.server.KeyValue
import org.geotools.factory.CommonFactoryFinder
import org.geotools.geometry.jts.ReferencedEnvelope
import org.geotools.referencing.crs.DefaultGeographicCRS
import org.geotools.util.factory.Hints
import org.junit.Assert._
import org.junit.Test
import org.locationtech.geomesa.features.ScalaSimpleFeature
import org.locationtech.geomesa.features.SerializationOption.SerializationOptions
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer
import org.locationtech.geomesa.index.api.{GeoMesaFeatureIndexFactory, SingleRowKeyValue, WritableFeature}
import org.locationtech.geomesa.index.conf.{ColumnGroups, QueryHints}
import org.locationtech.geomesa.index.iterators.AggregatingScan.AggregateCallback
import org.locationtech.geomesa.index.iterators.{BinAggregatingScan, DensityScan}
import org.locationtech.geomesa.utils.bin.{BinaryOutputCallback, BinaryOutputEncoder}
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.opengis.filter.Filter

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

class LindormAggregatorTest {

  private val sft = SimpleFeatureTypes.createType("pts", "track:String,dtg:Date,*geom:Point:srid=4326")
  private val index = GeoMesaFeatureIndexFactory.create(null, sft,
    GeoMesaFeatureIndexFactory.indices(sft).filter(_.name == "z2")).head

  // the rows the server's scan would give: a z2 row and the feature serialized without its id
  private val rows: Seq[KeyValue] = {
    val converter = index.createConverter()
    val wrapper = WritableFeature.wrapper(sft, new ColumnGroups)
    val serializer = KryoFeatureSerializer(sft, SerializationOptions.withoutId)
    // Features f0 to f2 get tracks t0 to t2, and f1 and f2 lie at the same point.
    Seq((1.5, 2.5), (3.5, 4.5), (3.5, 4.5)).zipWithIndex.map { case ((x, y), i) =>
      val f = ScalaSimpleFeature.create(sft, s"f$i", s"t$i", "2020-01-01T00:00:00.000Z", s"POINT ($x $y)")
      val row = converter.convert(wrapper.wrap(f, false)).asInstanceOf[SingleRowKeyValue[_]].row
      // The row uses family d, an empty qualifier and timestamp 1; the aggregator's nextData reads
      // only the row and the value.
      new KeyValue(row, 0, row.length, "d".getBytes, Array.empty[Byte], 1L, serializer.serialize(f))
    }
  }

  private def aggregate(agg: LindormAggregator[_], options: Map[String, String]): Array[Byte] = {
    // The order follows LindormAggregator: options first, then the cells, then aggregate.
    agg.init(options)
    agg.setScanner(rows.iterator.asJava)
    val out = ArrayBuffer.empty[Byte]
    agg.aggregate(new AggregateCallback {
      // Every batch is appended and true is returned so aggregation goes on; the output is read
      // only from batches.
      override def batch(bytes: Array[Byte]): Boolean = { out ++= bytes; true }
      override def partial(bytes: => Array[Byte]): Boolean = false
    })
    out.toArray
  }

  /** D4: the bin aggregator gives one record a row, at the row's point. */
  @Test
  def binAggregator(): Unit = {
    val options = BinAggregatingScan.configure(sft, index, None, "track", "geom", Some("dtg"), None, 100, false, None)
    val points = ArrayBuffer.empty[(Float, Float)]
    val callback = new BinaryOutputCallback {
      override def apply(trackId: Int, lat: Float, lon: Float, dtg: Long): Unit = points += ((lon, lat))
      override def apply(trackId: Int, lat: Float, lon: Float, dtg: Long, label: Long): Unit = points += ((lon, lat))
    }
    // 16 bytes a record
    aggregate(new LindormBinAggregator, options).grouped(16).foreach(BinaryOutputEncoder.decode(_, callback))
    // The points are sorted, so the order in which rows arrive does not matter; there is one point
    // per row, duplicates included.
    assertEquals(Seq((1.5f, 2.5f), (3.5f, 4.5f), (3.5f, 4.5f)), points.sorted)
  }

  /** Given a filter, which travels as CQL text, the density aggregator counts only the rows matching it. */
  @Test
  def densityAggregatorWithFilter(): Unit = {
    val ff = CommonFactoryFinder.getFilterFactory2
    // Excluding track t1 drops f1, one of the two rows at (3.5, 4.5); the box from 0 to 5 keeps
    // both points, so each cell counts 1.
    val filter = ff.and(ff.notEqual(ff.property("track"), ff.literal("t1")), ff.bbox("geom", 0, 0, 5, 5, null))
    assertEquals(Map((1.5, 2.5) -> 1.0, (3.5, 4.5) -> 1.0), density(Some(filter)))
  }

  /** D4: the density aggregator counts the rows of each grid cell. */
  @Test
  def densityAggregator(): Unit = {
    assertEquals(Map((1.5, 2.5) -> 1.0, (3.5, 4.5) -> 2.0), density(None))
  }

  private def density(filter: Option[Filter]): Map[(Double, Double), Double] = {
    // A 10 by 10 grid over 0 to 10 makes each cell one unit wide, so the points at 1.5 and 3.5 sit
    // at cell centres and decode back to their own coordinates.
    val envelope = new ReferencedEnvelope(0, 10, 0, 10, DefaultGeographicCRS.WGS84)
    val hints = new Hints()
    hints.put(QueryHints.DENSITY_BBOX, envelope)
    hints.put(QueryHints.DENSITY_WIDTH, Int.box(10))
    hints.put(QueryHints.DENSITY_HEIGHT, Int.box(10))
    val bytes = aggregate(new LindormDensityAggregator, DensityScan.configure(sft, index, filter, hints))
    // decodeResult reads the density bytes from a feature's user data under DensityValueKey, so
    // the raw output is wrapped in a DensitySft feature.
    val result = new ScalaSimpleFeature(DensityScan.DensitySft, "")
    result.getUserData.put(DensityScan.DensityValueKey, bytes)
    DensityScan.decodeResult(envelope, 10, 10)(result).map { case (x, y, w) => ((x, y), w) }.toMap
  }
}
