package org.locationtech.geomesa.index.index.ots

import org.locationtech.geomesa.index.api.{GeoMesaFeatureIndex, GeoMesaFeatureIndexFactory}
import org.locationtech.geomesa.index.geotools.GeoMesaDataStore
import org.locationtech.geomesa.utils.conf.IndexId
import org.locationtech.geomesa.utils.index.IndexMode
import org.opengis.feature.simple.SimpleFeatureType

/**
 * Makes the "ots" index known to GeoMesa: listed in META-INF/services, so GeoMesaFeatureIndexFactory finds it
 * beside GeoMesa's own indices.
 */
class OTSFeatureIndexFactory extends GeoMesaFeatureIndexFactory {

  /**
   * Without a hint, the OTS defaults of the type. A hint names the index as "ots" (the defaults) or
   * "ots:oid:startTime:segIndex"; hints for other indices give nothing.
   */
  override def indices(sft: SimpleFeatureType, hint: Option[String]): Seq[IndexId] = {
    val attributes = hint match {
      case None => OTSIndex.defaults(sft)
      case Some(h) =>
        h.split(":").toSeq match {
          case Seq(OTSIndex.name) => OTSIndex.defaults(sft)
          case Seq(OTSIndex.name, attrs @ _*) if OTSIndex.supports(sft, attrs) => Seq(attrs)
          case Seq(OTSIndex.name, attrs @ _*) =>
            throw new IllegalArgumentException(s"Index 'ots' does not support attributes ${attrs.mkString(", ")}")
          case _ => Seq.empty
        }
    }
    attributes.map(IndexId(OTSIndex.name, OTSIndex.version, _, IndexMode.ReadWrite))
  }

  override def available(sft: SimpleFeatureType): Seq[(String, Int)] =
    if (OTSIndex.defaults(sft).isEmpty) { Seq.empty } else { Seq(OTSIndex.name -> OTSIndex.version) }

  override def create[T, U](ds: GeoMesaDataStore[_],
                            sft: SimpleFeatureType,
                            index: IndexId): Option[GeoMesaFeatureIndex[T, U]] = {
    if (index.name != OTSIndex.name || index.version != OTSIndex.version) { None } else {
      val Seq(oid, startTime, segIndex) = index.attributes
      Some(new OTSIndex(ds, sft, oid, startTime, segIndex, index.mode).asInstanceOf[GeoMesaFeatureIndex[T, U]])
    }
  }
}
