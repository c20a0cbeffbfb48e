/*
 * Defines a feature index, registered as "ots", whose keys are built from three attributes in a
 * fixed order: object id, trajectory start time and segment index. The index class passes key
 * construction to OTSIndexKeySpace and query planning to the mixed-in OTSFilterStrategy. The
 * companion object decides which feature types support the index and which attribute triple to
 * index by default.
 */
package org.locationtech.geomesa.index.index.ots

import org.locationtech.geomesa.features.types.TrajectoryFeatureType
import org.locationtech.geomesa.index.api.{GeoMesaFeatureIndex, IndexKeySpace, ShardStrategy}
import org.locationtech.geomesa.index.geotools.GeoMesaDataStore
import org.locationtech.geomesa.index.index.ConfiguredIndex
import org.locationtech.geomesa.index.strategies.OTSFilterStrategy
import org.locationtech.geomesa.utils.index.IndexMode.IndexMode
import org.locationtech.geomesa.utils.geotools.RichSimpleFeatureType._
import org.locationtech.geomesa.utils.geotools.TrajectoryConversions._

import org.opengis.feature.simple.SimpleFeatureType

class OTSIndex protected (ds: GeoMesaDataStore[_],
                        sft: SimpleFeatureType,
                        version: Int,
                        oid: String,
                        startTime: String,
                        segIndex: String,
                        mode: IndexMode)
    extends GeoMesaFeatureIndex[OTSIndexValues, Array[Byte]](ds, sft, OTSIndex.name, version, Seq(oid, startTime, segIndex), mode)
      with OTSFilterStrategy[OTSIndexValues, Array[Byte]] {

  def this(ds: GeoMesaDataStore[_], sft: SimpleFeatureType, _oid: String, _startTime: String, _segIndex: String, mode: IndexMode) =
    // Fixes the version to the companion's current value, which is 1.
    this(ds, sft, OTSIndex.version, _oid, _startTime, _segIndex, mode)

  override def keySpace: IndexKeySpace[OTSIndexValues, Array[Byte]] =
    // A new key space is built on each call, and it spreads rows over four shards.
    new OTSIndexKeySpace(sft, ShardStrategy(4), oid, startTime, segIndex)

  /**
   * No secondary key space is used to refine rows.
   */
  override def tieredKeySpace: Option[IndexKeySpace[_, _]] = None
}

object OTSIndex extends ConfiguredIndex {

  override def supports(sft: SimpleFeatureType, attributes: Seq[String]): Boolean =
    OTSIndexKeySpace.supports(sft, attributes)

  override def defaults(sft: SimpleFeatureType): Seq[Seq[String]] = {
    sft match {
      case sft: TrajectoryFeatureType =>
        val oid = sft.getOidField.orNull
        val trajStartTime = sft.getTrajStartTimeField.orNull
        val segIndex = sft.getSegIndexField.orNull
        // All three trajectory fields must be named. If any one is missing there is no default, so
        // a triple containing a null attribute is never returned.
        if (oid == null || segIndex == null || trajStartTime == null) {
          // if the trajectory fields are not all set then just skip
          Seq.empty
        } else {
          Seq(Seq(oid, trajStartTime, segIndex))
        }
      case _ =>
        // index not applicable, don't specify any indices to use the defaults
        Seq.empty
    }
  }

  override val name = "ots"

  override val version = 1
}
