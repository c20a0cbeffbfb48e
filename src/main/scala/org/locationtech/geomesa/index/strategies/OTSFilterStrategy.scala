package org.locationtech.geomesa.index.strategies

import org.locationtech.geomesa.filter.{FilterHelper, FilterValues, andFilters}
import org.locationtech.geomesa.filter.visitor.FilterExtractingVisitor
import org.locationtech.geomesa.index.api.{FilterStrategy, GeoMesaFeatureIndex}
import org.locationtech.geomesa.index.index.attribute.AttributeIndex
import org.locationtech.geomesa.index.stats.GeoMesaStats
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

trait OTSFilterStrategy[T, U] extends GeoMesaFeatureIndex[T, U] {

  /**
   * Requires attributes to have exactly three elements, or constructing the index fails with a
   * MatchError.
   */
  val Seq(oidField, startTimeField, segIndexField) = attributes

  override def getFilterStrategy(filter: Filter, transform: Option[SimpleFeatureType],
                                 stats: Option[GeoMesaStats]): Option[FilterStrategy] = {
    if (filter == Filter.INCLUDE) {
      Some(FilterStrategy(this, None, None, temporal = false, Long.MaxValue))
    } else if (filter == Filter.EXCLUDE) {
      // EXCLUDE matches nothing, so no strategy is offered.
      None
    } else {
      // pull out any literal equals filters from the filter to use for the id lookup
      val (ids, notIds) = FilterExtractingVisitor(filter, oidField, sft)
      if (ids.isEmpty) {
        // no id predicate - the whole filter is applied as a secondary filter
        Some(FilterStrategy(this, None, Some(filter), temporal = false, Long.MaxValue))
      } else {
        val (startTimes, notStartTimes) = notIds match {
          case Some(f) => FilterExtractingVisitor(f, startTimeField, sft)
          case None    => (None, None)
        }
        val intervals = startTimes.map(FilterHelper.extractIntervals(_, startTimeField)).getOrElse(FilterValues.empty)
        // Start time predicates that yield only unbounded, non-disjoint intervals give no usable
        // range, so the whole filter becomes secondary.
        if (!intervals.disjoint && !intervals.exists(_.isBounded)) {
          // start time predicates without any bounded interval can't be used for the lookup
          Some(FilterStrategy(this, None, Some(filter), temporal = false, Long.MaxValue))
        } else {
          val (segIndexes, others) = notStartTimes match {
            case Some(f) => FilterExtractingVisitor(f, segIndexField, sft)
            case None    => (None, None)
          }
          // Combines the oid, start time and segment predicates; everything else stays in others
          // as the secondary filter.
          val primary = andFilters(ids.toSeq ++ startTimes ++ segIndexes)

          // cost is only calculated when requested
          lazy val cost = if ((ids.isEmpty && startTimes.isEmpty) ||
              (ids.isEmpty && AttributeIndex.indexed(sft, startTimeField)) ||
              (startTimes.isEmpty && AttributeIndex.indexed(sft, oidField))) {
            // With no start time predicate and an indexed oid attribute, the cost is
            // Long.MaxValue.
            Long.MaxValue
          } else {
            // intervals that aren't bounded on both sides double the cost, plus one
            val base = stats.flatMap(_.getCount(sft, primary, exact = false)).getOrElse(300L)
            // Without stats the base count is 300, so an interval open on either side costs 300 *
            // 2 + 1 = 601.
            if (intervals.forall(_.isBoundedBothSides)) base else base * 2 + 1
          }
          Some(FilterStrategy(this, Some(primary), others, temporal = true, cost))
        }
      }
    }
  }
}
