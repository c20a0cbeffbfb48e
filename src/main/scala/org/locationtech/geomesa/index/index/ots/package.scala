/*
 * Query values for the index: bounds on object ids and start times, plus a segment index range.
 */
package org.locationtech.geomesa.index.index

import org.locationtech.geomesa.filter.Bounds

import java.time.ZonedDateTime

package object ots {

  case class OTSIndexValues(
      oids: Seq[Bounds[String]],
      trajStartIntervals: Seq[Bounds[ZonedDateTime]],
      segStartIndex: Int,
      segEndIndex: Int)

}
