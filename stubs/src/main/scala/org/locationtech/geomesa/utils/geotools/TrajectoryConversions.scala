// Stand-in for the trajectory members of the modified GeoMesa that the spatial files were written against:
// SimpleFeatureTypes.Configs.{OidField, TrajStartTimeField, SegIndexField, TrajPointTimeField, PointTimesField,
// TrajPointIDField, PointSchema} and the RichSimpleFeatureType getters of those fields. No GeoMesa release has
// them; these enrichments add them to GeoMesa 3.1.0's Configs and RichSimpleFeatureType.
package org.locationtech.geomesa.utils.geotools

import org.opengis.feature.simple.SimpleFeatureType

object TrajectoryConversions {

  /** User data keys of a trajectory feature type. */
  implicit class TrajectoryConfigs(val configs: SimpleFeatureTypes.Configs.type) extends AnyVal {
    def OidField: String = "geomesa.traj.oid.field"
    def TrajStartTimeField: String = "geomesa.traj.start.time.field"
    def SegIndexField: String = "geomesa.traj.seg.index.field"
    def TrajPointTimeField: String = "geomesa.traj.point.time.field"
    def PointTimesField: String = "geomesa.traj.point.times.field"
    def TrajPointIDField: String = "geomesa.traj.point.id.field"
    /** The key TrajectoryFeatureType.setPointSpec writes. */
    def PointSchema: String = "geomesa.point.schema"
  }

  /** Getters of the trajectory fields; None where the user data has no such key. */
  implicit class RichTrajectoryType(val sft: SimpleFeatureType) extends AnyVal {
    def getOidField: Option[String] = field(SimpleFeatureTypes.Configs.OidField)
    def getTrajStartTimeField: Option[String] = field(SimpleFeatureTypes.Configs.TrajStartTimeField)
    def getSegIndexField: Option[String] = field(SimpleFeatureTypes.Configs.SegIndexField)
    def getTrajPointTimeField: Option[String] = field(SimpleFeatureTypes.Configs.TrajPointTimeField)
    def getPointTimesField: Option[String] = field(SimpleFeatureTypes.Configs.PointTimesField)
    def getTrajPointIDField: Option[String] = field(SimpleFeatureTypes.Configs.TrajPointIDField)

    private def field(key: String): Option[String] = Option(sft.getUserData.get(key)).map(_.toString)
  }

  /** The same getters on GeoMesa's own enrichment, as in `RichSimpleFeatureType(sft).getTrajPointTimeField`. */
  implicit def richToTrajectory(rich: RichSimpleFeatureType.RichSimpleFeatureType): RichTrajectoryType =
    new RichTrajectoryType(rich.sft)
}
