/*
 * Checks the ots index over trajectory features made by TrajectoryBuilder. It covers whether the
 * index factory offers the index, the layout of its row keys, the byte ranges it plans for
 * object-id and start-time filters, and how it splits a filter into primary and secondary parts.
 * Rows come from wrapping a feature and running the index's converter. Ranges come from chaining
 * the key space's getIndexValues, getRanges and getRangeBytes. A row counts as a hit when it falls
 * inside a range that includes its lower end and excludes its upper end.
 */
package org.locationtech.geomesa.index.index.ots

import java.util.Date

import org.geotools.factory.CommonFactoryFinder
import org.junit.Assert._
import org.junit.Test
import org.locationtech.geomesa.features.ScalaSimpleFeature
import org.locationtech.geomesa.features.types.TrajectoryFeatureType
import org.locationtech.geomesa.features.utils.{SplitConfigs, TrajectoryBuilder}
import org.locationtech.geomesa.index.api.{BoundedByteRange, GeoMesaFeatureIndexFactory, WritableFeature}
import org.locationtech.geomesa.index.conf.ColumnGroups
import org.locationtech.geomesa.index.utils.ExplainNull
import org.locationtech.geomesa.utils.conf.IndexId
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.geomesa.utils.index.{ByteArrays, IndexMode}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

class OTSIndexTest {

  private val ff = CommonFactoryFinder.getFilterFactory2
  private val pointSft = SimpleFeatureTypes.createType("point", "pid:String,dtg:Date,*geom:Point:srid=4326")
  private val builder = new TrajectoryBuilder("traj", pointSft, "dtg", "pid", false)
  private val sft = builder.getTrajFeatureType

  /**
   * Two points one minute apart in the given hour, left unsplit, so the segment and trajectory
   * start times are both hour:00.
   */
  private def trajectory(oid: String, hour: Int): SimpleFeature = {
    val points = (0 until 2).map { i =>
      ScalaSimpleFeature.create(pointSft, s"$oid-$i", s"$oid-$i", f"2020-01-01T$hour%02d:0$i:00.000Z", s"POINT ($i $i)")
        .asInstanceOf[SimpleFeature]
    }
    builder.createTrajSegments(oid, points.asJava, new SplitConfigs(SplitConfigs.NO_SPLIT, Array())).get(0)
  }

  /**
   * Gives the instant hour hours past a fixed base; the row check pairs date(10) with
   * trajectory(_, 10), so the two must agree.
   */
  private def date(hour: Int): Date = new Date(1577836800000L + hour * 3600000L)

  /** D2: the factory gives the ots index; its rows fall in the ranges of an oid and start-time query. */
  @Test
  def keysRangesAndStrategy(): Unit = {
    // The attribute order here is the key order: object id, then start time, then segment number.
    val id = IndexId("ots", 1, Seq("object_id", "traj_start_time", "seg_num"), IndexMode.ReadWrite)
    assertTrue(GeoMesaFeatureIndexFactory.indices(sft).contains(id))
    val index = GeoMesaFeatureIndexFactory.create(null, sft, Seq(id)).head
    assertTrue(index.isInstanceOf[OTSIndex])
    // a trajectory type without the trajectory fields gets no ots index
    val plain = new TrajectoryFeatureType(SimpleFeatureTypes.createType("plain", "name:String,*geom:Point:srid=4326"), false)
    assertFalse(GeoMesaFeatureIndexFactory.indices(plain).exists(_.name == "ots"))

    val converter = index.createConverter()
    val wrapper = WritableFeature.wrapper(sft, new ColumnGroups)
    // The cast expects the converter to give exactly one row for each feature.
    def row(f: SimpleFeature): Array[Byte] = converter.convert(wrapper.wrap(f, false)).asInstanceOf[
      org.locationtech.geomesa.index.api.SingleRowKeyValue[_]].row

    // shard, oid, ordered start time, segment index (-1: not split), 0, feature id
    val car1 = row(trajectory("car1", 10))
    // Apart from the leading shard byte, the row holds the oid bytes, the start time in ordered
    // bytes, a segment index of -1 for an unsplit trajectory, a zero byte, and the feature id,
    // which equals the oid here.
    val expected = Array.concat("car1".getBytes, ByteArrays.toOrderedBytes(date(10).getTime), ByteArrays.toBytes(-1),
      Array[Byte](0), "car1".getBytes)
    // Only the shard byte varies, and it stays within 0..3.
    assertTrue(car1(0) >= 0 && car1(0) < 4)
    assertArrayEquals(expected, car1.drop(1))
    assertEquals("car1", index.getIdFromRow(car1, 0, car1.length, null))

    // seg_start_time is not part of the key, so this part of the query can only be checked after
    // the scan.
    val seg = ff.greater(ff.property("seg_start_time"), ff.literal(date(0)))
    val primary = ff.and(ff.equals(ff.property("object_id"), ff.literal("car1")),
      ff.between(ff.property("traj_start_time"), ff.literal(date(9)), ff.literal(date(11))))
    val query = ff.and(primary, seg)

    val keySpace = index.keySpace.asInstanceOf[OTSIndexKeySpace]
    def rangesOf(filter: org.opengis.filter.Filter): List[(Array[Byte], Array[Byte])] =
      keySpace.getRangeBytes(keySpace.getRanges(keySpace.getIndexValues(filter, ExplainNull))).toList.map {
        case BoundedByteRange(lo, hi) => (lo, hi)
      }
    val ranges = rangesOf(query)
    // The shard comes first in the key, so each of the four shards needs its own copy of the oid
    // and time range.
    assertEquals(4, ranges.size) // one a shard
    def hits(r: Array[Byte], in: List[(Array[Byte], Array[Byte])] = ranges): Int =
      in.count { case (lo, hi) => ByteArrays.ByteOrdering.compare(lo, r) <= 0 && ByteArrays.ByteOrdering.compare(r, hi) < 0 }
    assertEquals(1, hits(car1))
    // Hour 12 lies outside the 9 to 11 bound, and car2 is another oid, so neither row is hit.
    assertEquals(0, hits(row(trajectory("car1", 12))))
    assertEquals(0, hits(row(trajectory("car2", 10))))
    // segment 0 of a trajectory starting 1 ms past the inclusive upper bound
    val late = (0 until 2).map { i =>
      ScalaSimpleFeature.create(pointSft, s"l$i", s"l$i", s"2020-01-01T11:00:0$i.001Z", s"POINT ($i $i)").asInstanceOf[SimpleFeature]
    }
    // Starting 1 ms after date(11), and split by count so its segment index is 0 instead of -1,
    // this row must still fall outside every range.
    assertEquals(0, hits(row(builder.createTrajSegments("car1", late.asJava, new SplitConfigs(SplitConfigs.BY_COUNT, Array(2))).get(0))))

    // an oid range, bounded or open-ended, scans from its lower oid on; the full filter keeps the rows
    for (oids <- Seq(ff.between(ff.property("object_id"), ff.literal("car0"), ff.literal("car2")),
                     ff.greater(ff.property("object_id"), ff.literal("car0")))) {
      // The oid bound alone still yields ranges that hold car1's row, with the time bound from
      // primary applied alongside it.
      assertEquals(1, hits(car1, rangesOf(ff.and(oids, primary.getChildren.get(1)))))
    }

    val strategy = index.getFilterStrategy(query, None, None).get
    // The primary part bounds traj_start_time, which makes the strategy temporal.
    assertTrue(strategy.temporal)
    assertEquals(Some(seg), strategy.secondary)
    assertEquals(primary.getChildren.asScala.toSet, strategy.primary.get.asInstanceOf[org.opengis.filter.And].getChildren.asScala.toSet)
    // without an oid the whole filter is secondary
    val noOid = index.getFilterStrategy(seg, None, None).get
    assertEquals((None, Some(seg)), (noOid.primary, noOid.secondary))
  }
}
