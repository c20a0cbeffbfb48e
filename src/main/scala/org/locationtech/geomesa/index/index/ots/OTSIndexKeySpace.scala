/*
 * Builds and scans row keys for features ordered by an oid string, then start time, then segment
 * index. A key is an optional shard byte, the oid bytes, an 8-byte ordered start time, a 4-byte
 * segment index, a zero byte and the feature id, and getIndexLength finds that zero byte when rows
 * are read back. A query first goes through getIndexValues, which takes oid bounds and time
 * intervals from the filter. getRanges then turns these into ranges without shards, and
 * getRangeBytes adds each shard prefix. The companion object checks attribute types and chooses
 * the shard strategy.
 */
package org.locationtech.geomesa.index.index.ots

import com.typesafe.scalalogging.LazyLogging
import org.geotools.util.factory.Hints
import org.locationtech.geomesa.filter.Bounds
import org.locationtech.geomesa.index.api.IndexKeySpace.IndexKeySpaceFactory
import org.locationtech.geomesa.index.api._
import org.locationtech.geomesa.index.geotools.GeoMesaDataStoreFactory.GeoMesaDataStoreConfig
import org.locationtech.geomesa.index.utils.Explainer
import org.locationtech.geomesa.utils.index.ByteArrays
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

import java.time.ZonedDateTime
import java.util.Date

/**
  * Index key space for trajectories
  *
  */
class OTSIndexKeySpace(val sft: SimpleFeatureType,
                       val sharding: ShardStrategy,
                       oidField: String,
                       startTimeField: String,
                       segIndexField: String) extends IndexKeySpace[OTSIndexValues, Array[Byte]] with LazyLogging {

  import org.locationtech.geomesa.filter.FilterHelper._

  /**
   * Positions come from sft.indexOf, which gives -1 for a missing name; the companion's supports
   * check rules that out before construction.
   */
  val oidIndex: Int = sft.indexOf(oidField)
  val startTimeIndex: Int = sft.indexOf(startTimeField)
  val segIndexIndex: Int = sft.indexOf(segIndexField)

  private val MinLowerBound = Long.MinValue + 1
  private val MaxUpperBound = Long.MaxValue

  override def attributes: Seq[String] = Seq(oidField, startTimeField, segIndexField)

  override def indexKeyByteLength: Either[(Array[Byte], Int, Int) => Int, Int] =
    Left(getIndexLength)

  private def getIndexLength(row: Array[Byte], offset: Int, length: Int): Int = {
    // The key length runs from offset through the zero terminator. The oid holds no zero byte, so
    // it ends at or before the first zero after the shard; the terminator is the last zero that
    // lies 12 bytes (time and segment index) past such an end.
    val oidStart = offset + sharding.length
    // Example: no shard, offset 0, a 3-byte oid and a 4-byte id. The terminator sits at 3 + 12 =
    // 15, so the key length is 16. The search runs downward, so it returns the highest matching
    // index, and get throws if no zero is found.
    val firstZero = row.indexOf(ByteArrays.ZeroByte, oidStart)
    (firstZero + 12 to oidStart + 12 by -1).find(i => i < offset + length && row(i) == ByteArrays.ZeroByte).get + 1 - offset
  }

  override def sharing: Array[Byte] = Array.empty[Byte]

  override def toIndexKey(feature: WritableFeature,
                          tier: Array[Byte],
                          id: Array[Byte],
                          lenient: Boolean): RowKeyValue[Array[Byte]] = {
    // The feature's attributes are cast directly, so the start time must be a Date, the segment
    // index an Int and the oid a String.
    val shard = sharding(feature)

    val startTime = feature.getAttribute(startTimeIndex).asInstanceOf[Date].getTime
    val startTimeBytes = ByteArrays.toOrderedBytes(startTime)

    val segIndexBytes = ByteArrays.toBytes(feature.getAttribute(segIndexIndex).asInstanceOf[Int])

    val oid = feature.getAttribute(oidIndex).asInstanceOf[String].getBytes

    // The layout is shard, oid, 8 time bytes, 4 segment bytes, the terminator and the id. With no
    // shard, a 2-byte oid and a 4-byte id, that is 2 + 8 + 4 + 1 + 4 = 19 bytes.
    val bytes = Array.ofDim[Byte](shard.length + oid.length + 8 + 4 + 1 + id.length)

    if (shard.isEmpty) {
      System.arraycopy(oid, 0, bytes, 0, oid.length)
      System.arraycopy(startTimeBytes, 0, bytes, oid.length, 8)
      System.arraycopy(segIndexBytes, 0, bytes, oid.length + 8, 4)
      bytes(oid.length + 8 + 4) = ByteArrays.ZeroByte
      System.arraycopy(id, 0, bytes, bytes.length - id.length, id.length)
    } else {
      // This branch writes only the first shard byte, at position 0, and shifts every later field
      // by one.
      bytes(0) = shard.head
      System.arraycopy(oid, 0, bytes, 1, oid.length)
      System.arraycopy(startTimeBytes, 0, bytes, oid.length + 1, 8)
      System.arraycopy(segIndexBytes, 0, bytes, oid.length + 8 + 1, segIndexBytes.length)
      bytes(1 + oid.length + 8 + 4) = ByteArrays.ZeroByte
      System.arraycopy(id, 0, bytes, bytes.length - id.length, id.length)
    }

    // The first slice drops the id; the second drops both the shard and the id, so range bounds
    // built without a shard compare directly with it.
    SingleRowIndexKeyValue(bytes, bytes.slice(0, bytes.length - id.length), sharing, shard, bytes.slice(shard.length, bytes.length - id.length), tier, oid, feature.values, "ots")
  }

  override def getIndexValues(filter: Filter, explain: Explainer): OTSIndexValues = {
    val oids = extractAttributeBounds(filter, oidField, classOf[String]).values
    val intervals = extractIntervals(filter, startTimeField, handleExclusiveBounds = true).values

    // The segment index range is always 0 to Int.MaxValue, because the filter is not searched for
    // segment bounds.
    OTSIndexValues(oids, intervals, 0, Int.MaxValue)
  }

  private def getRangesWithID(id: String, intervals: Seq[Bounds[ZonedDateTime]], segStartIndex: Int, segEndIndex: Int): Iterator[BoundedRange[Array[Byte]]] = {
    intervals.iterator.map { tBounds =>
      val tLower = tBounds.lower.value.map { v => val lt = v.toInstant.toEpochMilli; if (tBounds.lower.inclusive) lt else lt + 1L }
      // An inclusive upper bound moves up 1 ms so that the end key, a time with no segment index,
      // is exclusive.
      val tUpper = tBounds.upper.value.map { v => val ut = v.toInstant.toEpochMilli; if (tBounds.upper.inclusive) ut + 1L else ut }

      // An exclusive lower time moves up 1 ms. A missing bound falls back to MinLowerBound on the
      // lower end and MaxUpperBound on the upper end.
      val start = Array.concat(id.getBytes, ByteArrays.toOrderedBytes(tLower.getOrElse(MinLowerBound)), ByteArrays.toBytes(segStartIndex))
      // The end key ends after the time bytes. Any row with exactly this time is longer and sorts
      // after it, so the end acts as exclusive.
      val end = Array.concat(id.getBytes, ByteArrays.toOrderedBytes(tUpper.getOrElse(MaxUpperBound)))
      BoundedRange(start, end)
    }
  }

  /**
   * If the filter gives no oid bounds, no ranges are produced.
   */
  override def getRanges(values: OTSIndexValues, multiplier: Int): Iterator[ScanRange[Array[Byte]]] = {
    val OTSIndexValues(oidBounds, intervals, segStartIndex, segEndIndex) = values
    val allRanges = {
      // a discrete oid gives one range per time interval
      val builder = Seq.newBuilder[Iterator[ScanRange[Array[Byte]]]]
      oidBounds.iterator.foreach {
        bound =>
          // Any other oid bound scans from its lower oid to the end of the shard; the full filter
          // then keeps the matching rows.
          bound.bounds match {
            case (Some(lower), Some(upper)) if lower == upper =>
              builder += getRangesWithID(upper, intervals, segStartIndex, segEndIndex)
            case (lower, _) =>
              // With no lower oid, the start is empty, so the scan covers the shard from its first
              // row.
              builder += Iterator(BoundedRange(lower.map(_.getBytes).getOrElse(Array.empty[Byte]), Array(ByteArrays.MaxByte)))
          }
      }
      builder.result
    }
    // The per-bound iterators are chained lazily in bound order.
    allRanges.foldLeft(Iterator[ScanRange[Array[Byte]]]())(_ ++ _)
  }

  /**
   * Ranges carry no shard, so each is repeated once per shard with that prefix. For example, 2
   * ranges and 4 shards give 8 byte ranges. Any range that is not a BoundedRange throws.
   */
  override def getRangeBytes(ranges: Iterator[ScanRange[Array[Byte]]], tier: Boolean): Iterator[ByteRange] = {
    if (sharding.length == 0) {
      ranges.map {
        case BoundedRange(lo, hi) => BoundedByteRange(lo, hi)
        case r => throw new IllegalArgumentException(s"Unexpected range type $r")
      }
    } else {
      ranges.flatMap {
        case BoundedRange(lo, hi) => sharding.shards.map(p => BoundedByteRange(ByteArrays.concat(p, lo), ByteArrays.concat(p, hi)))
        case r => throw new IllegalArgumentException(s"Unexpected range type $r")
      }
    }
  }

  /**
   * This is always true because non-equality oid bounds scan beyond the matching rows and must be
   * filtered again.
   */
  override def useFullFilter(values: Option[OTSIndexValues],
                             config: Option[GeoMesaDataStoreConfig],
                             hints: Hints): Boolean = true
}

object OTSIndexKeySpace extends IndexKeySpaceFactory[OTSIndexValues, Array[Byte]] {

  /**
   * The check needs exactly three existing attributes, in this order: a String oid, a Date start
   * time and an Integer segment index.
   */
  override def supports(sft: SimpleFeatureType, attributes: Seq[String]): Boolean = {
    attributes.lengthCompare(3) == 0 && attributes.forall(a => sft.indexOf(a) != -1) &&
    classOf[String].isAssignableFrom(sft.getDescriptor(attributes.head).getType.getBinding) &&
    classOf[Date].isAssignableFrom(sft.getDescriptor(attributes(1)).getType.getBinding) &&
    classOf[java.lang.Integer].isAssignableFrom(sft.getDescriptor(attributes.last).getType.getBinding)
  }

  override def apply(sft: SimpleFeatureType, attributes: Seq[String], tier: Boolean): IndexKeySpace[OTSIndexValues, Array[Byte]] = {
    // A tiered key space uses no shards. Otherwise the shard strategy comes from the feature type.
    val shards = if (tier) { ShardStrategy.NoShardStrategy } else { ShardStrategy.ZShardStrategy(sft) }
    new OTSIndexKeySpace(sft, shards, attributes.head, attributes(1), attributes(2))
  }
}
